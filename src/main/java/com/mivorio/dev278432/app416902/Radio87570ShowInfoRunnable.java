package com.mivorio.dev278432.app416902;

final class Radio87570ShowInfoRunnable
	implements Runnable
{
	final Radio87570 this$0;
	final AudioItem item;

	Radio87570ShowInfoRunnable(Radio87570 radio87570, AudioItem audioitem)
	{
		this$0 = radio87570;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.stopTrackInfoLoading();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
