/*
 * When run, this opens dialog 2 for one item using only that item's title and description. It
 * first dismisses dialog 3, stops the info task and refreshes actions, and it clears the artist,
 * album, year and stream fields.
 */
package com.mivorio.dev278432.app416902;

final class Radio83244ShowInfoRunnable implements Runnable {
  final Radio83244 owner;
  private final AudioItem item;

  Radio83244ShowInfoRunnable(Radio83244 radio, AudioItem audioItem) {
    owner = radio;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.stopTrackInfoTask();
    owner.refreshTrackInfoActions();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
