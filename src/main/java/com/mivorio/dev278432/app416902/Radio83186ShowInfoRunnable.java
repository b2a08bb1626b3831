package com.mivorio.dev278432.app416902;

// Referenced classes of package com.mivorio.dev278432.app416902:
//            Radio83186, AudioItem

final class Radio83186ShowInfoRunnable
    implements Runnable
{

    final Radio83186 this$0;
    final AudioItem val$item;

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

    Radio83186ShowInfoRunnable(Radio83186 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }
}
