/*
 * Returns the result of one StreamInfoTask download to Radio83178. Metadata goes to showTrackInfo
 * together with the AudioItem captured at construction, and the error callback can only overwrite
 * lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class Radio83178MetadataListener
  implements StreamInfoTask.DownloadListener2
{
  final Radio83178 radio;
  final AudioItem item;

  Radio83178MetadataListener(Radio83178 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    // The metadata is passed on without a null check, with the item fixed when the listener was
    // built.
    this.radio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastBadHtml = html;
  }
}
