/*
 * Forwards a downloaded StreamMetadata to owner.showTrackInfo, paired with the item fixed at
 * construction. On error, the HTML is stored in lastBadHtml only for codes -1 and -3.
 */
package com.mivorio.dev278432.app416902;

final class Radio83190MetadataListener
		implements StreamInfoTask.DownloadListener2 {
	Radio83190MetadataListener(Radio83190 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only failure codes -1 and -3 keep the returned HTML; other failures are ignored.
		if (errorCode == -1 || errorCode == -3) {
			owner.lastBadHtml = html;
		}
	}

	private final Radio83190 owner;
	private final AudioItem item;
}
