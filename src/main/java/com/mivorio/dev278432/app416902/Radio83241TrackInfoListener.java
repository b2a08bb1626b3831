package com.mivorio.dev278432.app416902;

final class Radio83241TrackInfoListener implements TrackInfoListener {

    final Radio83241        this$0;

    final AudioItem val$item;

    Radio83241TrackInfoListener(Radio83241 radio83241, AudioItem av)
    {
        this$0 = radio83241;
        val$item = av;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.stopTrackInfoLoading();
        this$0.trackInfoTitle = val$item.title;
        // Null track info still opens the dialog, with artist, album and year blank and the item's
        // own title and description.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        // Set before showDialog(2), so the flag is already true when the dialog appears.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
