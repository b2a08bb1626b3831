package com.mivorio.dev278432.app416902;

final class Radio240407$15 implements MediaCallbacks.ResultListener {

    Radio240407$15(Radio240407 self, AudioItem audioitem) {
        super();
        PostExecuteHandler = self;
        item = audioitem;
    }

    @Override
    public final void onFailure(String s, int j) {
        // Only codes -3 and -1 keep the failing text; all other codes are ignored.
        if (j == -3 || j == -1)
            PostExecuteHandler.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        // Passes along the item captured when the request was made.
        PostExecuteHandler.handleTrackInfoResult(item, trackinfo2);
    }

    final AudioItem item;
    final Radio240407 PostExecuteHandler;
}
