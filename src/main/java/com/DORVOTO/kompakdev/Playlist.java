package com.DORVOTO.kompakdev;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one playlist with its current index and its shuffle and repeat modes. The
 * activity and AudioService may share one instance; both only touch it on the main thread.
 */
public class Playlist
{
   public enum PlaylistShuffleMode
   {
      SEQUENTIAL, SHUFFLE
   }

   public enum PlaylistRepeatMode
   {
      OFF, ONE_TRACK, ALL_TRACKS
   }

   public enum PlaylistSourceType
   {
      AUTOMATIC
   }

   /**
    * MANUAL is the user's next or previous; AUTOMATIC is the move at the end of a track, the only
    * one that repeats a single track.
    */
   public enum AdvanceMode
   {
      MANUAL, AUTOMATIC
   }

   private static final Charset UTF_8 = Charset.forName("UTF-8");

   public String id;
   public String name;
   public String genre;
   public String album;
   public String artist;
   public String copyright;
   /**
    * The assets folder that holds the playlist's asset tracks.
    */
   public String folder;
   public String ownerClassName;
   public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
   public PlaylistSourceType sourceType = PlaylistSourceType.AUTOMATIC;
   public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
   public PlaylistBuilder.ExpanderState expanderState = PlaylistBuilder.ExpanderState.PENDING;
   public ArrayList<AudioItem> items = new ArrayList<>();
   /**
    * Track indices in the order SHUFFLE plays them.
    */
   public ArrayList<Integer> shuffleOrder;
   public AudioService.AudioServiceState playerState = AudioService.AudioServiceState.Stopped;
   /**
    * -1 while no track is current.
    */
   private int currentIndex = -1;

   Playlist()
   {
   }

   /**
    * Rebuilds the playlist that the loader read from its file.
    */
   public Playlist(PlaylistLoader loader, Context context)
   {
      JSONObject json = loader.json;
      id = json.optString("id", null);
      name = json.optString("name", null);
      genre = json.optString("genre", null);
      album = json.optString("album", null);
      artist = json.optString("artist", null);
      copyright = json.optString("copyright", null);
      folder = json.optString("folder", null);
      ownerClassName = json.optString("ownerClassName", null);
      shuffleMode = PlaylistShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
      sourceType = PlaylistSourceType.valueOf(json.optString("sourceType", sourceType.name()));
      repeatMode = PlaylistRepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
      expanderState = PlaylistBuilder.ExpanderState.valueOf(json.optString("expanderState", expanderState.name()));
      JSONArray array = json.optJSONArray("items");
      for (int i = 0, length = (array != null) ? array.length() : 0; i < length; i++)
      {
         JSONObject item = array.optJSONObject(i);
         items.add(new AudioItem(item.optString("uri", null), item.optString("title", null), item.optString("description", null),
                                 AudioItem.Type.valueOf(item.optString("type")))
                   .withDetails(item.optString("artist", null), item.optString("album", null), item.optString("year", null)));
      }
      array = json.optJSONArray("shuffleOrder");
      if (array != null)
      {
         shuffleOrder = new ArrayList<>();
         for (int i = 0; i < array.length(); i++)
         {
            shuffleOrder.add(array.optInt(i));
         }
      }
      int index = json.optInt("currentIndex", -1);
      currentIndex = isValidIndex(index) ? index : -1;
   }

   JSONObject toJson() throws JSONException
   {
      JSONObject json = new JSONObject();
      json.put("id", id).put("name", name).put("genre", genre).put("album", album).put("artist", artist)
          .put("copyright", copyright).put("folder", folder).put("ownerClassName", ownerClassName)
          .put("shuffleMode", shuffleMode.name()).put("sourceType", sourceType.name())
          .put("repeatMode", repeatMode.name()).put("expanderState", expanderState.name())
          .put("currentIndex", currentIndex);
      JSONArray array = new JSONArray();
      for (AudioItem item : items)
      {
         array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                                   .put("type", item.type.name()).put("artist", item.artist).put("album", item.album)
                                   .put("year", item.year));
      }
      json.put("items", array);
      if (shuffleOrder != null)
      {
         json.put("shuffleOrder", new JSONArray(shuffleOrder));
      }
      return json;
   }

   public int size()
   {
      return (items != null) ? items.size() : 0;
   }

   /**
    * The same playlist, perhaps in another version: the ids match.
    */
   public boolean isSameAs(Playlist other)
   {
      return (other != null) && ((other == this) || ((id != null) && id.equals(other.id)));
   }

   /**
    * Draws a new play order for SHUFFLE.
    */
   public void shuffle()
   {
      ArrayList<Integer> order = new ArrayList<>();
      for (int i = 0, size = size(); i < size; i++)
      {
         order.add(i);
      }
      Collections.shuffle(order);
      shuffleOrder = order;
   }

   public boolean isValidIndex(int index)
   {
      return (index >= 0) && (index < size());
   }

   public AudioItem getItem(int index)
   {
      return isValidIndex(index) ? items.get(index) : null;
   }

   public int getCurrentIndex()
   {
      return currentIndex;
   }

   public void setCurrentIndex(int index)
   {
      currentIndex = isValidIndex(index) ? index : -1;
   }

   public AudioItem getCurrentItem()
   {
      return getItem(currentIndex);
   }

   public boolean isCurrentIndex(int index)
   {
      return (index != -1) && (index == currentIndex);
   }

   public String getTrackUri(int index)
   {
      AudioItem item = getItem(index);
      return (item != null) ? item.uri : null;
   }

   /**
    * Moves to the track after the current one in play order and returns its index, or -1 at the
    * end of the list unless ALL_TRACKS wraps to the first. At the end of a track (AUTOMATIC),
    * ONE_TRACK stays on the current track.
    */
   public int next(AdvanceMode mode)
   {
      int size = size();
      if (size == 0)
      {
         return -1;
      }

      if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == PlaylistRepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
      {
         return currentIndex;
      }

      int position = orderPosition(currentIndex) + 1;
      if (position >= size)
      {
         if (repeatMode != PlaylistRepeatMode.ALL_TRACKS)
         {
            return -1;
         }
         position = 0;
      }

      currentIndex = trackAt(position);
      return currentIndex;
   }

   /**
    * Moves to the track before the current one in play order and returns its index. Before the
    * first track ALL_TRACKS wraps to the last; otherwise the first track stays current.
    */
   public int previous()
   {
      int size = size();
      if (size == 0)
      {
         return -1;
      }

      int position = orderPosition(currentIndex) - 1;
      if (position < 0)
      {
         position = (repeatMode == PlaylistRepeatMode.ALL_TRACKS) ? (size - 1) : 0;
      }

      currentIndex = trackAt(position);
      return currentIndex;
   }

   private boolean isShuffled()
   {
      if (shuffleMode != PlaylistShuffleMode.SHUFFLE)
      {
         return false;
      }
      if ((shuffleOrder == null) || (shuffleOrder.size() != size()))
      {
         shuffle();
      }
      return true;
   }

   /**
    * Where a track stands in play order; -1 for no track.
    */
   private int orderPosition(int index)
   {
      if (!isValidIndex(index))
      {
         return -1;
      }
      return isShuffled() ? shuffleOrder.indexOf(index) : index;
   }

   private int trackAt(int position)
   {
      return isShuffled() ? shuffleOrder.get(position) : position;
   }

   /**
    * Playlists are shared between the activity and the player service without locks, so they are
    * only to be compared or changed on the main thread.
    */
   public static void checkState()
   {
      if (Looper.myLooper() != Looper.getMainLooper())
      {
         throw new IllegalStateException("Playlists are used on the main thread only");
      }
   }

   /**
    * An activity's playlist can be expanded (and refreshed) when its track types, in the array
    * named after the activity class, include a remote track or a stream, whose content can
    * change.
    */
   public static boolean isExpandable(Context context)
   {
      Resources resources = context.getResources();
      int typesId = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array", context.getPackageName());
      if (typesId != 0)
      {
         for (String type : resources.getStringArray(typesId))
         {
            if (new AudioItem(null, null, null, AudioItem.Type.fromName(type)).isRemote())
            {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Builds a playlist. The id of a playlist is the assets folder it was built for, so the
    * playlist manager, which gets only the id and name, expands it into the same folder.
    */
   public static class PlaylistBuilder
   {
      public enum ExpanderState
      {
         PENDING, RUNNING, EXPANDED, CANCELLED
      }

      public String path;
      public String genre;
      public String album;
      public String artist;
      public String copyright;
      public String ownerClassName;
      public PlaylistSourceType sourceType = PlaylistSourceType.AUTOMATIC;
      public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
      public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
      /**
       * What the built playlist records about its expansion.
       */
      public ExpanderState expanderState = ExpanderState.PENDING;
      /**
       * Where this builder's own expansion stands; set from another thread by cancel().
       */
      public volatile ExpanderState state = ExpanderState.PENDING;

      private String id;
      private String name;
      private final ArrayList<AudioItem> items = new ArrayList<>();

      /**
       * A playlist for an activity, named by its title.
       */
      public PlaylistBuilder(Context context)
      {
         if (context instanceof Activity)
         {
            CharSequence title = ((Activity)context).getTitle();
            name = (title != null) ? title.toString() : null;
         }
      }

      public PlaylistBuilder(String id, String name)
      {
         this.id = id;
         this.name = name;
         this.path = id;
      }

      public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
      {
         items.clear();
         for (int i = 0; i < files.length; i++)
         {
            items.add(track(i, files, titles, descriptions, types));
         }
      }

      /**
       * Builds the items from the track arrays, stopping early once cancelled.
       */
      public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types)
      {
         state = ExpanderState.RUNNING;
         items.clear();
         for (int i = 0; i < files.length; i++)
         {
            if (isCancelled())
            {
               return this;
            }
            items.add(track(i, files, titles, descriptions, types));
         }
         expanderState = ExpanderState.EXPANDED;
         if (!isCancelled())
         {
            state = ExpanderState.EXPANDED;
         }
         return this;
      }

      private static AudioItem track(int i, String[] files, String[] titles, String[] descriptions, String[] types)
      {
         return new AudioItem(files[i], (i < titles.length) ? titles[i] : "", (i < descriptions.length) ? descriptions[i] : "",
                              (i < types.length) ? AudioItem.Type.fromName(types[i]) : AudioItem.Type.ASSET);
      }

      public void cancel()
      {
         state = ExpanderState.CANCELLED;
      }

      public boolean isCancelled()
      {
         return state == ExpanderState.CANCELLED;
      }

      public Playlist build()
      {
         Playlist playlist = new Playlist();
         playlist.id = (id != null) ? id : path;
         playlist.name = name;
         playlist.folder = path;
         playlist.genre = genre;
         playlist.album = album;
         playlist.artist = artist;
         playlist.copyright = copyright;
         playlist.ownerClassName = ownerClassName;
         playlist.sourceType = sourceType;
         playlist.shuffleMode = shuffleMode;
         playlist.repeatMode = repeatMode;
         playlist.expanderState = expanderState;
         playlist.items = new ArrayList<>(items);
         if (shuffleMode == PlaylistShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
         return playlist;
      }
   }

   /**
    * Reads a saved playlist file (JSON) or writes the playlist it was given.
    */
   public static class PlaylistLoader
   {
      public enum LoadState
      {
         PENDING, RUNNING, COMPLETED, FAILED, CANCELLED
      }

      public volatile LoadState state = LoadState.PENDING;
      /**
       * When the loaded file was saved, in milliseconds since the epoch.
       */
      public long timestamp;

      private final Playlist playlist;
      private JSONObject json;

      public PlaylistLoader()
      {
         this(null);
      }

      public PlaylistLoader(Playlist playlist)
      {
         this.playlist = playlist;
      }

      public boolean isCancelled()
      {
         return state == LoadState.CANCELLED;
      }

      /**
       * Throws FileNotFoundException when the app has no file of that name.
       */
      public void load(Context context, String filename) throws IOException
      {
         if (isCancelled())
         {
            return;
         }
         state = LoadState.RUNNING;
         try (InputStream in = context.openFileInput(filename))
         {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; !isCancelled() && ((count = in.read(buffer)) != -1); )
            {
               bytes.write(buffer, 0, count);
            }
            if (isCancelled())
            {
               return;
            }
            json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
            timestamp = json.getLong("timestamp");
            state = LoadState.COMPLETED;
         }
         catch (JSONException e)
         {
            state = LoadState.FAILED;
            throw new IOException("Not a playlist file: " + filename, e);
         }
         catch (IOException e)
         {
            state = LoadState.FAILED;
            throw e;
         }
      }

      public void write(DataOutputStream out) throws IOException
      {
         try
         {
            out.write(playlist.toJson().put("timestamp", System.currentTimeMillis()).toString().getBytes(UTF_8));
         }
         catch (JSONException e)
         {
            throw new IOException(e);
         }
      }
   }
}
