/*
 * Fills the owner's m-prefixed trackInfo fields from the item and an optional lookup result, then
 * opens dialog 2. Dialog 3 is removed and loading stopped first. Views are refreshed and
 * mTrackInfoShowing is set before prepareTrackInfoDialog, and the dialog is shown last.
 */
package com.mivorio.dev278432.app416902;

final class Radio83208TrackInfoListener
    implements TrackInfoListener
{
	final Radio83208 owner;
    final AudioItem item;
    
    Radio83208TrackInfoListener(Radio83208 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 opens with the new fields.
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();
        owner.mTrackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings, so values from the
        // previous track are not shown.
        if(trackinfo != null)
        {
        	owner.mTrackInfoArtist=trackinfo.artist;
        	owner.mTrackInfoAlbum=trackinfo.album;
            owner.mTrackInfoYear = trackinfo.year;
        } else
        {
        	owner.mTrackInfoArtist="";
        	owner.mTrackInfoAlbum="";
            owner.mTrackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.mTrackInfoShoutcast = "";
        owner.mTrackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.mTrackInfoShowing=true;
        // Runs after every field and the flag are set, unlike the runnable, which calls it before.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
