/*
 * Relays stream callbacks for one audio item to the radio screen: metadata is passed on for
 * display, and error HTML is kept only for response codes -3 and -1.
 */
package com.mivorio.dev278432.app416902;

final class AudioItemListener implements StreamInfoTask.DownloadListener2 {
	final Radio83225 radio;
	final AudioItem audioItem;
	
	AudioItemListener(Radio83225 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		radio.showTrackInfo(audioItem, metadata);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
