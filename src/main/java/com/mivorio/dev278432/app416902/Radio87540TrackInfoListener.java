/*
 * Applies a track info lookup result for one AudioItem to the owning Radio87540: it fills the
 * owner's trackInfo fields, refreshes its views, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Radio87540TrackInfoListener implements TrackInfoListener {
   /**
    * Both references are set once in the constructor, so each listener serves a single item on a
    * single activity.
    */
   final Radio87540 owner;
   final AudioItem item;

   Radio87540TrackInfoListener(Radio87540 radio, AudioItem item) {
      this.owner = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
      // year, while title and description still come from the item, and the shoutcast field is
      // always cleared.
      this.owner.removeDialog(3);
      this.owner.stopTrackInfoLoading();
      this.owner.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // Runs only after every field is assigned, so the views show this item's values.
      this.owner.updateTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.prepareTrackInfoDialog();
      this.owner.showDialog(2);
   }
}
