/*
 * Each instance ties one radio activity to one AudioItem, so the stream-info task's callbacks land
 * on the item they were made for. Metadata goes unchanged to showTrackInfo, and errors only ever
 * write lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

/**
 * Passes stream metadata for one audio item to the activity and keeps the message of failing
 * status codes.
 */
final class Shoutcastradio_1621964030_23ecff72a7MetadataListener implements StreamInfoTask.DownloadListener2 {
  final Shoutcastradio_1621964030_23ecff72a7 radio;
  final AudioItem item;

  Shoutcastradio_1621964030_23ecff72a7MetadataListener(Shoutcastradio_1621964030_23ecff72a7 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    this.radio.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // only the -3 and -1 status codes keep their message
    if ((code == -3) || (code == -1)) {
      // Other codes leave any earlier message in place, so a later status never clears it.
      this.radio.lastBadHtml = url;
    }
  }
}
