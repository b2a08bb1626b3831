/*
 * Callback for a track info lookup on one AudioItem. It stops loading and closes dialog 3 on its
 * Radio83221 owner, fills the owner's track* fields from the item and the optional TrackInfo,
 * updates the views and shows dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Radio83221TrackInfoListener implements TrackInfoListener {
  final Radio83221 owner;
  final AudioItem item;

  Radio83221TrackInfoListener(Radio83221 radio, AudioItem audioItem) {
    this.item = audioItem;
    this.owner = radio;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoLoading();
    // The title and description always come from the item; only artist, album and year depend on
    // the fetched info.
    this.owner.trackTitle = this.item.title;
    if(trackInfo != null) {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    } else {
      // Cleared rather than left alone, so values from a previous track are not shown.
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }

    // Shoutcast is blanked on this path even when info was found.
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
