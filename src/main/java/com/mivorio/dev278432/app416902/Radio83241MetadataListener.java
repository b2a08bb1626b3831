package com.mivorio.dev278432.app416902;

final class Radio83241MetadataListener implements StreamInfoTask.DownloadListener2 {

    final Radio83241        this$0;

    final AudioItem val$item;

    Radio83241MetadataListener(Radio83241 radio83241, AudioItem av)
    {
        this$0 = radio83241;
        val$item = av;
    }

    @Override
    public final void onMetadata(StreamMetadata songData)
    {
        this$0.showTrackInfo(val$item, songData);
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
            this$0.lastBadHtml = html;
            break;
        }

    }
}
