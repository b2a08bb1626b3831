package com.mivorio.dev278432.app416902;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * empty.
 */
final class Radio188209ShowInfoRunnable implements Runnable
{
   final Radio188209 this$0;
   final AudioItem      val$item;

   Radio188209ShowInfoRunnable(Radio188209 radio188209, AudioItem audioitem)
   {
      this$0 = radio188209;
      val$item = audioitem;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      this$0.clearTrackInfoState();
      // Here prepareTrackInfoDialog runs before the fields are set.
      this$0.prepareTrackInfoDialog();
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.refreshTrackInfoFields();
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
