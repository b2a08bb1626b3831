package com.mivorio.dev278432.app416902;

final class Radio240407TrackInfoListener implements TrackInfoListener {

    Radio240407TrackInfoListener(Radio240407 self, AudioItem audioitem) {
        super();
        PostExecuteHandler = self;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 and resets the live-refresh check before the info dialog opens.
        PostExecuteHandler.removeDialog(3);
        PostExecuteHandler.resetCheckedRefreshLive();
        PostExecuteHandler.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so that values from an earlier item do not
        // show.
        if (trackinfo != null) {
            PostExecuteHandler.trackInfoArtist = trackinfo.artist;
            PostExecuteHandler.trackInfoAlbum = trackinfo.album;
            PostExecuteHandler.trackInfoYear = trackinfo.year;
        } else {
            PostExecuteHandler.trackInfoArtist = "";
            PostExecuteHandler.trackInfoAlbum = "";
            PostExecuteHandler.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, and the description always comes from the item.
        PostExecuteHandler.trackInfoShoutcast = "";
        PostExecuteHandler.trackInfoDescription = item.description;
        PostExecuteHandler.showDeleteInfo();
        PostExecuteHandler.showingTrackInfo = true;
        PostExecuteHandler.setFavourite();
        PostExecuteHandler.showDialog(2);
    }

    final AudioItem item;

    final Radio240407 PostExecuteHandler;
}
