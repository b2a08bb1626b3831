/*
 * Callback that, once track info for one audio item arrives, fills the activity's track-info
 * fields, using empty strings when info is null, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev278432.app416902;

final class TrackInfoLoadedListener implements OnTrackInfoListener {
    final Radio83204 own;
    final AudioItem for_item;
    
    TrackInfoLoadedListener(Radio83204 activity, AudioItem item){
        own=activity; for_item=item;
    }
    
    
@Override
public final void onTrackInfo(TrackInfo info)
    {
        own.removeDialog(3);
        own.resetTrackInfoView();
        own.trackInfoTitle=for_item.title;
        if (info!=null)
        {
        	own.trackInfoArtist=info.artist;
        	own.trackInfoAlbum=info.album;
        	own.trackInfoYear=info.year;
        } else {
        	own.trackInfoArtist="";
        	own.trackInfoAlbum="";
        	own.trackInfoYear="";
        }
        // The shoutcast field is always cleared, whether or not info was returned.
        own.trackInfoShoutcast="";
        own.trackInfoDescription=for_item.description;
        own.updateTrackInfoView();
        own.showingTrackInfo=true;
        own.updatePlayButton();
        own.showDialog(2);
    }

}
