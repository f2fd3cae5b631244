package com.DORVOTO.kompakdev;

final class Audio488685TrackListener implements TrackCallback.TrackListener {

	final Audio488685 parent_audio;
	final AudioItem item;

	Audio488685TrackListener(Audio488685 parent_audio, AudioItem item)
	{
		super();
		this.parent_audio = parent_audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(AudioTrack audiotrack)
	{
		parent_audio.showTrackInfo(item, audiotrack);
	}

	/**
	 * Only error codes -3 and -1 record the message in lastBadHtml; every other code is ignored.
	 */
	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		case -3:
		case -1:
			break;
		default:
			return;
		}
		parent_audio.lastBadHtml = s;
	}

}
