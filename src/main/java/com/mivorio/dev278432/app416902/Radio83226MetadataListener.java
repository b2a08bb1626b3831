/*
 * Receives StreamInfoTask callbacks for Radio83226. Metadata is passed unchanged, with the bound
 * item, to radio.showTrackInfo. Errors only ever write radio.lastBadHtml and never touch a dialog.
 */
package com.mivorio.dev278432.app416902;

/**
 * Bound to one AudioItem, so loaded metadata is shown for that item even if another item is
 * current by then.
 */
final class Radio83226MetadataListener implements StreamInfoTask.DownloadListener2 {
	private final Radio83226 radio;
	private final AudioItem item;
	Radio83226MetadataListener(Radio83226 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onMetadata(StreamMetadata result) {
		this.radio.showTrackInfo(this.item, result); 
	}

	// Keeps the reported text for error codes -3 and -1.
	@Override
	public final void onError(String html, int errorId) {
		// Any other code returns with no effect.
		if (errorId == -3 || 
				errorId == -1) {
			this.radio.lastBadHtml = html;
		}
	}

}
