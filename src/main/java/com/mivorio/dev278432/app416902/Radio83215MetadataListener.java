package com.mivorio.dev278432.app416902;

/**
 * Listener bound to one audio item. Error text is kept on the outer object.
 */
final class Radio83215MetadataListener
    implements StreamInfoTask.DownloadListener2
{

    final Radio83215 this$0;
    final AudioItem val$audioItem;

    Radio83215MetadataListener(Radio83215 radio83215, AudioItem audioitem)
    {
        this$0 = radio83215;
        val$audioItem = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keeps the response text for these two error codes.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        this$0.showTrackInfo(val$audioItem, streammetadata);
    }
}
