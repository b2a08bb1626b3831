/*
 * StreamInfoTask listener bound to one Radio83229 item. onMetadata forwards the metadata and that
 * item to radio.showTrackInfo, and onError may record the response text.
 */
package com.mivorio.dev278432.app416902;

final class Radio83229MetadataListener implements StreamInfoTask.DownloadListener2 {
   final Radio83229 radio;
   /**
    * Fixed at construction, so a late result is still shown for the item that was asked about.
    */
   final AudioItem audioItem;

   Radio83229MetadataListener(Radio83229 radio, AudioItem item) {
      this.radio = radio;
      this.audioItem = item;
   }

   @Override
   public final void onMetadata(StreamMetadata info) {
      this.radio.showTrackInfo(this.audioItem, info);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Only error codes -3 and -1 keep the response text; other failures leave lastTrackInfoHtml
      // as it was.
      if(errorCode == -3 || errorCode == -1) {
         this.radio.lastTrackInfoHtml = response;
      }

   }
}
