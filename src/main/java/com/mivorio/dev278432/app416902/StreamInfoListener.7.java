/*
 * Download callback: received metadata goes to radio.showTrackInfo together with the audio item.
 * For error codes -3 and -1 the returned HTML is kept in radio.lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class StreamInfoListener implements StreamInfoDownloader.DownloadListener2 {
	final private Radio83237 radio;
	final private AudioItem ai;

	StreamInfoListener(Radio83237 radio, AudioItem ai) {
		this.radio = radio;
		this.ai = ai;
	}

	@Override
	public final void onError(String html, int msg) {
		if (msg == -3 || msg == -1) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onMetadataReceived(StreamMetadata m) {
		radio.showTrackInfo(ai, m);
	}

}
