package com.mivorio.dev278432.app416902;

final class Radio87570MetadataListener
	implements StreamInfoTask.DownloadListener2
{
	final Radio87570 this$0;
	final AudioItem item;

	Radio87570MetadataListener(Radio87570 radio87570, AudioItem audioitem)
	{
		this$0 = radio87570;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata trackinfo2)
	{
		this$0.fetchTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only failure codes -3 and -1 keep the text in lastBadHtml. Other failures are ignored.
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}
}
