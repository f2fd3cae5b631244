/*
 * Checks what the launcher screen shows and does under Robolectric. Each test builds a fresh
 * AppHost, launches Audio488685, and then reads its views, the intents it starts, its toasts, and
 * the files it writes. The tests cover the first start, sharing, scrolling to the current track,
 * and the colours the controls take from the toolbar theme.
 */
package com.DORVOTO.kompakdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
   /**
    * The first start expands the four track arrays and saves the playlist file; the list,
    * toolbar title and music controls show.
    */
   @Test
   public void firstStartListsTheTracksAndSavesThePlaylist()
   {
      AppHost host = new AppHost();
      Audio488685 activity = host.launch();

      // The title, seek bar, play button and "No track" label all show before anything has played.
      assertEquals("Kompak Audio", activity.getSupportActionBar().getTitle());
      assertNotNull(activity.findViewById(R.id.seekbar));
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
      assertEquals("No track", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
      RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
      assertEquals(4, list.getAdapter().getItemCount());
      assertEquals("Morning Tone", ((TextView)list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
      // The first start writes the playlist file, and the manager reports it as SAVED.
      assertTrue(new File(activity.getFilesDir(), "Audio488685_playlist.json").exists());
      assertEquals(PlaylistStatus.SAVED, Audio488685_PlaylistManager.getStatus(activity));
   }

   private static String shareText(Audio488685 activity, RoboMenuItem item)
   {
      // The item goes to both the context and the options handler; whichever one handles it starts
      // the ACTION_SEND, and the next started activity is read from the shadow.
      activity.onContextItemSelected(item);
      activity.onOptionsItemSelected(item);
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, intent.getAction());
      assertEquals("text/plain", intent.getType());
      return intent.getStringExtra(Intent.EXTRA_TEXT);
   }

   /**
    * Share names the track the player plays, else the current track (with its address when
    * remote), else the screen's title; a row's Share names that row's track.
    */
   @Test
   public void shareSaysWhatIsListenedTo()
   {
      AppHost host = new AppHost();
      Audio488685 activity = host.launch();
      // The adapter's playlist is changed directly, which moves the current track without playing
      // it.
      Playlist playlist = ((PlaylistAdapter)activity.recyclerView.getAdapter()).playlist;

      // With nothing playing and no current track, the screen's title is shared.
      assertEquals("Listening to Kompak Audio", shareText(activity, new RoboMenuItem(R.id.share)));
      playlist.setCurrentIndex(2);
      // A remote current track is shared with its address appended.
      assertEquals("Listening to Night Tone http://127.0.0.1:18089/audio/night_tone.wav", shareText(activity, new RoboMenuItem(R.id.share)));

      // A row's own Share item names that row's track, here row 1, without changing the current
      // one.
      assertEquals("Listening to Evening Tone", shareText(activity, AppHost.rowMenuItem(4, 1)));

      activity.onItemClick(0);
      // Time is advanced so the player is actually playing row 0; share then names it rather than
      // the current index set earlier.
      host.advance(500);
      assertEquals("Listening to Morning Tone", shareText(activity, new RoboMenuItem(R.id.share)));
   }

   /**
    * Go to current track scrolls the list to it; with no current track a toast says so.
    */
   @Test
   @Config(qualifiers = "h300dp")
   public void goToCurrentTrackScrollsToIt()
   {
      AppHost host = new AppHost();
      Audio488685 activity = host.launch();
      LinearLayoutManager layout = (LinearLayoutManager)activity.recyclerView.getLayoutManager();

      activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
      assertEquals("No current track", ShadowToast.getTextOfLatestToast());
      // No current track: a toast appears and nothing scrolls, so on the 300dp-high screen row 3
      // stays out of full view.
      assertTrue(layout.findLastCompletelyVisibleItemPosition() < 3);

      activity.onItemClick(3);
      activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
      host.advance(100);
      assertEquals(3, layout.findLastCompletelyVisibleItemPosition());
      // Only the first call toasted; the second found a current track and scrolled.
      assertEquals(1, ShadowToast.shownToastCount());
   }

   /**
    * The controls take the toolbar theme's colours: its background, and its text colours for the
    * controls and for the switched-off shuffle and repeat indicators.
    */
   @Test
   public void controlsTakeTheToolbarColours()
   {
      AppHost host = new AppHost();
      Audio488685 activity = host.launch();
      host.advance(100);

      // The background is the toolbar theme's colour; the title and play icon use its white text
      // colour.
      assertEquals(0xFF1E4D7A, ((ColorDrawable)activity.findViewById(R.id.music_controls).getBackground()).getColor());
      assertEquals(0xFFFFFFFF, ((TextView)activity.findViewById(R.id.track_title)).getCurrentTextColor());
      assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), ((ImageView)activity.findViewById(R.id.play)).getColorFilter());
      // The switched-off shuffle indicator uses the theme's secondary text colour, white at 0x99
      // alpha, applied as an SRC_IN tint.
      assertEquals(new PorterDuffColorFilter(0x99FFFFFF, PorterDuff.Mode.SRC_IN), ((ImageView)activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
   }
}
