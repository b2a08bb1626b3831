/*
 * Runnable that shows dialog 2 for an item with no lookup result. It removes dialog 3 and stops
 * loading, then calls prepareTrackInfoDialog before any field is written. It fills the radio's
 * shared fields, refreshes the views, sets showingTrackInfo and then shows the dialog.
 */
package com.mivorio.dev278432.app416902;

final class Radio83207ShowInfoRunnable
    implements Runnable
{

    final Radio83207 radio;
    final AudioItem item;

    Radio83207ShowInfoRunnable(Radio83207 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Every other track-info field
        // is blank.
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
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
