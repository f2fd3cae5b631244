package com.DORVOTO.kompakdev;

/**
 * Shows the track info dialog with only the item's title and description, leaving the other fields
 * blank.
 */
final class Audio488685TrackInfoRunnable implements Runnable {

	final Audio488685 parent_audio;
	final AudioItem item;

	Audio488685TrackInfoRunnable(Audio488685 parent_audio, AudioItem i)
	{
		super();
		this.parent_audio = parent_audio;
		this.item = i;
	}

	@Override
	public final void run()
	{
		parent_audio.removeDialog(3);
		parent_audio.stopTrackInfoRequest();
		// Unlike the listener, this prepares the dialog before the fields are set.
		parent_audio.prepareTrackInfoDialog();
		parent_audio.trackInfoTitle = item.title;
		parent_audio.trackInfoArtist = "";
		parent_audio.trackInfoAlbum = "";
		parent_audio.trackInfoYear = "";
		parent_audio.trackInfoShoutcast = "";
		parent_audio.trackInfoDescription = item.description;
		parent_audio.updateTrackInfo();
		parent_audio.showingTrackInfo = true;
		parent_audio.showDialog(2);
	}

}
