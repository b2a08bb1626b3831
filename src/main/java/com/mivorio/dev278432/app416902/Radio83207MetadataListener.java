/*
 * Passes StreamInfoTask results for the item fixed at construction to the radio. Metadata goes to
 * showTrackInfo, and error text is stored in lastBadHtml for codes -3 and -1.
 */
package com.mivorio.dev278432.app416902;

final class Radio83207MetadataListener
    implements StreamInfoTask.DownloadListener2
{

    final Radio83207 radio;
    final AudioItem item;

    Radio83207MetadataListener(Radio83207 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata StreamMetadata)
    {
        // Hands the received track info back to the radio together with the item it was requested
        // for.
        radio.showTrackInfo(item, StreamMetadata);
    }

    /**
     * For example, i equal to -2 leaves the previous lastBadHtml in place.
     */
    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. All other codes are ignored.
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }
}
