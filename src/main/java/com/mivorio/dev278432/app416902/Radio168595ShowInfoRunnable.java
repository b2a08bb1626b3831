/*
 * A Runnable that fills the activity's track info fields from one AudioItem alone and then opens
 * dialog 2. It removes dialog 3 and clears the old info first, and it sets showingTrackInfo just
 * before showDialog.
 */
package com.mivorio.dev278432.app416902;

/**
 * Shows dialog 2 for the item without any looked-up info. Only the title and description come from
 * the item.
 */
final class Radio168595ShowInfoRunnable implements Runnable
{
	final Radio168595 outer;
	final AudioItem item;

	Radio168595ShowInfoRunnable(Radio168595 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		// Unlike the info listener, this call runs before the fields are filled.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The views are refreshed from the values just assigned, after the dialog was prepared
		// with the cleared state.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
