package com.mivorio.dev278432.app416902;

final class Radio83215ShowInfoRunnable
    implements Runnable
{

    final Radio83215 this$0;
    final AudioItem val$audioItem;

    Radio83215ShowInfoRunnable(Radio83215 radio83215, AudioItem audioitem)
    {
        this$0 = radio83215;
        val$audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the item's own title and description with artist, album, year and Shoutcast blank.
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.bindTrackInfoView();
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
