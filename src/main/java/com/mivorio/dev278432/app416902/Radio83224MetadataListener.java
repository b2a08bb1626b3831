/*
 * Bridges a StreamInfoTask fetch to Radio83224 for one AudioItem. onMetadata passes the bound item
 * and the metadata to outer.showTrackInfo, and onError can only touch outer.lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class Radio83224MetadataListener implements StreamInfoTask.DownloadListener2 {
    
    final Radio83224 outer;
    final AudioItem item;
    
    Radio83224MetadataListener(Radio83224 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata info) {
        outer.showTrackInfo(item, info);
    }

}
