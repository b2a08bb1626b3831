/*
 * Receives a track info lookup result for one AudioItem and shows it on Radio83220. Loading stops
 * and dialog 3 closes first. The fields are then filled from the item and the optional TrackInfo,
 * the views are updated, and dialog 2 is shown.
 */
package com.mivorio.dev278432.app416902;

final class Radio83220TrackInfoListener
    implements TrackInfoListener
{

    final Radio83220 radio;
    final AudioItem item;

    Radio83220TrackInfoListener(Radio83220 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        // The title always comes from the item, whatever the lookup returned.
        radio.trackInfoTitle = item.title;
        // Null track info sets artist, album and year to empty strings, so values from an earlier
        // lookup never appear under this item's title.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared here, even when track info was found.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
