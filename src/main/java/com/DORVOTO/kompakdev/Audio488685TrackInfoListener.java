package com.DORVOTO.kompakdev;

final class Audio488685TrackInfoListener implements TrackInfoListener {

	final Audio488685 parent_audio;
	final AudioItem currentItem;

	Audio488685TrackInfoListener(Audio488685 parent_audio, AudioItem i)
	{
		super();
		this.parent_audio = parent_audio;
		this.currentItem = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dismisses dialog 3 and stops the pending request before filling in the fields that
		// dialog 2 shows.
		parent_audio.removeDialog(3);
		parent_audio.stopTrackInfoRequest();
		parent_audio.trackInfoTitle = currentItem.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (trackinfo != null)
		{
			parent_audio.trackInfoArtist = trackinfo.artist;
			parent_audio.trackInfoAlbum = trackinfo.album;
			parent_audio.trackInfoYear = trackinfo.year;
		}
		else
		{
			parent_audio.trackInfoArtist = "";
			parent_audio.trackInfoAlbum = "";
			parent_audio.trackInfoYear = "";
		}
		// Shoutcast is always cleared; title and description come from the item, not from the
		// result.
		parent_audio.trackInfoShoutcast = "";
		parent_audio.trackInfoDescription = currentItem.description;
		parent_audio.updateTrackInfo();
		parent_audio.showingTrackInfo = true;
		parent_audio.prepareTrackInfoDialog();
		parent_audio.showDialog(2);
	}

}
