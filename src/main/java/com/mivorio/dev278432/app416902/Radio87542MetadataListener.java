/*
 * Holds a Radio87542 and one AudioItem for a stream info download: onMetadata hands the fixed item
 * and the result to showTrackInfo, and onError may keep the response in lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

/**
 * Forwards stream metadata for one audio item to the outer activity.
 */
final class Radio87542MetadataListener implements StreamInfoTask.DownloadListener2 {
	final Radio87542 outer;
	final AudioItem item;

	Radio87542MetadataListener(Radio87542 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.outer.showTrackInfo(this.item, metadata);
	}

	/**
	 * A kept response replaces any earlier lastBadHtml.
	 */
	@Override
	public final void onError(String response, int code) {
		// Only responses with codes -3 and -1 are kept on the outer object. All other codes are
		// ignored.
		if ((code == -3) || (code == -1))
			this.outer.lastBadHtml = response;
	}
}
