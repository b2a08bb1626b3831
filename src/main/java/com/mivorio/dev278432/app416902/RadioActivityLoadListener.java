package com.mivorio.dev278432.app416902;

/**
 * Receives the stream information retrieved for an audio item and hands it to the owning activity.
 */
final class RadioActivityLoadListener implements StreamInfoTask.DownloadListener2 {

	/** The owner. */
	final Radio83197 owner;

	/** The audio item. */
	final AudioItem item;

	/**
	 * Instantiates a new radio activity load listener.
	 * 
	 * @param owner the owner
	 * @param item the item
	 */
	RadioActivityLoadListener(Radio83197 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * @param streamMetadata
	 * @see com.mivorio.dev278432.app416902.StreamInfoTask.DownloadListener2#onMetadata(com.mivorio.dev278432.app416902.StreamMetadata)
	 */
	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		// The item given at construction is passed along, so the owner knows which audio item the
		// metadata belongs to.
		owner.showTrackInfo(item, streamMetadata);
	}

	/**
	 * @param html
	 * @param responseCode
	 * @see com.mivorio.dev278432.app416902.StreamInfoTask.DownloadListener2#onResponse(java.lang.String, int)
	 */
	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 store the response body on the owner as lastBadHtml. Any
		// other code leaves the stored value unchanged.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = html;
		}
	}

}
