package com.mivorio.dev278432.app416902;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio83195 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio83195 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the item's own title and description with every stream field blank, and takes no track
     * info.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio83195.resetTrackInfoState(owner);
        Radio83195.prepareTrackInfoDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Radio83195.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
