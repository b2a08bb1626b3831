/*
 * Switches the Radio87539 screen to showing track info for one AudioItem. It drops dialog 3 and
 * cancels the track-info retriever, then sets title and description from the item and blanks the
 * other fields. It then creates a new retriever and shows dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class TrackDialogRunnable implements Runnable {
    final Radio87539 radio;
    final AudioItem item;

    TrackDialogRunnable(Radio87539 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfoRetriever();
        radio.refreshTrackInfo();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast="";
        radio.trackInfoDescription = item.description;

        radio.createTrackInfoRetriever();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
