package com.mivorio.dev278432.app416902;

/**
 * Listener that handles retrieval of track info for the current
 * {@link AudioItem}
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
   private final Radio83235 owner;
   private final AudioItem item;

   TrackInfoLoadedListener(Radio83235 owner,
                           AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      owner.removeDialog(3);
      Radio83235.clearTrackInfo(owner);
      owner.infoTitle = item.title;
      // A null trackInfo blanks artist, album and year, so values from a previous track are not
      // shown.
      if (trackInfo != null) {
         owner.infoArtist = trackInfo.artist;
         owner.infoAlbum = trackInfo.album;
         owner.infoYear = trackInfo.year;
      } else {
         owner.infoArtist = "";
         owner.infoAlbum = "";
         owner.infoYear = "";
      }
      owner.infoShoutcast = "";
      owner.infoDescription = item.description;
      Radio83235.updateTrackInfoViews(owner);
      owner.showingTrackInfo = true;
      Radio83235.updateNowPlaying(owner);
      owner.showDialog(2);
   }
}
