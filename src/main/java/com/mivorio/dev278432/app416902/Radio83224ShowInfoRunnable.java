/*
 * Posted to Radio83224 when no lookup data exists for an item. After removing dialog 3 it resets
 * the track-info state and prepares the dialog. It then fills the fields from the item, refreshes
 * the views and shows dialog 2 with showingTrackInfo already true.
 */
package com.mivorio.dev278432.app416902;

final class Radio83224ShowInfoRunnable implements Runnable  {
    
    final Radio83224 outer;
    final AudioItem item;
    
    Radio83224ShowInfoRunnable(Radio83224 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        // Shows only the item's own title and description, with every other field blank.
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
