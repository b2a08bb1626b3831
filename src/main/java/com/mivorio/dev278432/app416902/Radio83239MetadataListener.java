/*
 * Listener for one item's stream-info download: the metadata and the stored item go to
 * Radio83239.showTrackInfo, and error text is kept in lastBadHtml only for the codes checked in
 * onError.
 */
package com.mivorio.dev278432.app416902;

final class Radio83239MetadataListener
	implements StreamInfoTask.DownloadListener2
{

	final Radio83239 radio;
	final AudioItem item;
	
	Radio83239MetadataListener(Radio83239 radio, AudioItem audioitem)
	{
		super();
		this.radio = radio;
		this.item = audioitem;
	}
   
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		radio.showTrackInfo(item, metadata);
	}

   @Override
   public final void onError(String s, int i)
   {
       // Only codes -3 and -1 keep the message in lastBadHtml; other errors are ignored.
       if (i == -3 || i == -1)
       {
		   radio.lastBadHtml = s;
       }
   }
}
