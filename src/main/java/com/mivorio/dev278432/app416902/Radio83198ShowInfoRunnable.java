/*
 * Runnable that opens dialog 2 for one item without a lookup result. It removes dialog 3 and stops
 * loading, then fills the owner's shared fields with the item's title and description and blanks
 * the rest. Last it refreshes the views and shows the dialog.
 */
package com.mivorio.dev278432.app416902;

// Shows the track info dialog with only the item's own title and description
final class Radio83198ShowInfoRunnable
implements Runnable
{
    final Radio83198 owner;
    final AudioItem item;

    Radio83198ShowInfoRunnable(Radio83198 radio, AudioItem audioItem)
    {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same fields as Radio83198TrackInfoListener with no track info, but prepareTrackInfoDialog
        // is called before the fields are filled rather than after.
        this.owner.removeDialog(3);
        this.owner.stopTrackInfoLoading();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // Set after updateTrackInfoViews and just before showDialog(2), the same order the
        // listener uses.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
