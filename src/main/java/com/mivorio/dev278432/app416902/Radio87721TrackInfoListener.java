package com.mivorio.dev278432.app416902;

final class Radio87721TrackInfoListener implements TrackInfoListener {
    final Radio87721 this$0;
    final AudioItem val$a;

    Radio87721TrackInfoListener(Radio87721 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.stopTrackInfoLoading();
        this$0.trackInfoTitle = val$a.title;
        // A null info still shows the dialog, with artist, album and year left blank.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared on every call so no Shoutcast value from an earlier item remains.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
