package com.mivorio.dev278432.app416902;

final class Radio87721ShowInfoRunnable implements Runnable {
    final Radio87721 this$0;
    final AudioItem val$a;

    Radio87721ShowInfoRunnable(Radio87721 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void run() {
        // Shows the same dialog 2 as the track info listener, but only with the item's title and
        // description. Every other field is blank.
        this$0.removeDialog(3);
        this$0.stopTrackInfoLoading();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
