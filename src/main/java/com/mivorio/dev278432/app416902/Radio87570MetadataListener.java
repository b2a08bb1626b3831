/*
 * Callbacks for a stream info download about one AudioItem: onMetadata passes the item and result
 * to Radio87570's fetchTrackInfo, and onError may keep the text in lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class Radio87570MetadataListener
	implements StreamInfoTask.DownloadListener2
{
	final Radio87570 radio;
	final AudioItem item;

	Radio87570MetadataListener(Radio87570 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata trackinfo2)
	{
		radio.fetchTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only failure codes -3 and -1 keep the text in lastBadHtml. Other failures are ignored.
		if (i == -3 || i == -1)
		{
			// A kept text replaces any earlier one.
			radio.lastBadHtml = s;
		}
	}
}
