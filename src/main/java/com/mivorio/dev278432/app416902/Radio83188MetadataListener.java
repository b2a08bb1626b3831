/*
 * Adapts the callbacks of a stream-metadata download to the radio object. A successful result goes
 * to showTrackInfo together with the item fixed at construction. A failed download with status -3
 * or -1 stores its HTML in the radio's lastBadHtml field.
 */
package com.mivorio.dev278432.app416902;

/**
 * Keeps the radio and item given at construction, so the callback works on the item it was created
 * for.
 */
final class Radio83188MetadataListener implements StreamInfoTask.DownloadListener2 {
	final Radio83188 radio;
	final AudioItem item;

	Radio83188MetadataListener(Radio83188 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.item = audioItem;
	}

	/**
	 * Called when the stream metadata download succeeded.
	 */
	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		this.radio.showTrackInfo(this.item, streamMetadata);
	}

	/**
	 * Remembers the HTML of a failed download for the statuses -3 and -1.
	 */
	@Override
	public final void onError(String html, int status) {
		if (status == -3 || status == -1) {
			// Other statuses leave lastBadHtml unchanged, so it keeps the HTML from the last -3 or
			// -1 error.
			this.radio.lastBadHtml = html;
		}
	}
}
