/*
 * Connects a StreamInfoTask to a Radio83199 activity, forwarding metadata with the item fixed at
 * construction and leaving failures to the HTML rule in onError.
 */
package com.mivorio.dev278432.app416902;

/**
 * Receives stream info once it has been downloaded and passes it to the activity.
 */
final class Shoutcast2TrackInfoListener implements StreamInfoTask.DownloadListener2
{
	Shoutcast2TrackInfoListener(Radio83199 context, AudioItem item)
	{
		this.radio = context;
		this.item = item;
		
	}
	
	@Override public final void onMetadata(StreamMetadata metadata)
	{
		// The metadata is passed on together with the item this listener was created for.
		radio.showTrackInfo(item, metadata);
	}

	/**
	 * Keeps the HTML returned with result codes -3 and -1 on the activity.
	 */
	@Override public final void onError(String html, int codeWhenEmpty)
	{
		// Only codes -3 and -1 keep the HTML; for any other code lastBadHtml keeps its previous
		// value.
		if (codeWhenEmpty == -3 || codeWhenEmpty == -1)
		{
			radio.lastBadHtml = html;
		}
	}

	/**
	 * Both references are final and set once, so one listener serves exactly one lookup.
	 */
	final Radio83199 radio;
	final AudioItem item;
}
