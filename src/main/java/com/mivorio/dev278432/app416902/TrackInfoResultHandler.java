/*
 * Handles a track-info lookup result for one AudioItem by filling a Radio83236's track-info
 * fields, then refreshing, resetting the track view and replacing dialog 3 with dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoResultHandler implements TrackInfoListener
{
   final Radio83236 radio;
   final AudioItem item;

   TrackInfoResultHandler(Radio83236 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      radio.removeDialog(3);
      radio.clearPendingState();

      radio.trackInfoTitle = item.title;
      // A null result still shows the dialog, with year, artist and album blank instead of keeping
      // earlier values.
      if(info != null)
      {
         radio.trackInfoYear = info.year;
         radio.trackInfoArtist = info.artist;
         radio.trackInfoAlbum = info.album;
      }
      else
      {
         radio.trackInfoYear = "";
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
      }

      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;

      radio.refreshTrackInfo();
      radio.showingTrackInfo = true;
      radio.resetTrackView();
      radio.showDialog(2);
   }
}
