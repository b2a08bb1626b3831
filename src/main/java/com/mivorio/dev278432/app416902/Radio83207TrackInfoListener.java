/*
 * Receives a lookup result for one item and shows it in dialog 2 on the radio. Title and
 * description come from the item, and artist, album and year from trackinfo when it is present.
 * The views are updated before showingTrackInfo is set, and prepareTrackInfoDialog runs after all
 * fields and the flag, just before showDialog(2).
 */
package com.mivorio.dev278432.app416902;

final class Radio83207TrackInfoListener
    implements TrackInfoListener
{

    final Radio83207 radio;
    final AudioItem item;

    Radio83207TrackInfoListener(Radio83207 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.trackInfoTitle = item.title;
        // A null result still shows dialog 2, using the item's title and description with blank
        // artist, album and year.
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
        // Always blank on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Placed after every field and the flag so it sees this item's values.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
