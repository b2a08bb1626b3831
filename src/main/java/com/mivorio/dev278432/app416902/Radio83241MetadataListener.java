/*
 * Callback pair for one item's stream-info download on Radio83241: onMetadata forwards the result
 * with the captured item to showTrackInfo, and onError stores the html only for two codes.
 */
package com.mivorio.dev278432.app416902;

final class Radio83241MetadataListener implements StreamInfoTask.DownloadListener2 {

    final Radio83241        radio;

    final AudioItem item;

    Radio83241MetadataListener(Radio83241 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata songData)
    {
        radio.showTrackInfo(item, songData);
    }

    @Override
    public final void onError(String html, int downloadResult)
    {
        // Only results -3 and -1 keep the returned html in lastBadHtml. Every other error code is
        // ignored.
        switch(downloadResult)
        {
        case -3:
        case -1:
            // Each matching error replaces any text stored before.
            radio.lastBadHtml = html;
            break;
        }

    }
}
