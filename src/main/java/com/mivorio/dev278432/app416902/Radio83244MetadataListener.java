/*
 * Forwards metadata for one audio item to owner.showTrackInfo together with that item. On error
 * codes -3 or -1 it keeps the returned HTML in owner.lastBadHtml, and it ignores other error
 * codes.
 */
package com.mivorio.dev278432.app416902;

final class Radio83244MetadataListener implements StreamInfoTask.DownloadListener2 {
  private final AudioItem item;
  final Radio83244 owner;

  Radio83244MetadataListener(Radio83244 radio, AudioItem audioItem) {
    owner = radio;
    item = audioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String html, int code) {
    if ((code == -3) || (code == -1)) {
      owner.lastBadHtml = html;
    }
  }

}
