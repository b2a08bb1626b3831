package com.mivorio.dev278432.app416902;

final class Radio83203ShowInfoRunnable implements Runnable {
	
	final Radio83203	outer;
	
	final AudioItem		item;
	
	Radio83203ShowInfoRunnable (Radio83203 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	
	@Override
	public final void run () {
		// Fallback that shows only the item's own title and description.
		outer.removeDialog (3);
		outer.hideTrackInfoLoading();
		// Only resets the dialog's scroll, so it may run before the fields are assigned.
		outer.saveTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog (2);
	}
}
