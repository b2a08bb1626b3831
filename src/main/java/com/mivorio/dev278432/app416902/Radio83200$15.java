package com.mivorio.dev278432.app416902;

/**
* Listener for loading stream metadata
*/
final class StreamInfoListener implements StreamInfoTask.DownloadListener2 {
	final Radio83200 radio;
	final AudioItem item;

	StreamInfoListener(Radio83200 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	* Downloaded stream metadata ready to show
	*
	* @param metadata The stream metadata
	*/
	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		radio.showTrackInfo(this.item, metadata);
	}

	/**
	* Stream information could not be downloaded
	*
	* @param html The text reported with the error
	* @param errorCode The specific error
	*/
	@Override
	public final void onError(final String html, final int errorCode) {
		// keep the text only for error codes -3 and -1
		if (errorCode == -3 || errorCode == -1) {
			// For any other code lastBadHtml keeps its earlier value.
			radio.lastBadHtml = html;
		}
	}
}
