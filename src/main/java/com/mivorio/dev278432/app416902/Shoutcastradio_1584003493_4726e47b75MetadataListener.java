/*
 * Each instance ties one activity to one AudioItem, so the stream-info task's callbacks always
 * report against the item the listener was created for, not some other item.
 */
package com.mivorio.dev278432.app416902;

/**
 * Stream info callback for one item. Metadata goes to the activity, and status codes -3 and -1
 * store their message as the stream error.
 */
final class Shoutcastradio_1584003493_4726e47b75MetadataListener
  implements StreamInfoTask.DownloadListener2
{
  final Shoutcastradio_1584003493_4726e47b75 activity;
  final AudioItem item;

  Shoutcastradio_1584003493_4726e47b75MetadataListener(Shoutcastradio_1584003493_4726e47b75 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    activity.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Any other code is ignored, so streamErrorMessage keeps whatever it held before this
    // callback.
    if ((code == -3) || (code == -1))
      activity.streamErrorMessage = message;
  }
}
