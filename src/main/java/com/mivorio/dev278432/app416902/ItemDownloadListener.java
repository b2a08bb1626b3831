/*
 * Receives StreamInfoTask download callbacks for one AudioItem: metadata goes to the radio's
 * showTrackInfo together with that item, and only error codes -1 and -3 keep their message in
 * lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class ItemDownloadListener implements StreamInfoTask.DownloadListener2
{
   final Radio83236 radio;
   final AudioItem item;

   ItemDownloadListener(Radio83236 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata)
   {
      radio.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String error, int errorCode)
   {
      if(errorCode == -3
            || errorCode == -1)
      {
         radio.lastBadHtml = error;
      }
   }
}
