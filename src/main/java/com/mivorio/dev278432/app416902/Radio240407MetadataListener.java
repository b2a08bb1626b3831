/*
 * Routes the callbacks of one StreamInfoTask download back to Radio240407. onMetadata hands the
 * result to showTrackInfo, and onError can only write lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class Radio240407MetadataListener implements StreamInfoTask.DownloadListener2 {

    Radio240407MetadataListener(Radio240407 self, AudioItem audioitem) {
        super();
        this.radio = self;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int j) {
        // Only codes -3 and -1 keep the failing text; all other codes are ignored.
        if (j == -3 || j == -1)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onMetadata(StreamMetadata trackinfo2) {
        // Passes along the item captured when the request was made.
        radio.showTrackInfo(item, trackinfo2);
    }

    /**
     * Fixed at construction, so the callback uses the item the download was made for, not whatever
     * the radio shows when the reply arrives.
     */
    final AudioItem item;
    final Radio240407 radio;
}
