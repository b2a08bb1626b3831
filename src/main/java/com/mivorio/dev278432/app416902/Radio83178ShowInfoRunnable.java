/*
 * Binds one Radio83178 and one AudioItem. When run, it closes dialog 3, calls stopTrackInfoLoading
 * and prepareTrackInfoDialog, and writes the six shared trackInfo fields. It then calls
 * updateTrackInfoViews and sets showingTrackInfo before opening dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class Radio83178ShowInfoRunnable
  implements Runnable
{
  final Radio83178 radio;
  final AudioItem item;

  Radio83178ShowInfoRunnable(Radio83178 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  /**
   * Shows the dialog with only this item's title and description; the other fields are cleared so
   * no earlier track's values show.
   */
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.stopTrackInfoLoading();
    // In this path prepareTrackInfoDialog is called before the fields are written.
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    // Set only after updateTrackInfoViews, immediately before showDialog(2).
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
