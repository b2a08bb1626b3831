/*
 * Returns one StreamInfoTask download to Radio83181. Metadata goes to loadTrackInfo with the item
 * captured at construction, and onError can only write the error string into lastBadUrl.
 */
package com.mivorio.dev278432.app416902;

final class Radio83181MetadataListener implements StreamInfoTask.DownloadListener2 {
    Radio83181MetadataListener(Radio83181 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        // The metadata is passed on as delivered, without a null check.
        this.radio.loadTrackInfo(this.item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the URL in lastBadUrl. Other error codes are ignored.
        if (i == -3 || i == -1) {
            this.radio.lastBadUrl = s;
        }
    }

    final Radio83181 radio;

    /**
     * Fixed at construction, so the callback uses the item the download was made for.
     */
    final AudioItem item;


}
