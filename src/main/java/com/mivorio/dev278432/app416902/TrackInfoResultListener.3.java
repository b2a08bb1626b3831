/*
 * Passes stream metadata to the radio screen for display; on error codes -3 or -1 it keeps the
 * returned HTML in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoResultListener implements StreamInfoTask.DownloadListener2 {

	final Radio83206 radio;
	final AudioItem item;
	
	TrackInfoResultListener(Radio83206 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata shoutcast) {
		radio.showTrackInfo(item, shoutcast);
	}

	@Override
	public final void onError(String html, int result) {
		if (result == -3 || result == -1) {
			radio.lastBadHtml = html;
		}
	}

}
