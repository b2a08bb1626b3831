package com.mivorio.dev278432.app416902;

final class Radio83241ShowInfoRunnable implements Runnable {

    final Radio83241  this$0;

    final AudioItem val$item;

    Radio83241ShowInfoRunnable(Radio83241 radio83241, AudioItem av)
    {
        this$0 = radio83241;
        val$item = av;
    }

    /**
     * Shows the same dialog as Radio83241TrackInfoListener, filling in only the item's title and
     * description.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoLoading();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
