package com.mivorio.dev278432.app416902;

import android.widget.Toast;

final class Radio83190$18 implements Runnable {

	Radio83190$18(Radio83190 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast
				.makeText(owner, R.string.unable_to_get_track_info, 1)
				.show();
	}

	private final Radio83190 owner;
}
