/*
 * Callbacks for a stream info download about one AudioItem: onMetadata passes the item and result
 * to the owner's showTrackInfo, and onError may keep the html in lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class Radio87541MetadataListener
    implements StreamInfoTask.DownloadListener2
{
    Radio87541MetadataListener(Radio87541 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    /**
     * Only codes -3 and -1 keep the html on the owner. Other codes are ignored.
     */
    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            // A kept html replaces any earlier one.
            owner.lastBadHtml = html;
        }
    }
	
	final Radio87541 owner;
	final AudioItem item;
}
