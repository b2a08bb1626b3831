package com.mivorio.dev278432.app416902;

final class Radio113807ShowInfoRunnable implements Runnable
{
	final Radio113807 this$0;
	final AudioItem audioItem;

	Radio113807ShowInfoRunnable(Radio113807 radio, AudioItem item)
	{
		this.this$0 = radio;
		audioItem = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.stopTrackInfoLoading();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = audioItem.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
