package com.DORVOTO.kompakdev;

import android.widget.Toast;

final class Audio488685ToastRunnable implements Runnable {

	final Audio488685 activity;

	Audio488685ToastRunnable(Audio488685 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Dismisses the wait dialog before telling the user the track info could not be fetched.
		activity.removeDialog(Audio488685.GETTING_TRACK_INFO_DIALOG_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
