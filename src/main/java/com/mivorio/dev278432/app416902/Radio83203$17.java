package com.mivorio.dev278432.app416902;

final class Radio83203$17 implements Runnable {
	
	final Radio83203	outer;
	
	final AudioItem		item;
	
	Radio83203$17 (Radio83203 paramRadioActivity, AudioItem paramAudioItem) {
		outer = paramRadioActivity;
		item = paramAudioItem;
	}
	
	@Override
	public final void run () {
		// Fallback that shows only the item's own title and description.
		outer.removeDialog (3);
		Radio83203.hideTrackInfoLoading (outer);
		// State is saved before the fields below are assigned, so it holds their previous values.
		Radio83203.saveTrackInfoState (outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio83203.refreshTrackInfoView (outer);
		outer.showingTrackInfo = true;
		outer.showDialog (2);
	}
}
