/*
 * Delivers download results for the item fixed at construction to outer. Metadata goes to
 * showTrackInfo, and the body of a failure with code -3 or -1 is kept in lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class Radio83203MetadataListener implements StreamInfoTask.DownloadListener2 {
	
	final Radio83203	outer;
	
	final AudioItem		item;
	
	Radio83203MetadataListener (Radio83203 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata (StreamMetadata metadata) {
		outer.showTrackInfo (item, metadata);
	}
	
	@Override
	public final void onError (String bodyOnError, int responseCodeOnError)
	{
		// Only codes -3 and -1 record the response body; other errors are ignored.
		if ((responseCodeOnError == -3) || (responseCodeOnError == -1)) {
			outer.lastBadHtml = bodyOnError;
		}
	}
}
