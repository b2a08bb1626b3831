/*
 * Receives a stream-info result for one audio item: metadata goes with the item to the activity's
 * showTrackInfo, and for two error codes the error text is stored on the activity.
 */
package com.mivorio.dev278432.app416902;

    /**
     * A result listener which handles stream metadata.
     */
    final class MetadataResultListener implements StreamInfoTask.DownloadListener2 {

        private final Radio154465 radio;

        private final AudioItem item;

        MetadataResultListener(Radio154465 activity, AudioItem it) {
            radio = activity;
            item = it;
        }

        @Override
        public final void onMetadata(StreamMetadata result) {
            radio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int code) {
            // Only these two codes keep the response text
            switch (code) {
                // -3 has no break, so it falls through to the -1 assignment.
                case -3:
                case -1:
                    radio.lastBadHtml = html;
            }
        }
    }
