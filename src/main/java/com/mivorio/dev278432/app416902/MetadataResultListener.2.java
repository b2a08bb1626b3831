/*
 * Forwards a metadata lookup result for one audio item to the outer activity for display. On error
 * codes -3 or -1 it keeps the returned text in lastBadHtml, and ignores other codes.
 */
package com.mivorio.dev278432.app416902;

final class MetadataResultListener implements MediaCallbacks.ResultListener {
	final Shoutcastradio_1621964050_e4bc468791 outer;
	final AudioItem item;

	MetadataResultListener(final Shoutcastradio_1621964050_e4bc468791 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);   					
	}
	
	@Override
	public final void onError(final String result, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = result;
		}
	}
}
