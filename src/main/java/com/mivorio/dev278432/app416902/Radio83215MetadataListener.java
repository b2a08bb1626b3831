/*
 * Forwards stream metadata for its AudioItem to Radio83215.showTrackInfo. On error it can only
 * store the response text in lastBadHtml and does nothing else.
 */
package com.mivorio.dev278432.app416902;

/**
 * Listener bound to one audio item. Error text is kept on the outer object.
 */
final class Radio83215MetadataListener
    implements StreamInfoTask.DownloadListener2
{

    final Radio83215 radio;
    final AudioItem item;

    Radio83215MetadataListener(Radio83215 radio, AudioItem audioitem)
    {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keeps the response text for these two error codes.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        // The stored item is passed along with the metadata, so the result belongs to the request.
        radio.showTrackInfo(item, streammetadata);
    }
}
