/*
 * Passes fetched stream metadata for one AudioItem to the activity; on error codes -3 or -1 it
 * keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev278432.app416902;

final class StreamInfoListener implements StreamMetadataFetcher.DownloadListener2 {

		private final Radio83202 outer;

		private final AudioItem item;

		StreamInfoListener(Radio83202 pOuter, AudioItem pItem) {
			outer = pOuter;
			item = pItem;
		}

		@Override
		public final void onMetadata(StreamMetadata m) {
			outer.setTrackDetails(item, m);
		}

		@Override
		public final void onError(String html, int ex) {
			if ((ex == -3) || (ex == -1)) {
				outer.lastBadHtml = html;
			}
		}
		
	}
