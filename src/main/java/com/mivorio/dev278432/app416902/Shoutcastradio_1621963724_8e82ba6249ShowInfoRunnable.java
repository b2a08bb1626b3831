package com.mivorio.dev278432.app416902;

/**
 * Fallback that shows the track dialog with only the item's own title and description.
 */
final class Shoutcastradio_1621963724_8e82ba6249ShowInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1621963724_8e82ba6249 this$0;
  final AudioItem item;

  Shoutcastradio_1621963724_8e82ba6249ShowInfoRunnable(Shoutcastradio_1621963724_8e82ba6249 paramShoutcastradio_1621963724_8e82ba6249, AudioItem paramAudioItem)
  {
    this.this$0 = paramShoutcastradio_1621963724_8e82ba6249;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.stopTrackInfoLoading();
    // Unlike the listener path, prepareTrackInfoDialog runs here before the fields are filled and before
    // showingTrackInfo is set.
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
