/*
 * Forwards a loaded track for one item to the activity's showTrackInfo. On error it keeps the
 * message in lastBadHtml only for codes -1 and -3 and ignores any other code.
 */
package com.DORVOTO.kompakdev;

final class Audio488685TrackListener implements TrackCallback.TrackListener {

	final Audio488685 activity;
	final AudioItem item;

	Audio488685TrackListener(Audio488685 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(AudioTrack audioTrack)
	{
		activity.showTrackInfo(item, audioTrack);
	}

	@Override
	public final void onError(String message, int code)
	{
		switch (code)
		{
		case -3:
		case -1:
			break;
		default:
			return;
		}
		activity.lastBadHtml = message;
	}

}
