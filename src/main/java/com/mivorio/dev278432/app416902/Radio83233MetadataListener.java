/*
 * Passes the result of one item's stream-info download back to Radio83233: success hands the
 * metadata and the captured item to showTrackInfo, while failures record text only for codes -3
 * and -1.
 */
package com.mivorio.dev278432.app416902;

final class Radio83233MetadataListener implements StreamInfoTask.DownloadListener2 {
    final /* synthetic */ Radio83233 radio;
    final /* synthetic */ AudioItem item;

    Radio83233MetadataListener(final Radio83233 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String text, final int ret) {
        // Only return codes -3 and -1 keep the text; any other code is ignored.
        if (ret == -3 || ret == -1)
        {
            // A later matching error overwrites any earlier text.
            radio.lastBadHtml = text;
        }
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        // Metadata is passed straight to the activity together with the item.
        this.radio.showTrackInfo(item, metadata);
    }
}
