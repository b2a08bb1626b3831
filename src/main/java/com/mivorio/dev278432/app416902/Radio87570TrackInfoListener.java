/*
 * Applies a track info lookup result for one AudioItem to Radio87570 and opens dialog 2; title and
 * description always come from the item, the other details from the result.
 */
package com.mivorio.dev278432.app416902;

final class Radio87570TrackInfoListener
	implements TrackInfoListener
{
	final Radio87570 radio;
	final AudioItem item;

	Radio87570TrackInfoListener(Radio87570 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
		radio.removeDialog(3);
		radio.stopTrackInfoLoading();
		radio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			// With no track info the fields are blanked, so details from an earlier item never
			// show.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast is emptied on both paths, whatever the result.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The refresh follows every assignment, so the views and dialog 2 show this item.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
