package com.mivorio.dev278432.app416902;

final class Radio83180TrackInfoListener implements com.mivorio.dev278432.app416902.TrackInfoListener {
	final /* synthetic */ Radio83180 this$0;
	final /* synthetic */ AudioItem val$item;

	Radio83180TrackInfoListener(Radio83180 activity, AudioItem item) {
		super();
		this.this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and loading is stopped before any field is set.
		this.this$0.removeDialog(3);

		this.this$0.stopTrackInfoLoading();

		this.this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";

		this.this$0.trackInfoDescription = val$item.description;

		this.this$0.updateTrackInfoViews();

		this.this$0.trackInfoShowing = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
