package com.mivorio.dev278432.app416902;

final class Radio83192TrackInfoListener
implements TrackInfoListener {
    Radio83192TrackInfoListener(Radio83192 radio83192, AudioItem audioItem) {
        this.this$0 = radio83192;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the loaded details.
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoLoading();
        this.this$0.trackInfoTitle = this.item.title;
        // Null track info still opens the dialog, with artist, album and year blank. The title and
        // description always come from the item, and the Shoutcast field is always cleared.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            Radio83192 radio83192 = this.this$0;
            String string = "";
            this.this$0.trackInfoArtist = string;
            radio83192.trackInfoAlbum = string;
            this.this$0.trackInfoYear = string;
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        // The flag and scroll position are set before showDialog(2) so that state is recorded when
        // the dialog appears.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }

    final Radio83192 this$0;
    final AudioItem item;
}
