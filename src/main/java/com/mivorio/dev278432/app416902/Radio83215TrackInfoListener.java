/*
 * Receives the result of a track info lookup for one AudioItem and shows it on Radio83215. Dialog
 * 3 is closed, the track info fields are rebuilt from the item and the optional TrackInfo, and
 * dialog 2 is shown. Radio83215ShowInfoRunnable binds the view before assigning the fields, while
 * this class binds it afterwards.
 */
package com.mivorio.dev278432.app416902;

final class Radio83215TrackInfoListener
    implements TrackInfoListener
{

    final Radio83215 radio;
    final AudioItem item;

    Radio83215TrackInfoListener(Radio83215 radio, AudioItem audioitem)
    {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and old values cleared before the fields are refilled.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not nulls.
        if(trackinfo != null)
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
        // The Shoutcast field is always blank on this path.
        radio.trackInfoShoutcast = "";
        // The description always comes from the item, not from the TrackInfo.
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        // The view is bound only after all fields and showingTrackInfo are set, then dialog 2 is
        // shown.
        radio.bindTrackInfoView();
        radio.showDialog(2);
    }
}
