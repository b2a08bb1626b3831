package com.mivorio.dev278432.app416902;

final class Radio83180MetadataListener implements StreamInfoTask.DownloadListener2 {
	final /* synthetic */ Radio83180 this$0;
	final /* synthetic */ AudioItem val$item;

	Radio83180MetadataListener(Radio83180 activity, AudioItem item) {
		super();
		this.this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata trackInfo) {
		this.this$0.showTrackInfo(val$item, trackInfo);
	}

	@Override
	public final void onError(String errorMsg, int errorCode) {
		// Only error codes -3 and -1 keep errorMsg in lastBadHtml. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
			this.this$0.lastBadHtml = errorMsg;
	}
}
