/*
 * Download callback bound to one Radio83218 and one AudioItem. Metadata goes to showTrackInfo with
 * that item; an error can only set lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class Radio83218MetadataListener
  implements StreamInfoTask.DownloadListener2
{

  Radio83218MetadataListener(Radio83218 radio, AudioItem audioitem)
  {
    this.radio = radio;
    item = audioitem;
  }

  @Override
  public final void onMetadata(StreamMetadata streammetadata)
  {
    radio.showTrackInfo(item, streammetadata);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only result codes -3 and -1 keep the returned text as the activity's lastBadHtml.
    if(i == -3 || i == -1)
      radio.lastBadHtml = s;
  }

  final Radio83218 radio;
  final AudioItem item;
}
