package com.mivorio.dev278432.app416902;

final class StreamInfoListener implements StreamInfoTask.DownloadListener2 {
	
	final Radio188068 radio;
	final AudioItem item;

	StreamInfoListener(Radio188068 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata record) {
		Radio188068.showStreamMetadata(radio, this.item, record);
	}

	@Override
	public final void onDownloadStatus(String html, int statusCode) {
		// Only status codes -3 and -1 keep the returned HTML. All other codes are ignored.
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
