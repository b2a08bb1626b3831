/*
 * Passes one stream download's outcome for an AudioItem to Radio83193. Metadata goes to
 * showTrackInfo; error codes -3 and -1 store the raw response in lastBadHtml, and other errors are
 * ignored.
 */
package com.mivorio.dev278432.app416902;

final class MetadataListener implements StreamInfoTask.DownloadListener2 {

	final AudioItem item;
	final Radio83193 radio;
	
	MetadataListener(final Radio83193 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int err) {
		// Keep the raw response for these two error codes
		if (err == -3
				|| err == -1) {
			radio.lastBadHtml = html;
		}
	}
}
