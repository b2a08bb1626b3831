/*
 * Applies a TrackInfo lookup result for one AudioItem to Radio83186's shared trackInfo fields and
 * then opens dialog 2. Loading is stopped before any field changes. After the fields are set,
 * updateTrackInfoViews, showingTrackInfo and prepareTrackInfoDialog run in that order before
 * showDialog(2).
 */
package com.mivorio.dev278432.app416902;

// Referenced classes of package com.mivorio.dev278432.app416902:
//            Radio83186, TrackInfoListener, TrackInfo, AudioItem

final class Radio83186TrackInfoListener
    implements TrackInfoListener
{

    final Radio83186 radio;
    final AudioItem item;

    /**
     * Fills the track info dialog from a lookup result. Title and description always come from the
     * item. A null result blanks artist, album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        radio.removeDialog(3);
        radio.stopTrackInfoLoading();
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            // Fields of a non-null result are copied unchanged, so a null inside the result stays
            // null rather than becoming "".
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Empty on both branches, since no lookup value ever fills it here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Views are updated from the fields set above before the dialog is prepared and shown.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // In this path prepareTrackInfoDialog runs only after showingTrackInfo is set, while
        // Radio83186ShowInfoRunnable calls it before any field is written.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    Radio83186TrackInfoListener(Radio83186 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
