/*
 * Passes stream metadata for one AudioItem to Radio83205.showTrackInfo, and on error keeps the
 * returned HTML.
 */
package com.mivorio.dev278432.app416902;

final class StreamMetadataListener
			implements StreamInfoTask.DownloadListener2
		{

		    final Radio83205 radio;
			final AudioItem item;
			
			StreamMetadataListener(Radio83205 radio2, AudioItem item2) {
				radio = radio2;
				item = item2;
			}
			@Override
			public final void onMetadata(final StreamMetadata metadata) {
				radio.showTrackInfo(item, metadata);
			}
			@Override
			public final void onError(final String html, final int errorCode) {
				// Only codes -3 and -1 store the HTML; other codes leave lastBadHtml at its
				// previous value.
				switch (errorCode) {
					case -3:
					case -1:
						radio.lastBadHtml = html;
						break;
					default:
						break;
				}
			}
		}
