/*
 * Passes download results for the item fixed at construction to outer. Metadata goes to
 * showTrackInfo, and the HTML of a failure is kept in lastBadHtml when badLength is -3 or -1, for
 * example not when it is 0.
 */
package com.mivorio.dev278432.app416902;

final class Radio83210MetadataListener implements StreamInfoTask.DownloadListener2
{
  final Radio83210 outer;
  final AudioItem item;

  Radio83210MetadataListener(Radio83210 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }

  @Override
  public final void onMetadata( StreamMetadata metadata )
  {
    outer.showTrackInfo( item, metadata );
  }
  
  @Override
  public final void onError( String badHtml, int badLength ) 
  {
    // Only lengths of -3 or -1 store the HTML. Any other value leaves lastBadHtml unchanged.
    if( badLength == -3
        || badLength == -1 ) 
    {
      outer.lastBadHtml = badHtml;
    }
  }
}
