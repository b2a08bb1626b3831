/*
 * Download callback bound to one Radio83221 owner and one AudioItem; metadata is passed with that
 * item to owner.showTrackInfo.
 */
package com.mivorio.dev278432.app416902;

final class Radio83221MetadataListener implements StreamInfoTask.DownloadListener2 {
  final Radio83221 owner;
  final AudioItem item;

  Radio83221MetadataListener(Radio83221 radio, AudioItem audioItem) {
    this.item = audioItem;
    this.owner = radio;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    // The item bound at construction is passed, so the result is tied to the request that created
    // this listener.
    this.owner.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 store the returned html on the owner; any other code is ignored.
    if(code == -3 || code == -1) {
      this.owner.lastBadHtml = html;
    }

  }
}
