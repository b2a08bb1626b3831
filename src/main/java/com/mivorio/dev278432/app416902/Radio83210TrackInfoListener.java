/*
 * Receives the result of a track info lookup for one AudioItem and writes it into the outer
 * Radio83210's track info fields, then swaps dialog 3 for dialog 2. The item supplies the title
 * and description, and the TrackInfo, when present, supplies artist, album and year.
 */
package com.mivorio.dev278432.app416902;

final class Radio83210TrackInfoListener implements TrackInfoListener
{
  final Radio83210 outer;
  /**
   * The item the lookup was started for; its title and description are used whatever the lookup
   * returns.
   */
  final AudioItem item;

  Radio83210TrackInfoListener(Radio83210 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }
 
  @Override
  public final void onTrackInfo( TrackInfo trackInfo )
  {
    // Dialog 3 is dismissed before dialog 2 is shown.
    outer.removeDialog( 3 );
    outer.resetTrackInfoState(); 
    outer.trackInfoTitle = item.title;
    
    // Null info clears the fields to empty strings, so values from an earlier track are not shown.
    if( trackInfo != null )
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } 
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    
    // The shoutcast field is always cleared on this path. Title and description come from the
    // item.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();      
    outer.showingTrackInfo = true;
    // Here the dialog is prepared after the views are updated. The Runnable fallback prepares it
    // first.
    outer.prepareTrackInfoDialog();
    outer.showDialog( 2 );
  }
}
