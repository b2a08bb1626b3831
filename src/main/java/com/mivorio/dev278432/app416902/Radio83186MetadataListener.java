/*
 * Links one StreamInfoTask download to Radio83186. onMetadata passes the result and the item
 * captured at construction to showTrackInfo, and onError can only overwrite lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

// Referenced classes of package com.mivorio.dev278432.app416902:
//            Radio83186, AudioItem

final class Radio83186MetadataListener
    implements StreamInfoTask.DownloadListener2
{

    final Radio83186 radio;
    /**
     * Fixed at construction, so a late callback still refers to the requested item.
     */
    final AudioItem item;

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        // The metadata is forwarded without a null check.
        radio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the response text in lastBadHtml; every other error code is
        // ignored.
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }

    Radio83186MetadataListener(Radio83186 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
