/*
 * Relays one StreamInfoTask result for a single AudioItem: metadata goes to showTrackInfo, while
 * an error only records the HTML in lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

/**
 * Listener for one audio item's metadata download. It forwards results to the outer activity.
 */
final class Radio113807MetadataListener implements StreamInfoTask.DownloadListener2
{
	final Radio113807 radio;
	final AudioItem audioItem;
	
	Radio113807MetadataListener(Radio113807 radio, AudioItem item)
	{
		this.radio = radio;
		audioItem = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		// The item captured at construction is passed along, so the result stays tied to the row
		// that asked.
		this.radio.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. All other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.radio.lastBadHtml = html;
		}
	}
}
