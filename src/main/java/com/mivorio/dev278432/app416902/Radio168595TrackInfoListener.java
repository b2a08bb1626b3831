/*
 * A callback bound to one Radio168595 and one AudioItem that turns a TrackInfo result into dialog
 * 2. The title and description always come from the item, artist, album and year come from info
 * when it is present, and the Shoutcast field is always blank.
 */
package com.mivorio.dev278432.app416902;

/**
 * Fills the track info fields, then shows dialog 2.
 */
final class Radio168595TrackInfoListener implements TrackInfoListener
{
	final Radio168595 outer;
	final AudioItem item;

	Radio168595TrackInfoListener(Radio168595 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			// When info is null, artist, album and year are blanked so values from an earlier
			// track are not shown.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is blanked on both branches, whatever info holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		// All fields are set before this call so the dialog reads the new values.
		outer.showDialog(2);
	}
}
