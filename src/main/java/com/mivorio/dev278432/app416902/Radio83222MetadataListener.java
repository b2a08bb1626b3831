/*
 * Connects a StreamInfoTask fetch to Radio83222 for one AudioItem. Metadata goes straight to
 * owner.showTrackInfo with that item, and an error can only ever write owner.lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

/**
 * On success, track info for item is shown; errors are passed on to owner only for two codes.
 */
final class Radio83222MetadataListener implements StreamInfoTask.DownloadListener2 {

	final Radio83222 owner;
	/**
	 * Fixed at construction, so a late result is still paired with the item that was asked about.
	 */
	final AudioItem item;
	
	Radio83222MetadataListener(Radio83222 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int error) {
		// Keep the page for these two error codes.
		if (error == -3 || 
				error == -1) {
			// For any other error code, the page is dropped.
			owner.lastBadHtml = html;
		}
	}

}
