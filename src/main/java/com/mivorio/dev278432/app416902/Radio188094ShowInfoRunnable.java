/*
 * Binds one Radio188094 and one AudioItem, and does nothing until run. run writes all six shared
 * trackInfo fields on the radio, sets showingTrackInfo, and only then calls showDialog(2), so the
 * dialog opens after its data is in place.
 */
package com.mivorio.dev278432.app416902;

/**
 * Shows the track info dialog from the item alone, with all looked-up fields blank. The pending
 * request is cancelled first.
 */
final class Radio188094ShowInfoRunnable    implements Runnable
{

    final Radio188094 outer;
    final AudioItem item;

    Radio188094ShowInfoRunnable(Radio188094 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfoDialog();
        // Here cancelTrackInfoRequest runs before any field is written.
        outer.cancelTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs only after all six trackInfo fields are assigned, so it works on this item's values
        // and none left from an earlier one.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
