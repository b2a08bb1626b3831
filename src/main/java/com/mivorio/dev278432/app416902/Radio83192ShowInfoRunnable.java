package com.mivorio.dev278432.app416902;

final class Radio83192ShowInfoRunnable
implements Runnable {
    Radio83192ShowInfoRunnable(Radio83192 radio83192, AudioItem audioItem) {
        this.this$0 = radio83192;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Opens dialog 2 with only the item's title and description; artist, album, year and
        // Shoutcast are all blank. The scroll position is saved before the fields are filled.
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoLoading();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.item.title;
        String string = "";
        this.this$0.trackInfoArtist = string;
        this.this$0.trackInfoAlbum = string;
        this.this$0.trackInfoYear = string;
        this.this$0.trackInfoShoutcast = string;
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final Radio83192 this$0;
    final AudioItem item;
}
