/*
 * Runnable that shows the track-info dialog for one audio item using only its title and
 * description, with artist, album, year and shoutcast fields left empty.
 */
package com.mivorio.dev278432.app416902;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio83204 own;
    final AudioItem for_item;
    
    ShowTrackInfoRunnable(Radio83204 activity, AudioItem item){
        own=activity; for_item=item;
    }
    
    @Override
    public final void run()
    {
        own.removeDialog(3);
        own.resetTrackInfoView();
        // The play button is updated here before the fields are set, whereas the listener updates
        // it afterwards.
        own.updatePlayButton();
        own.trackInfoTitle=for_item.title;
        own.trackInfoArtist="";
        own.trackInfoAlbum="";
        own.trackInfoYear="";
        own.trackInfoShoutcast="";
        own.trackInfoDescription=for_item.description;
        own.updateTrackInfoView();
        own.showingTrackInfo=true;
        own.showDialog(2);
    }

}
