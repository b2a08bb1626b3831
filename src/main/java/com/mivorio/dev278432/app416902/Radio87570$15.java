package com.mivorio.dev278432.app416902;

final class Radio87570$15
	implements MediaCallbacks.ResultListener
{
	final Radio87570 this$0;
	final AudioItem item;

	Radio87570$15(Radio87570 radio87570, AudioItem audioitem)
	{
		this$0 = radio87570;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		Radio87570.access$3100(this$0, item, trackinfo2);
	}

	@Override
	public final void onFailure(String s, int i)
	{
		// Only failure codes -3 and -1 keep the text in lastBadHtml. Other failures are ignored.
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}
}
