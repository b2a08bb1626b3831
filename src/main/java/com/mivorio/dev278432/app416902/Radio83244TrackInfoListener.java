/*
 * Fills the owner's track-info fields from a lookup result for one item, then shows dialog 2.
 * Unlike the show-info runnable, it calls refreshTrackInfoActions after showingTrackInfo is set
 * rather than before.
 */
package com.mivorio.dev278432.app416902;

final class Radio83244TrackInfoListener implements TrackInfoListener {
  private final AudioItem item;
  final Radio83244 owner;

  Radio83244TrackInfoListener(Radio83244 radio, AudioItem audioItem) {
    owner = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.stopTrackInfoTask();
    owner.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings rather than null, matching what
    // the show-info runnable sets.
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
    owner.updateTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfoActions();
    owner.showDialog(2);
  }

}
