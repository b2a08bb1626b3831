/*
 * Applies a track info lookup result for one AudioItem to Radio87541 and opens dialog 2, taking
 * title and description from the item and artist, album and year from the result.
 */
package com.mivorio.dev278432.app416902;

final class Radio87541TrackInfoListener
    implements TrackInfoListener
{
    Radio87541TrackInfoListener(Radio87541 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.getAd();
        owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null)
		{
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
		}
		else
		{
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
		}
		// Shoutcast is cleared whether a result came or not.
		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The text is set after every field, and updateStatusStripe runs before dialog 2 opens.
        owner.setTrackInfoText();
        owner.showingTrackInfo = true;
        owner.updateStatusStripe();
        owner.showDialog(2);
    }
	
	final Radio87541 owner;
	final AudioItem item;
}
