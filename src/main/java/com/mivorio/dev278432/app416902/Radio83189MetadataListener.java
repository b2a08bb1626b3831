/*
 * The item is fixed at construction, so metadata always reaches showTrackInfo paired with the item
 * the request was made for. For example, an error with status -1 followed by one with status -2
 * leaves the -1 text in lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

/**
 * Passes downloaded stream metadata on to the activity and remembers the text of failed
 * downloads.
 */
final class Radio83189MetadataListener implements StreamInfoTask.DownloadListener2 {
	final Radio83189 owner;
	final AudioItem item;

	Radio83189MetadataListener(Radio83189 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		owner.showTrackInfo(this.item, streamMetadata);
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 record the text. Other statuses leave the last recorded text in
		// place.
		if (status == -3 || status == -1) {
			owner.lastBadHtml = html;
		}
	}
}
