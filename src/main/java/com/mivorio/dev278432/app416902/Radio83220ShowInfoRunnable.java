/*
 * Runnable that swaps dialog 3 for dialog 2 on a Radio83220 and uses only the bound AudioItem's
 * own title and description.
 */
package com.mivorio.dev278432.app416902;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Artist, album, year and
 * shoutcast are blanked so no earlier values remain.
 */
final class Radio83220ShowInfoRunnable
    implements Runnable
{

    final Radio83220 radio;
    final AudioItem item;

    Radio83220ShowInfoRunnable(Radio83220 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        // Called before the fields are set. Radio83220TrackInfoListener calls it after
        // updateTrackInfoViews instead.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
