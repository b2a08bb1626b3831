/*
 * Relays a StreamInfoTask result for one AudioItem: metadata goes to radio.showTrackInfo. On
 * error, the HTML is kept in radio.lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class StreamInfoListener implements StreamInfoTask.DownloadListener2 {
	
	final Radio188068 radio;
	final AudioItem item;

	StreamInfoListener(Radio188068 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata record) {
		radio.showTrackInfo(this.item, record);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only status codes -3 and -1 store the HTML; any other error code is ignored.
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
