/*
 * Sends the result of one StreamInfoTask download back to the owner. onMetadata passes it to
 * showTrackInfo with the captured item, and onError may overwrite lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

/**
 * Metadata callback for one audio item, tied to its owning screen.
 */
final class Radio83187MetadataListener
    implements StreamInfoTask.DownloadListener2
{
  Radio83187MetadataListener(Radio83187 radio, AudioItem audioitem)
  {
        owner = radio;
        item = audioitem;
  }

  @Override
  public final void onMetadata(StreamMetadata streammetadata)
  {
        owner.showTrackInfo(item, streammetadata);
  }

  @Override
  public final void onError(String s, int i)
  {
        // Only error codes -3 and -1 record the message; other codes are ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
  }

  final Radio83187 owner;
    /**
     * Fixed at construction, so a late callback uses the item the download was started for.
     */
    final AudioItem item;
}
