package com.DORVOTO.kompakdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback through the real activity and AudioService (the two 3 s asset tracks, indices 0 and
 * 1), and the advance rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
   private AppHost host;
   private Audio488685 activity;
   private AudioService service;

   private void launch()
   {
      host = new AppHost();
      activity = host.launch();
      service = host.service(AudioService.class);
   }

   private void tap(int id)
   {
      activity.findViewById(id).performClick();
      host.settle();
   }

   private void tapRow(int row)
   {
      ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
      host.settle();
   }

   private String text(int id)
   {
      return ((TextView)activity.findViewById(id)).getText().toString();
   }

   private void assertPlaying(int index, String title)
   {
      assertTrue(service.isPlaying());
      assertEquals(index, service.getPlaylist().getCurrentIndex());
      assertEquals(title, text(R.id.track_title));
      assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
      assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
   }

   private void assertStopped()
   {
      assertTrue(service.isStopped());
      assertEquals("", text(R.id.track_title));
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
   }

   /**
    * Positions in milliseconds; the host's clock also moves a little while the screen settles.
    */
   private static void assertNear(int expected, int actual)
   {
      assertTrue(expected + " ~ " + actual, Math.abs(actual - expected) < 200);
   }

   private void contextItem(int group, int track)
   {
      activity.onContextItemSelected(AppHost.rowMenuItem(group, track));
      host.settle();
   }

   private String pref(String key)
   {
      return activity.getSharedPreferences("com.DORVOTO.kompakdev.AudioActivity", 0).getString(key, null);
   }

   /**
    * A tapped row plays; the title, buttons, seek bar, times and current row follow; at the
    * track's end the service moves on to the next track.
    */
   @Test
   public void tappingATrackPlaysItAndMovesOnAtItsEnd()
   {
      launch();
      tapRow(0);
      assertPlaying(0, "Morning Tone");
      SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
      assertEquals(3000, seekBar.getMax());
      assertEquals("0:03", text(R.id.time_total));

      host.advance(2000);
      assertNear(2000, seekBar.getProgress());
      assertEquals("0:02", text(R.id.time_current));

      host.advance(1500);
      assertPlaying(1, "Evening Tone");
      assertEquals(1, service.trackChangeCount);
      RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
      assertEquals(activity.getResources().getColor(R.color.current_track_background), ((ColorDrawable)list.getChildAt(1).getBackground()).getColor());
      assertEquals(Color.TRANSPARENT, ((ColorDrawable)list.getChildAt(0).getBackground()).getColor());
   }

   /**
    * Pause (time blinks), play resumes where it paused, a seek bar drag seeks, next and prev
    * move, the options menu's stop stops, and a track that cannot be played shows an error.
    */
   @Test
   public void transportControlsActOnTheServiceAndTheScreenFollows()
   {
      launch();
      tapRow(0);
      host.advance(1000);
      tap(R.id.pause);
      assertTrue(service.isPaused());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
      int pausedAt = service.getPosition();
      assertNear(1000, pausedAt);
      host.advance(500);
      assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
      assertEquals(pausedAt, service.getPosition());

      tap(R.id.play);
      assertPlaying(0, "Morning Tone");
      assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
      host.advance(500);
      assertNear(pausedAt + 500, service.getPosition());

      SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
      host.settle();
      assertNear(2500, service.getPosition());
      assertEquals("0:02", text(R.id.time_current));

      tap(R.id.next);
      assertPlaying(1, "Evening Tone");
      tap(R.id.prev);
      assertPlaying(0, "Morning Tone");

      activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
      host.settle();
      assertStopped();

      service.getPlaylist().items.add(new AudioItem("/no/such/track.wav", "Lost Tone", "", AudioItem.Type.FILE));
      activity.onItemClick(4);
      host.settle();
      assertTrue(service.isStopped());
      assertEquals("Unable to play Lost Tone", text(R.id.track_title));
   }

   /**
    * The shuffle button stores the mode and toasts, and the service follows the shuffle order
    * at a track's end.
    */
   @Test
   public void shuffleIsStoredAndTheServicePlaysInShuffleOrder()
   {
      launch();
      tap(R.id.indicator_shuffle);
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
      assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());

      service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(1, 0, 3, 2));
      tapRow(1);
      host.advance(3500);
      assertPlaying(0, "Morning Tone");

      tap(R.id.indicator_shuffle);
      assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
      assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
      tap(R.id.next);
      assertPlaying(1, "Evening Tone");
   }

   /**
    * The repeat button cycles and stores the mode; the service repeats one track, wraps the
    * list and, with repeat off (set from the submenu), stops after the last track.
    */
   @Test
   public void repeatModesRepeatOneTrackWrapTheListOrStopAtItsEnd()
   {
      launch();
      // Only the two asset tracks, so the list ends without a server.
      service.getPlaylist().items.subList(2, 4).clear();
      ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
      host.settle();

      tap(R.id.indicator_repeat);
      assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
      assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
      ImageView repeatIcon = (ImageView)activity.findViewById(R.id.indicator_repeat);
      assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeatIcon.getDrawable()).getCreatedFromResId());
      tapRow(1);
      host.advance(3500);
      assertPlaying(1, "Evening Tone");
      assertNear(500, service.getPosition());

      tap(R.id.indicator_repeat);
      assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
      host.advance(3000);
      assertPlaying(0, "Morning Tone");

      activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
      assertEquals("OFF", pref("REPEAT_MODE"));
      host.advance(3000);
      assertPlaying(1, "Evening Tone");
      host.advance(3000);
      assertStopped();
   }

   /**
    * The per-track menu plays a track, pauses and restarts only the current one, and stops it.
    */
   @Test
   public void perTrackMenuPlaysPausesRestartsAndStops()
   {
      launch();
      contextItem(14, 1);
      assertPlaying(1, "Evening Tone");
      host.advance(2000);

      contextItem(16, 0);
      assertTrue(service.isPlaying());
      contextItem(16, 1);
      assertTrue(service.isPaused());
      contextItem(18, 1);
      assertNear(0, service.getPosition());
      contextItem(17, 1);
      assertStopped();
   }

   /**
    * Download-and-play's PLAY names a playlist the service does not hold: the service has it
    * loaded, then plays the track.
    */
   @Test
   public void playOfAnotherPlaylistLoadsItThenPlays()
   {
      launch();
      String id = service.getPlaylist().id;
      service.setPlaylist(null);
      Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
      play.putExtra("com.DORVOTO.kompakdev.extra.TRACK_INDEX", 1);
      play.putExtra("com.DORVOTO.kompakdev.extra.PLAYLIST_ID", id);
      Intent load = Audio488685_PlaylistManager.createLoadIntent(host.app, "Audio488685_playlist.json");
      play.putExtra("com.DORVOTO.kompakdev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
      host.app.startService(play);
      host.settle();

      assertEquals(4, service.getPlaylist().size());
      assertPlaying(1, "Evening Tone");
   }

   /**
    * Playlist.next and previous: the user's moves and the ones at a track's end, by repeat mode,
    * in list and shuffle order.
    */
   @Test
   public void advanceRulesFollowTheRepeatAndShuffleModes()
   {
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
      assertEquals(-1, builder.build().next(Playlist.AdvanceMode.MANUAL));
      assertEquals(-1, builder.build().previous());

      String[] files = {"a", "b", "c"};
      builder.setTracks(files, files, files, new String[] {"asset", "asset", "asset"});
      Playlist playlist = builder.build();
      Playlist.AdvanceMode manual = Playlist.AdvanceMode.MANUAL;
      Playlist.AdvanceMode automatic = Playlist.AdvanceMode.AUTOMATIC;

      // OFF: from no track to the first; the end of the list stops; before the first stays.
      assertEquals(0, playlist.next(automatic));
      assertEquals(0, playlist.previous());
      playlist.setCurrentIndex(2);
      assertEquals(-1, playlist.next(automatic));
      assertEquals(2, playlist.getCurrentIndex());

      // ONE_TRACK repeats at a track's end only.
      playlist.repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
      playlist.setCurrentIndex(1);
      assertEquals(1, playlist.next(automatic));
      assertEquals(2, playlist.next(manual));
      assertEquals(-1, playlist.next(manual));

      // ALL_TRACKS wraps both ways.
      playlist.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
      assertEquals(0, playlist.next(automatic));
      assertEquals(2, playlist.previous());

      // SHUFFLE follows shuffleOrder; an order that does not fit the list is drawn again.
      playlist.repeatMode = Playlist.PlaylistRepeatMode.OFF;
      playlist.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
      playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
      playlist.setCurrentIndex(-1);
      assertEquals(2, playlist.next(manual));
      assertEquals(0, playlist.next(automatic));
      assertEquals(1, playlist.next(automatic));
      assertEquals(-1, playlist.next(automatic));
      assertEquals(0, playlist.previous());
      playlist.shuffleOrder = new ArrayList<>(Arrays.asList(0));
      playlist.next(manual);
      assertEquals(3, playlist.shuffleOrder.size());
   }
}
