/*
 * StreamInfoTask listener for one item of Radio83228. Metadata goes with the bound item to
 * outer.showTrackInfo. Response codes -3 and -1 replace outer.lastBadHtml with the returned HTML,
 * and any other code has no effect.
 */
package com.mivorio.dev278432.app416902;

final class Radio83228MetadataListener implements StreamInfoTask.DownloadListener2 {
	final Radio83228	outer;
	
	final AudioItem item;
	
	Radio83228MetadataListener(final Radio83228 radio, final AudioItem item) {
		super();
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		this.outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String html, final int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			this.outer.lastBadHtml = html;
		}
	}
}
