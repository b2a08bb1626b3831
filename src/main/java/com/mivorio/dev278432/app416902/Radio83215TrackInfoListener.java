package com.mivorio.dev278432.app416902;

final class Radio83215TrackInfoListener
    implements TrackInfoListener
{

    final Radio83215 this$0;
    final AudioItem val$audioItem;

    Radio83215TrackInfoListener(Radio83215 radio83215, AudioItem audioitem)
    {
        this$0 = radio83215;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and old values cleared before the fields are refilled.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$audioItem.title;
        // A null result leaves artist, album and year as empty strings, not nulls.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        // The view is bound only after all fields and showingTrackInfo are set, then dialog 2 is
        // shown.
        this$0.bindTrackInfoView();
        this$0.showDialog(2);
    }
}
