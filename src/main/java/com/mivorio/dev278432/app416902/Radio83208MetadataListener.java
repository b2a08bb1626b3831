/*
 * Forwards a metadata download for one item to the owner. Results go to showTrackInfoDialog with
 * the item fixed at construction, and for codes -3 and -1 the error text is stored in
 * mLastBadHtml, replacing any earlier text.
 */
package com.mivorio.dev278432.app416902;

final class Radio83208MetadataListener implements StreamInfoTask.DownloadListener2{
    final Radio83208 owner;
    final AudioItem item;
    
    Radio83208MetadataListener(Radio83208 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata)
    {
        // Passes the metadata on together with the item this listener was created for.
        owner.showTrackInfoDialog(item,streamMetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 keep the text, in lastBadHtml. All other codes are ignored.
        if(i == -3 || i == -1)
            owner.mLastBadHtml = s;
    }
}
