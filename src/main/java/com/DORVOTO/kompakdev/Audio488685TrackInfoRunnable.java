/*
 * Shows the track info dialog for an item using only the item's own title and description, with
 * the other fields blanked. It closes the waiting dialog and stops the request first, and prepares
 * the dialog before the fields are filled.
 */
package com.DORVOTO.kompakdev;

final class Audio488685TrackInfoRunnable implements Runnable {

	final Audio488685 activity;
	final AudioItem item;

	Audio488685TrackInfoRunnable(Audio488685 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio488685.GETTING_TRACK_INFO_DIALOG_ID);
		activity.stopTrackInfoRequest();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio488685.TRACK_INFO_DIALOG_ID);
	}

}
