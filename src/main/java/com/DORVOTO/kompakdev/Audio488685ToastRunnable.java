package com.DORVOTO.kompakdev;

import android.widget.Toast;

final class Audio488685ToastRunnable implements Runnable {

	final Audio488685 parent_audio;

	Audio488685ToastRunnable(Audio488685 parent_audio)
	{
		super();
		this.parent_audio = parent_audio;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 before telling the user the track info could not be fetched.
		parent_audio.removeDialog(3);
		Toast.makeText(parent_audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
