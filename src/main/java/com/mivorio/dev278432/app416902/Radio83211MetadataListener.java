/*
 * Download callback bound at construction to one Radio83211 and one AudioItem. Success forwards
 * the metadata with that item to radio.showTrackInfo. Failure can only record the downloaded text
 * in radio.lastBadHtml and shows nothing itself.
 */
package com.mivorio.dev278432.app416902;

/**
* Listener that receives the stream metadata fetched for an
* audio item and passes it on to the player activity.
*/
final class Radio83211MetadataListener
		implements StreamInfoTask.DownloadListener2 {


	final Radio83211 radio;
	final AudioItem item;	
	/**
	 * Default constructor
	 */
	Radio83211MetadataListener(Radio83211 radio, AudioItem audioItem) {

		this.radio = radio;
		item = audioItem;
	}
	
	/**
	 * Called with the stream metadata fetched for the item.
	 * 
	 * @param metadata	Metadata fetched in the background
	 */
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		// The item from construction is passed, not one read from the radio, so the result stays
		// tied to the request that created this listener.
		this.radio.showTrackInfo(item, metadata);
	}
	
	/**
	 * Called when the download did not give metadata.
	 * 
	 * @param html		Text that was downloaded in the
	 * 					background.
	 * @param bytesRead	Result code of the download; for
	 * 					-3 and -1 the text is kept.
	 */
	@Override
	public final void onError(String html, int bytesRead) {

		// Only result codes -3 and -1 keep the downloaded text in lastBadHtml. Any other code
		// leaves the previous value unchanged.
		if ((bytesRead == -3) || (bytesRead == -1)) {
			radio.lastBadHtml = html;
		}
	}
}
