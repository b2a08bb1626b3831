package com.mivorio.dev278432.app416902;

final class Radio240407ShowInfoRunnable implements Runnable {

    Radio240407ShowInfoRunnable(Radio240407 self, AudioItem audioitem) {
        super();
        PostExecuteHandler = self;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Opens the info dialog with only the item's title and description. Artist, album, year
        // and Shoutcast are all cleared.
        PostExecuteHandler.removeDialog(3);
        PostExecuteHandler.resetCheckedRefreshLive();
        PostExecuteHandler.setFavourite();
        PostExecuteHandler.trackInfoTitle = item.title;
        PostExecuteHandler.trackInfoArtist = "";
        PostExecuteHandler.trackInfoAlbum = "";
        PostExecuteHandler.trackInfoYear = "";
        PostExecuteHandler.trackInfoShoutcast = "";
        PostExecuteHandler.trackInfoDescription = item.description;
        PostExecuteHandler.showDeleteInfo();
        PostExecuteHandler.showingTrackInfo = true;
        PostExecuteHandler.showDialog(2);
    }

    final AudioItem item;

    final Radio240407 PostExecuteHandler;
}
