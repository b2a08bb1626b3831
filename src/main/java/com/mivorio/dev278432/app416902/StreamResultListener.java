/*
 * Receives stream-info results for currentItem: metadata goes to radio.showTrackInfo, and on error
 * codes -3 or -1 the returned html is kept in radio.lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev278432.app416902;

final class StreamResultListener implements StreamInfoTask.DownloadListener2
{
	final Radio168895 radio;
	final AudioItem currentItem;
	
	StreamResultListener(Radio168895 radio, AudioItem currentItem)
	{
		this.radio = radio;
		this.currentItem = currentItem;
	}
	
	@Override public final void onMetadata(StreamMetadata result)
	{
		radio.showTrackInfo(currentItem, result);
	}

	@Override public final void onError(String html, int code)
	{
		if (code == -3 || code == -1)
			radio.lastBadHtml = html;
	}
}
