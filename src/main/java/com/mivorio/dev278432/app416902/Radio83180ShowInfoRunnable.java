package com.mivorio.dev278432.app416902;

final class Radio83180ShowInfoRunnable implements Runnable {
	final /* synthetic */ Radio83180 this$0;
	final /* synthetic */ AudioItem val$item;

	Radio83180ShowInfoRunnable(Radio83180 activity, AudioItem item) {
		super();
		this.this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);

		this.this$0.stopTrackInfoLoading();

		this.this$0.prepareTrackInfoDialog();

		this.this$0.trackInfoTitle = val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;

		this.this$0.updateTrackInfoViews();

		this.this$0.trackInfoShowing = true;
		this.this$0.showDialog(2);
	}
}
