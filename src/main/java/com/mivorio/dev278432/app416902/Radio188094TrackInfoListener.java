/*
 * Receives a TrackInfo lookup result for one AudioItem and applies it to Radio188094. The result
 * supplies artist, album and year, and the item captured at construction supplies title and
 * description. Dialog 2 is opened only after refreshTrackInfoViews and showingTrackInfo have run
 * on those values.
 */
package com.mivorio.dev278432.app416902;

final class Radio188094TrackInfoListener    implements TrackInfoListener {
	final Radio188094 outer;
    final AudioItem item;

    Radio188094TrackInfoListener(Radio188094 radio, AudioItem audioitem) {
		outer = radio;
        item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.resetTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and year blank; the title
        // and description always come from the item.
        if(trackinfo != null) {
            // A non-null result's fields are copied as given, so a null artist, album or year
            // inside it stays null and is not turned into "".
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        } 
        // Cleared on both branches, whether or not a result arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        // Unlike in Radio188094ShowInfoRunnable, the pending request is cancelled here only after
        // the fields and views are updated, just before the dialog is shown.
        outer.cancelTrackInfoRequest();
        outer.showDialog(2);
	}
}
