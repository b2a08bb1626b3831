/*
 * Runnable that copies an AudioItem's title and description into a Radio83236's track-info fields
 * and blanks year, artist, album and shoutcast. It then refreshes, marks track info as showing and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class ApplyTrackInfoRunnable implements Runnable
{
   final Radio83236 radio;
   final AudioItem item;

   ApplyTrackInfoRunnable(Radio83236 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      radio.clearPendingState();
      radio.resetTrackView();

      radio.trackInfoTitle = item.title;
      radio.trackInfoYear = "";
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;

      radio.refreshTrackInfo();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
