/*
 * Runnable that shows dialog 2 for an item when there is no lookup result, first removing dialog 3
 * and calling stopTrackInfoLoading and prepareTrackInfoDialog.
 */
package com.mivorio.dev278432.app416902;

final class Radio87540ShowInfoRunnable implements Runnable {
   final Radio87540 owner;
   final AudioItem item;

   Radio87540ShowInfoRunnable(Radio87540 radio, AudioItem item) {
      this.owner = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows dialog 2 with only the item's title and description; the other fields are blanked,
      // as in Radio87540TrackInfoListener when the track info is null.
      this.owner.removeDialog(3);
      this.owner.stopTrackInfoLoading();
      this.owner.prepareTrackInfoDialog();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // updateTrackInfoViews runs after every field is written, and showingTrackInfo is set to
      // true just before showDialog(2).
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
