/*
 * Receives track info for an item, copies it into the owner's track fields and shows dialog 2,
 * with the stream's title and description taken from the item.
 */
package com.mivorio.dev278432.app416902;

final class ShowTrackInfoListener implements TrackInfoListener {

    final Radio83195 owner;
    final AudioItem item;

    ShowTrackInfoListener(Radio83195 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();
        owner.trackTitle = item.title;
        // A null trackInfo still opens the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
