/*
 * Handles a TrackInfo lookup result for one AudioItem on Radio83178. It stops loading, fills the
 * shared trackInfo fields from the result and the captured item, and updates the views. It then
 * opens dialog 2 after showingTrackInfo and prepareTrackInfoDialog have run.
 */
package com.mivorio.dev278432.app416902;

final class Radio83178TrackInfoListener
  implements TrackInfoListener
{
  final Radio83178 radio;
  final AudioItem item;

  Radio83178TrackInfoListener(Radio83178 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // A null trackInfo blanks artist, album and year so values from a previous item do not remain.
    this.radio.removeDialog(3);
    this.radio.stopTrackInfoLoading();
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      // A non-null result's fields are copied unchanged, nulls included.
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Empty whatever the result.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    // Here prepareTrackInfoDialog runs after the views are updated, while
    // Radio83178ShowInfoRunnable calls it before setting any field.
    this.radio.prepareTrackInfoDialog();
    // All fields are set before showDialog(2), so the dialog shows this item's values.
    this.radio.showDialog(2);
  }
}
