package com.DORVOTO.kompakdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
   /**
    * J1: the first start expands the four track arrays and saves the playlist file; the list,
    * toolbar title and music controls show.
    */
   @Test
   public void firstStartListsTheTracksAndSavesThePlaylist()
   {
      AppHost host = new AppHost();
      Audio488685 activity = host.launch();

      assertEquals("Kompak Audio", activity.getSupportActionBar().getTitle());
      assertNotNull(activity.findViewById(R.id.seekbar));
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
      assertEquals("No track", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
      RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
      assertEquals(4, list.getAdapter().getItemCount());
      assertEquals("Morning Tone", ((TextView)list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
      assertTrue(new File(activity.getFilesDir(), "Audio488685_playlist.json").exists());
      assertEquals(PlaylistStatus.SAVED, Audio488685_PlaylistManager.getStatus(activity));
   }
}
