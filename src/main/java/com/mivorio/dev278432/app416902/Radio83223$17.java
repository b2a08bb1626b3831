package com.mivorio.dev278432.app416902;

final class Radio83223$17 implements Runnable {
    final Radio83223 radio;
    final AudioItem val$item;

    Radio83223$17(Radio83223 radio, AudioItem audioItem) {
        this.radio = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no track info: only the item's title and description are kept and the
        // other fields are cleared.
        this.radio.removeDialog(3);
        Radio83223.access$5200(this.radio);
        // Here access$5400 runs before the fields are set, unlike the track-info callback.
        Radio83223.access$5400(this.radio);
        this.radio.trackInfoTitle = this.val$item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.val$item.description;
        Radio83223.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
