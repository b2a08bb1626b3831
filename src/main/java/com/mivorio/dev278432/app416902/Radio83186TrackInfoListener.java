package com.mivorio.dev278432.app416902;

// Referenced classes of package com.mivorio.dev278432.app416902:
//            Radio83186, TrackInfoListener, TrackInfo, AudioItem

final class Radio83186TrackInfoListener
    implements TrackInfoListener
{

    final Radio83186 this$0;
    final AudioItem val$item;

    /**
     * Fills the track info dialog from a lookup result. Title and description always come from the
     * item. A null result blanks artist, album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this$0.removeDialog(3);
        this$0.stopTrackInfoLoading();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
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
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Views are updated from the fields set above before the dialog is prepared and shown.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Radio83186TrackInfoListener(Radio83186 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
