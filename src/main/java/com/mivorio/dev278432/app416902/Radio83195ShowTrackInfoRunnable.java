/*
 * Shows the track info dialog for an item using only its title and description, clearing artist,
 * album, year and shoutcast fields first.
 */
package com.mivorio.dev278432.app416902;

final class Radio83195ShowTrackInfoRunnable implements Runnable {

    final Radio83195 owner;
    final AudioItem item;

    Radio83195ShowTrackInfoRunnable(Radio83195 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        // Cleared so values left from an earlier track do not show for this item.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
