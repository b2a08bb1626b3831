/*
 * Runnable that opens dialog 2 for an item without a lookup result, on Radio83239.
 */
package com.mivorio.dev278432.app416902;

final class Radio83239ShowInfoRunnable
    implements Runnable
{

    final Radio83239 radio;
    final AudioItem item;
    
    Radio83239ShowInfoRunnable(Radio83239 radio, AudioItem audioitem)
    {
        super();
		this.radio = radio;
        this.item = audioitem;
    }
    
	/**
	 * Shows dialog 2 as the track-info path does, but with only the item's title and description;
	 * artist, album, year and shoutcast stay empty.
	 */
	@Override
	public final void run()
    {
		radio.removeDialog(3);
        // resetTrackInfoFields and updateTrackInfoDialog run before the fields are written here,
        // whereas Radio83239TrackInfoListener calls updateTrackInfoDialog only after they are set.
        radio.resetTrackInfoFields();
        radio.updateTrackInfoDialog();
        radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        // refreshTrackInfoViews follows the last field assignment.
        radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
