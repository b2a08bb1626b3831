/*
 * Binds one Radio188209 and one AudioItem. When run, it closes dialog 3, resets state through
 * clearTrackInfoState and prepareTrackInfoDialog, and overwrites all six shared trackInfo fields.
 * It then calls refreshTrackInfoFields, sets showingTrackInfo and opens dialog 2, so the dialog
 * only opens once the new values are written.
 */
package com.mivorio.dev278432.app416902;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * empty.
 */
final class Radio188209ShowInfoRunnable implements Runnable
{
   final Radio188209 radio;
   final AudioItem      item;

   Radio188209ShowInfoRunnable(Radio188209 radio, AudioItem audioitem)
   {
      this.radio = radio;
      this.item = audioitem;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      radio.clearTrackInfoState();
      // Here prepareTrackInfoDialog runs before the fields are set.
      radio.prepareTrackInfoDialog();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      // Runs after all six assignments, so it works on this item's values.
      radio.refreshTrackInfoFields();
      // Set just before showDialog(2) and after the fields are refreshed.
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
