/*
 * Links one StreamInfoTask download to Radio188209. Successful metadata goes to
 * showTrackInfoDialog along with the AudioItem captured at construction, so a late reply still
 * targets the item it was requested for. The error callback can only overwrite lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

/**
 * Implement DownloadListener2
 */
final class Radio188209MetadataListener implements StreamInfoTask.DownloadListener2
{
   final Radio188209 radio;
   final AudioItem      item;

   Radio188209MetadataListener(Radio188209 radio, AudioItem audioitem)
   {
      this.radio = radio;
      this.item = audioitem;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata)
   {
      // The metadata is forwarded with no null check, exactly as the task delivers it.
      radio.showTrackInfoDialog(item, metadata);
   }

   @Override
   public final void onError(String html, int responseCode)
   {
      // Only codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are ignored here.
      if (responseCode == -3 || responseCode == -1)
      {
         radio.lastBadHtml = html;
      }
   }
}
