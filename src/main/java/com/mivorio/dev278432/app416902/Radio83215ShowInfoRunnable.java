/*
 * Runnable that shows dialog 2 on a Radio83215 using only an AudioItem's own title and
 * description, when no looked-up track info is used.
 */
package com.mivorio.dev278432.app416902;

final class Radio83215ShowInfoRunnable
    implements Runnable
{

    final Radio83215 radio;
    final AudioItem item;

    Radio83215ShowInfoRunnable(Radio83215 radio, AudioItem audioitem)
    {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the item's own title and description with artist, album, year and Shoutcast blank.
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.bindTrackInfoView();
        // All six fields are overwritten here, so nothing from an earlier lookup remains in them.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
