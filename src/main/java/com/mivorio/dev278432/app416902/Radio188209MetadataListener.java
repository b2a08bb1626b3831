package com.mivorio.dev278432.app416902;

/**
 * Implement DownloadListener2
 */
final class Radio188209MetadataListener implements StreamInfoTask.DownloadListener2
{
   final Radio188209 this$0;
   final AudioItem      val$item;

   Radio188209MetadataListener(Radio188209 radio188209, AudioItem audioitem)
   {
      this$0 = radio188209;
      val$item = audioitem;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata)
   {
      this$0.showTrackInfoDialog(val$item, metadata);
   }

   @Override
   public final void onError(String html, int responseCode)
   {
      // Only codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are ignored here.
      if (responseCode == -3 || responseCode == -1)
      {
         this$0.lastBadHtml = html;
      }
   }
}
