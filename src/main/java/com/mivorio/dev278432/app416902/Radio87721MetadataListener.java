package com.mivorio.dev278432.app416902;

final class Radio87721MetadataListener implements StreamInfoTask.DownloadListener2 {
    final Radio87721 this$0;
    final AudioItem val$a;

    Radio87721MetadataListener(Radio87721 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this$0.showTrackInfo(val$a, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // only these error codes keep their message
        if (code == -3 || code == -1) {
            // Only codes -3 and -1 record the message. Other codes leave the previous
            // streamErrorMessage in place.
            this$0.lastBadHtml = message;
        }
    }
}
