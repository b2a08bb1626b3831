package com.mivorio.dev278432.app416902;

/**
 * Listener that handles metadata download results.
 */
final class StreamInfoListener implements StreamInfoTask.DownloadListener2 {
   private final Radio83235 owner;
   private final AudioItem item;

   StreamInfoListener(Radio83235 owner,
                      AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Displays successfully extracted track info.
    *
    * @param trackInfo The track info to display.
    */
   @Override
   public final void onMetadataLoaded(StreamMetadata trackInfo) {
      Radio83235.showTrackInfo(owner, item, trackInfo);
   }

   /**
    * Keeps the html when the position is -1 or -3.
    *
    * @param html     The received html.
    * @param position The reported position.
    */
   @Override
   public final void onPageLoaded(String html, int position) {
      // Only positions -1 and -3 store the html in owner.lastBadHtml; every other position is
      // ignored.
      if (position == -3 || position == -1) {
         owner.lastBadHtml = html;
      }
   }
}
