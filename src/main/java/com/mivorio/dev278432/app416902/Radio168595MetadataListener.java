/*
 * A listener bound to one Radio168595 and one AudioItem. Metadata goes to showTrackInfo along with
 * that item, while an error can only record its html in the activity's lastBadHtml field.
 */
package com.mivorio.dev278432.app416902;

/**
 * Passes metadata for the captured item back to outer.
 */
final class Radio168595MetadataListener implements StreamInfoTask.DownloadListener2
{
	final Radio168595 outer;
	final AudioItem item;

	Radio168595MetadataListener(Radio168595 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
    public final void onMetadata(StreamMetadata m)
	{
		outer.showTrackInfo(item, m);
	}

	@Override
	public final void onError(String html, int reason)
	{
		// Only reasons -3 and -1 keep the html. Other reasons are ignored.
		if ((reason == -3) ||
			(reason == -1))
		{
			outer.lastBadHtml = html;
		}
	}
}
