/*
 * Relays one stream-info task's results for a single AudioItem to the Radio87539 screen. Metadata
 * is shown through showTrackInfo, while error HTML is kept in lastBadHtml only for response codes
 * -1 or -3; other codes are ignored.
 */
package com.mivorio.dev278432.app416902;

final class AudioItemCallback implements StreamInfoTask.DownloadListener2 {
	final Radio87539 radio;
	final AudioItem item;

	AudioItemCallback(Radio87539 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		radio.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
