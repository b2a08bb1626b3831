/*
 * Applies a TrackInfo lookup result for one AudioItem to Radio188209's shared trackInfo fields and
 * then opens dialog 2. The captured item always supplies title and description, and the result
 * supplies artist, album and year when it is not null. The dialog is shown only after
 * refreshTrackInfoFields and prepareTrackInfoDialog have run on the new values.
 */
package com.mivorio.dev278432.app416902;

/**
 * Implement TrackInfoListener
 */
final class Radio188209TrackInfoListener implements TrackInfoListener
{
   final Radio188209 radio;
   final AudioItem      item;

   Radio188209TrackInfoListener(Radio188209 radio, AudioItem audioitem)
   {
      this.radio = radio;
      this.item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      radio.removeDialog(3);
      radio.clearTrackInfoState();
      radio.trackInfoTitle = item.title;
      // A null trackinfo still opens the dialog, with artist, album and year left empty.
      if (trackinfo != null)
      {
         // Fields of a non-null result are copied unchanged, so nulls inside it are kept rather
         // than replaced with "".
         radio.trackInfoArtist = trackinfo.artist;
         radio.trackInfoAlbum = trackinfo.album;
         radio.trackInfoYear = trackinfo.year;
      } else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      // Empty on both branches, since no lookup value is written to it.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      // The fields are filled and the dialog prepared before showDialog(2), so it opens with this
      // item's data.
      radio.refreshTrackInfoFields();
      radio.showingTrackInfo = true;
      radio.prepareTrackInfoDialog();
      radio.showDialog(2);
   }
}
