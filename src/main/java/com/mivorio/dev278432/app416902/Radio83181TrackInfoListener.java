package com.mivorio.dev278432.app416902;

final class Radio83181TrackInfoListener implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed first, and dialog 2 is shown only after every field is set.
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoLoading();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result clears artist, album and year, so values from an earlier item are not
        // shown.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // This restores the scroll after the fields change, while Radio83181ShowInfoRunnable
        // restores it before.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }

    final Radio83181 this$0;

    final AudioItem val$item;


    Radio83181TrackInfoListener(Radio83181 radio83181, AudioItem item) {
        super();
        this.this$0 = radio83181;
        this.val$item = item;

    }
}
