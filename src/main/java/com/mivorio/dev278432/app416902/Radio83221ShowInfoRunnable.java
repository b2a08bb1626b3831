/*
 * Runnable that fills the Radio83221 owner's track fields from one AudioItem alone and shows
 * dialog 2. On Radio83221 these are trackTitle and the other track* fields, not trackInfo* fields.
 */
package com.mivorio.dev278432.app416902;

final class Radio83221ShowInfoRunnable implements Runnable {
  final Radio83221 owner;
  final AudioItem item;

  Radio83221ShowInfoRunnable(Radio83221 radio, AudioItem audioItem) {
    this.item = audioItem;
    this.owner = radio;
  }

  /**
   * Fallback that shows the item's title and description with every other track field blanked, in
   * the same order of dialog calls as the track-info path.
   */
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoLoading();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackTitle = this.item.title;
    // Empty strings rather than nulls, so nothing from an earlier track stays in these fields.
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
