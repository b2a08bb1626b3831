package com.mivorio.dev278432.app416902;

/**
 * Shows only the item's own title and description. The other fields are cleared so values from a
 * previous item do not carry over.
 */
final class Radio83181ShowInfoRunnable implements Runnable {
    Radio83181ShowInfoRunnable(Radio83181 radio83181, AudioItem item) {
        this.this$0 = radio83181;
        this.val$item = item;

    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoLoading();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final Radio83181 this$0;

    final AudioItem val$item;


}
