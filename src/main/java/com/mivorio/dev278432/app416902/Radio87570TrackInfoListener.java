package com.mivorio.dev278432.app416902;

final class Radio87570TrackInfoListener
	implements TrackInfoListener
{
	final Radio87570 this$0;
	final AudioItem item;

	Radio87570TrackInfoListener(Radio87570 radio87570, AudioItem audioitem)
	{
		this$0 = radio87570;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.stopTrackInfoLoading();
		this$0.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			// With no track info the fields are blanked, so details from an earlier item never
			// show.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
