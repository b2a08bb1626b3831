/*
 * Completion callback for a track-info lookup of one Radio83229 item. After removing dialog 3 and
 * clearing the old track info, it takes the title and description from the item and artist, album
 * and year from info. It then refreshes the views, sets showingTrackInfo, refreshes the dialog and
 * shows dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Radio83229TrackInfoListener implements TrackInfoListener {
   final Radio83229 radio;
   final AudioItem audioItem;

   Radio83229TrackInfoListener(Radio83229 radio, AudioItem item) {
      this.radio = radio;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.trackInfoTitle = this.audioItem.title;
      // A null info leaves artist, album and year as empty strings, not null. The shoutcast field
      // is always cleared, and the views are refreshed before the dialog.
      if(info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.audioItem.description;
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.refreshTrackInfoDialog();
      this.radio.showDialog(2);
   }
}
