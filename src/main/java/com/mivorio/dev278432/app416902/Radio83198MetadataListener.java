/*
 * Connects a stream-metadata download to the owner for the item fixed at construction: results go
 * to showTrackInfo, and failure HTML is stored in lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

// Receives stream metadata for an audio item
final class Radio83198MetadataListener implements StreamInfoTask.DownloadListener2
{
    final Radio83198 owner;
    final AudioItem item;

    Radio83198MetadataListener(Radio83198 radio, AudioItem audioItem)
    {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        // Passes the metadata to the owner for this item.
        this.owner.showTrackInfo(this.item, metadata);
    }
       
    @Override
    public final void onError(String html, int errorCode)
    {
        // Keeps the returned HTML on the owner only for error codes -3 and -1. All other codes are
        // ignored.
        if(errorCode == -3 || errorCode == -1)
        {
        	// If -3 is followed by -1, the text from the -1 error is the one kept.
        	owner.lastBadHtml = html;
        }
    }
}
