/*
 * Receives track info for one audio item, fills the activity's track-info fields from it and opens
 * dialog 2; when info is null, artist, album and year become empty strings rather than null.
 */
package com.mivorio.dev278432.app416902;

        /**
         * Callback for receiving the track info of an audio item.
         */
        final class TrackInfoReceiver implements TrackInfoListener {

            private final Radio154465 radio;

            private final AudioItem item;

            TrackInfoReceiver(Radio154465 activity, AudioItem it) {
                radio = activity;
                item = it;
            }

            @Override
            public final void onTrackInfo(TrackInfo info) {
                radio.removeDialog(3);
                radio.unregisterTrackInfoReceiver();
                radio.trackInfoTitle = item.title;
                if (info != null) {
                    radio.trackInfoArtist = info.artist;
                    radio.trackInfoAlbum = info.album;
                    radio.trackInfoYear = info.year;
                } else {
                    radio.trackInfoArtist = "";
                    radio.trackInfoAlbum = "";
                    radio.trackInfoYear = "";
                }
                // Shoutcast text is cleared here even when info is present.
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.updateTrackInfoViews();
                radio.showingTrackInfo = true;
                // Unlike ShowTrackInfoRunnable, the dialog is reset after the views are updated,
                // just before dialog 2 is shown.
                radio.resetTrackInfoDialog();
                radio.showDialog(2);
            }
        }
