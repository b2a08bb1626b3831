/*
 * When run on the Radio83213 it was built with, it fills that radio's track-info fields from one
 * AudioItem and shows dialog 2. The radio and item are captured at construction and only read when
 * it runs.
 */
package com.mivorio.dev278432.app416902;

final class AssetErrorRunnable implements Runnable {
    final Radio83213 radio;
    final AudioItem item;

    AssetErrorRunnable(Radio83213 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no lookup result exists. Only title and description come from the item; every
        // other field is blanked before dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.stopTrackInfoLoading();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The views are refreshed only after all six fields are set, so they never show a mix of
        // old and new values.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
