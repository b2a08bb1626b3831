/*
 * onMetadata hands the result to Radio83185.showTrackInfo together with the captured track.
 * onError may write outer.lastBadHtml, and no other state is touched.
 */
package com.mivorio.dev278432.app416902;

/**
 * Ties the download callbacks to the track that was current when the listener was made.
 */
final class Radio83185MetadataListener implements StreamInfoTask.DownloadListener2 {
	final Radio83185 outer;
	/**
	 * Fixed at construction, so a callback that arrives late still refers to the track that was
	 * requested.
	 */
	final AudioItem track;

	Radio83185MetadataListener (
			Radio83185 radio,
			AudioItem audioItem) {
		this.outer = radio;
		this.track = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		outer.showTrackInfo(track, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the HTML. Other codes leave the earlier value in place.
		if (code == -3 || code == -1) outer.lastBadHtml = html;
	}
}
