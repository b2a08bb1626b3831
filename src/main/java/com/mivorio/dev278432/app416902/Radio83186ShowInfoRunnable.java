/*
 * Binds one Radio83186 and one AudioItem. When run, it closes dialog 3, stops loading, calls
 * prepareTrackInfoDialog, and overwrites the six trackInfo fields from the item alone. It then
 * updates the views and sets showingTrackInfo before opening dialog 2.
 */
package com.mivorio.dev278432.app416902;

// Referenced classes of package com.mivorio.dev278432.app416902:
//            Radio83186, AudioItem

final class Radio83186ShowInfoRunnable
    implements Runnable
{

    final Radio83186 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        // Here prepareTrackInfoDialog runs before the fields are written.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs after all six fields hold this item's values.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio83186ShowInfoRunnable(Radio83186 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
