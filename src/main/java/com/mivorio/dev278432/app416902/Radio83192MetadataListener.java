/*
 * Routes StreamInfoTask results for one item to the radio: metadata goes to showTrackInfo, and the
 * HTML of an error with code -3 or -1 goes to lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class Radio83192MetadataListener implements StreamInfoTask.DownloadListener2 {
	Radio83192MetadataListener(Radio83192 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 keep the returned HTML on the activity; other codes are
		// ignored.
		if (code == -3 || code == -1){
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}
	final Radio83192 radio;
	final AudioItem item;
}
