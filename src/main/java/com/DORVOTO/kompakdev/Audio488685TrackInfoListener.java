/*
 * Takes the result of a track info request for one AudioItem and shows it in the activity's track
 * info dialog. It closes the waiting dialog and ends the request. It then copies the title and
 * description from the item and the artist, album and year from the result, and refreshes and
 * shows the dialog.
 */
package com.DORVOTO.kompakdev;

final class Audio488685TrackInfoListener implements TrackInfoListener {

	final Audio488685 activity;
	final AudioItem currentItem;

	Audio488685TrackInfoListener(Audio488685 activity, AudioItem item)
	{
		this.activity = activity;
		this.currentItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dismisses the wait dialog and stops the pending request before filling in the fields
		// that the track info dialog shows.
		activity.removeDialog(Audio488685.GETTING_TRACK_INFO_DIALOG_ID);
		activity.stopTrackInfoRequest();
		activity.trackInfoTitle = currentItem.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result still shows the dialog, with blank artist, album and year.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = currentItem.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio488685.TRACK_INFO_DIALOG_ID);
	}

}
