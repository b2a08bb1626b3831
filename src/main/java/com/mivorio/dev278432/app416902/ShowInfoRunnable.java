/*
 * Runs on behalf of the owner, clearing its track info and refreshing now-playing, then filling
 * only title and description from the item, blanking the other fields, and replacing dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev278432.app416902;

/**
 * Runnable that displays an informational dialog.
 */
final class ShowInfoRunnable implements Runnable {
   private final Radio83235 owner;
   private final AudioItem item;

   ShowInfoRunnable(Radio83235 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.clearTrackInfo();
      owner.updateNowPlaying();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // Runs after every field is assigned, so the views show the item's values and not those left
      // by clearTrackInfo.
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
