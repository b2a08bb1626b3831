/*
 * Shows the activity's track-info dialog for an item using only its title and description, with
 * artist, album, year and shoutcast fields cleared.
 */
package com.mivorio.dev278432.app416902;

    /**
     * Runnable for showing the track info dialogue.
     *
     */
    final class ShowTrackInfoRunnable implements Runnable {

        private final Radio154465 radio;

        private final AudioItem item;

        ShowTrackInfoRunnable(Radio154465 activity, AudioItem it) {
            radio = activity;
            item = it;
        }

        @Override
        public final void run() {
            // Dialog 3 and the receiver go first; fields are filled and views updated before
            // showingTrackInfo is set and dialog 2 opens.
            radio.removeDialog(3);
            radio.unregisterTrackInfoReceiver();
            radio.resetTrackInfoDialog();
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
