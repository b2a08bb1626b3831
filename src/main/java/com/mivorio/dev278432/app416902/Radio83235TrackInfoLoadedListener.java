/*
 * Fills the owner's track-info fields for one AudioItem once its TrackInfo arrives, then shows
 * dialog 2 in place of dialog 3. The title and description always come from the item, while
 * artist, album and year come from the TrackInfo.
 */
package com.mivorio.dev278432.app416902;

/**
 * Listener that handles retrieval of track info for the current
 * {@link AudioItem}
 */
final class Radio83235TrackInfoLoadedListener implements TrackInfoListener {
   private final Radio83235 owner;
   private final AudioItem item;

   Radio83235TrackInfoLoadedListener(Radio83235 owner,
                                     AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      owner.removeDialog(3);
      owner.clearTrackInfo();
      owner.trackInfoTitle = item.title;
      // A null TrackInfo leaves artist, album and year as empty strings rather than null.
      if (trackInfo != null) {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.updateNowPlaying();
      owner.showDialog(2);
   }
}
