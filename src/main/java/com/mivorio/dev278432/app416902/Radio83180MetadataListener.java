/*
 * Connects one StreamInfoTask download to Radio83180. onMetadata forwards the StreamMetadata, here
 * named trackInfo, with the captured item to showTrackInfo, and onError may only update
 * lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class Radio83180MetadataListener implements StreamInfoTask.DownloadListener2 {
	final /* synthetic */ Radio83180 radio;
	/**
	 * Fixed at construction, so a late callback uses the item the download was started for.
	 */
	final /* synthetic */ AudioItem item;

	Radio83180MetadataListener(Radio83180 activity, AudioItem item) {
		super();
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata trackInfo) {
		this.radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String errorMsg, int errorCode) {
		// Only error codes -3 and -1 keep errorMsg in lastBadHtml. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
			this.radio.lastBadHtml = errorMsg;
	}
}
