/*
 * Fills radio's track-info fields from a lookup result for currentAudioItem, then shows dialog 2;
 * here the title and description come from the audio item, and artist, album and year from the
 * result.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoResultListener implements TrackInfoListener
{
	final Radio168895 radio;
	final AudioItem currentAudioItem;
	
	TrackInfoResultListener(Radio168895 radio, AudioItem currentAudioItem)
	{
		this.radio = radio;
		this.currentAudioItem = currentAudioItem;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo)
	{
        radio.removeDialog(3);

        radio.resetTrackInfoViews();

		radio.trackInfoTitle = currentAudioItem.title;

        // A null result blanks artist, album and year rather than failing, so the dialog still
        // opens with title and description.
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
		radio.trackInfoDescription = currentAudioItem.description;

		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
