/*
 * Callback for a stream metadata download. A result goes to Radio83220.showTrackInfo together with
 * the bound item, and an error produces no dialog or toast here.
 */
package com.mivorio.dev278432.app416902;

/**
 * Binds the Radio83220 and AudioItem the download was started for, so metadata is applied to that
 * item.
 */
final class Radio83220MetadataListener
    implements StreamInfoTask.DownloadListener2
{

    /**
     * Both are final and set once in the constructor, so every callback of this listener reaches
     * the same radio and item.
     */
    final Radio83220 radio;
    final AudioItem item;

    Radio83220MetadataListener(Radio83220 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        radio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the response for error codes -3 and -1.
        if (i == -3 || i == -1)
        {
            // Other error codes are dropped, and lastBadHtml keeps its earlier value.
            radio.lastBadHtml = s;
        }
    }
}
