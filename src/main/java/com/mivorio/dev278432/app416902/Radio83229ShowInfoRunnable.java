/*
 * Posted on Radio83229 when an item's lookup yields nothing. It removes dialog 3, clears the track
 * info, refreshes the dialog and fills the trackInfo fields from the item alone. It then refreshes
 * the views and shows dialog 2 with showingTrackInfo already true.
 */
package com.mivorio.dev278432.app416902;

final class Radio83229ShowInfoRunnable implements Runnable {
   final Radio83229 radio;
   final AudioItem audioItem;

   Radio83229ShowInfoRunnable(Radio83229 radio, AudioItem item) {
      this.radio = radio;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      // Same fields as the listener path, but artist, album and year are always empty. Here the
      // dialog is refreshed before the fields are set.
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.refreshTrackInfoDialog();
      this.radio.trackInfoTitle = this.audioItem.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.audioItem.description;
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
