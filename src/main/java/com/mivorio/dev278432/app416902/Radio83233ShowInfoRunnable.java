/*
 * Opens dialog 2 for an item without any lookup result: after removing dialog 3 and calling
 * cancelTrackInfoLookup, it fills the info fields from the item alone and blanks the rest.
 */
package com.mivorio.dev278432.app416902;

final class Radio83233ShowInfoRunnable implements Runnable {
    final /* synthetic */ Radio83233 radio;
    final /* synthetic */ AudioItem item;

    Radio83233ShowInfoRunnable(final Radio83233 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the listener path but with no metadata. Here refreshControls runs before
        // showingTrackInfo is set.
        radio.removeDialog(3);
        radio.cancelTrackInfoLookup();
        radio.refreshControls();
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        // populateIdentityMore runs after all info fields are written and before showDialog(2).
        radio.populateIdentityMore();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
