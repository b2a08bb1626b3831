/*
 * Posted when no track info can be read for an item. It replaces progress dialog 3 with info
 * dialog 2, showing only the item's title and description. The steps run in a fixed order: stop
 * loading, prepare the dialog, fill the radio's trackInfo fields, refresh the views, mark the
 * dialog as showing, and show it.
 */
package com.mivorio.dev278432.app416902;

final class Radio83223ShowInfoRunnable implements Runnable {
    final Radio83223 radio;
    final AudioItem item;

    Radio83223ShowInfoRunnable(Radio83223 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no track info: only the item's title and description are kept and the
        // other fields are cleared.
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLoading();
        // Here prepareTrackInfoDialog runs before the fields are set, unlike the track-info
        // callback.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
