/*
 * Opens dialog 2 for an item with no lookup data, after removing dialog 3 and calling
 * stopTrackInfoLoading.
 */
package com.mivorio.dev278432.app416902;

final class Radio83241ShowInfoRunnable implements Runnable {

    final Radio83241  radio;

    final AudioItem item;

    Radio83241ShowInfoRunnable(Radio83241 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the same dialog as Radio83241TrackInfoListener, filling in only the item's title and
     * description.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        // prepareTrackInfoDialog is called before the fields change here, whereas
        // Radio83241TrackInfoListener calls it after they are set.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        // The flag is set before showDialog(2) runs.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
