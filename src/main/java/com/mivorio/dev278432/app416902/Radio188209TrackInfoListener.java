package com.mivorio.dev278432.app416902;

/**
 * Implement TrackInfoListener
 */
final class Radio188209TrackInfoListener implements TrackInfoListener
{
   final Radio188209 this$0;
   final AudioItem      val$item;

   Radio188209TrackInfoListener(Radio188209 radio188209, AudioItem audioitem)
   {
      this$0 = radio188209;
      val$item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      this$0.removeDialog(3);
      this$0.clearTrackInfoState();
      this$0.trackInfoTitle = val$item.title;
      // A null trackinfo still opens the dialog, with artist, album and year left empty.
      if (trackinfo != null)
      {
         this$0.trackInfoArtist = trackinfo.artist;
         this$0.trackInfoAlbum = trackinfo.album;
         this$0.trackInfoYear = trackinfo.year;
      } else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      // The fields are filled and the dialog prepared before showDialog(2), so it opens with this
      // item's data.
      this$0.refreshTrackInfoFields();
      this$0.showingTrackInfo = true;
      this$0.prepareTrackInfoDialog();
      this$0.showDialog(2);
   }
}
