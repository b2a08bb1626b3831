/*
 * Carries one item through a stream-info download on Radio87540: metadata is handed with that item
 * to showTrackInfo, while an error only updates lastBadHtml for the two codes tested in onError.
 */
package com.mivorio.dev278432.app416902;

final class Radio87540MetadataListener implements StreamInfoTask.DownloadListener2 {
   final Radio87540 owner;
   final AudioItem item;

   Radio87540MetadataListener(Radio87540 radio, AudioItem item) {
      this.owner = radio;
      this.item = item;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata) {
      this.owner.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the returned HTML as lastBadHtml; other errors are
      // ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.owner.lastBadHtml = html;
      }

   }
}
