/*
 * Handles the result of a track lookup for one item on Radio83239, writing the activity's shared
 * track-info fields from the item and the result and finishing by opening dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Radio83239TrackInfoListener
    implements TrackInfoListener
{

    final Radio83239 radio;
    final AudioItem item;
    
    Radio83239TrackInfoListener(Radio83239 radio, AudioItem audioitem)
    {
        super();
		this.radio = radio;
		this.item = audioitem;
    }

    /**
     * Fields are reset, then filled from the item and trackInfo; a null trackInfo leaves artist,
     * album and year empty, and the shoutcast field is always cleared before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
		
        radio.resetTrackInfoFields();
        radio.trackInfoTitle = item.title;
        // Example: a result with artist "A" and album "B" copies those two values, while a null
        // result sets both fields to empty strings.
        if (trackInfo != null)
        {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
        } 
		else
        {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
        }
		radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
        // updateTrackInfoDialog comes after showingTrackInfo is set to true.
        radio.updateTrackInfoDialog();
		radio.showDialog(2);
    }
}
