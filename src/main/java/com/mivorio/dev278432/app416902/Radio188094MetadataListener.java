/*
 * Carries the result of one StreamInfoTask download back to Radio188094. Metadata is passed to
 * showTrackInfo together with the item captured at construction, while onError can only overwrite
 * lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class Radio188094MetadataListener implements StreamInfoTask.DownloadListener2 {

	final Radio188094 outer;
	/**
	 * Fixed at construction, so a callback that arrives late still refers to the item the download
	 * was started for.
	 */
	final AudioItem item;

	Radio188094MetadataListener(Radio188094 radio, AudioItem audioitem) {
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {
		outer.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the text in lastBadHtml; any other code is ignored.
		if (i == -3 || i == -1) {
			outer.lastBadHtml = s;
		}
	}
}
