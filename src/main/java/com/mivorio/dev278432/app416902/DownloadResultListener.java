/*
 * Forwards stream-info results to the radio screen: metadata goes to showTrackInfo for this item,
 * and the returned html is kept in lastBadHtml only for error codes -3 and -1, while other codes
 * are ignored.
 */
package com.mivorio.dev278432.app416902;

final class DownloadResultListener implements StreamInfoTask.DownloadListener2 {
	final Radio83232 radio;
	final AudioItem item;

	DownloadResultListener(Radio83232 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1) {
			radio.lastBadHtml = html;
		}
	}
}
