/*
 * Passes stream metadata for an item to Radio83201.showTrackInfo. On an error it keeps the html in
 * lastBadHtml only for codes -3 and -1, and does nothing else for any other code.
 */
package com.mivorio.dev278432.app416902;

final class StreamInfoListener implements StreamInfoTask.DownloadListener2
{
  final Radio83201 radio;
  
  final AudioItem item;
  
  StreamInfoListener(Radio83201 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamMetadata metadata)
  {
    this.radio.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1)) {
      this.radio.lastBadHtml = html;
    }
  }
}
