/*
 * Routes a StreamInfoTask result for one item to a Radio83204. Metadata goes to showTrackInfo. On
 * a failure, the default onFailure stores the stream URL in lastBadHtml for codes -3 and -1, then
 * calls showTrackInfo with null.
 */
package com.mivorio.dev278432.app416902;

final class StreamInfoResultListener implements StreamInfoTask.DownloadListener2 {
    final Radio83204 own;
    final AudioItem for_item;
    
    StreamInfoResultListener(Radio83204 activity, AudioItem item){
        own=activity; for_item=item;
    }
    
    
@Override
public final void onMetadata(StreamMetadata info)
    {
		own.showTrackInfo(for_item, info);
    }

    
@Override
public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the HTML on the activity; other errors are dropped.
        if (errorCode == -3 || errorCode == -1)
           own.lastBadHtml=html;
       
    }

}
