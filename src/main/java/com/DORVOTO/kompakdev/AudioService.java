package com.DORVOTO.kompakdev;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service: plays a playlist's tracks with MediaPlayer, one at a time, and moves on at
 * a track's end by the playlist's repeat and shuffle modes. Clients bind to it for its state and
 * start it with the play, pause, stop, previous and next actions; it reports its state, track,
 * now-playing text, seeks and errors as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
   public enum AudioServiceState
   {
      Stopped, Preparing, Playing, Paused
   }

   private static final String PREFIX = "com.DORVOTO.kompakdev.";
   private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
   private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
   private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

   /**
    * The running service, which the playlist manager's callbacks reach; null while none runs.
    */
   private static volatile AudioService instance;

   /**
    * How many tracks the service moved to by itself since the client last reset the count.
    */
   public int trackChangeCount;
   private Playlist playlist;
   private AudioServiceState state = AudioServiceState.Stopped;
   /**
    * Set when the service moved on by itself; the client clears it.
    */
   private boolean autoAdvance;
   private int playerType;
   private MediaPlayer player;
   /**
    * The track the player holds, or last held.
    */
   private AudioItem currentItem;
   /**
    * A play request waiting for the playlist manager to load its playlist; null when none waits.
    */
   private String pendingPlaylistId;
   private int pendingTrackIndex;

   /**
    * Hands a playlist the manager loaded to the running service, which plays it if a play request
    * waits for it.
    */
   public static void onPlaylistLoaded(Playlist playlist)
   {
      handOver(playlist);
   }

   /**
    * Hands a playlist the manager expanded to the running service, as onPlaylistLoaded does.
    */
   public static void onPlaylistExpanded(Playlist playlist)
   {
      handOver(playlist);
   }

   /**
    * The manager calls from its worker thread; playlists are used on the main thread only.
    */
   private static void handOver(final Playlist playlist)
   {
      final AudioService service = instance;
      if ((service != null) && (playlist != null))
      {
         new Handler(Looper.getMainLooper()).post(new Runnable()
         {
            @Override
            public void run()
            {
               service.playPending(playlist);
            }
         });
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      instance = this;
   }

   @Override
   public void onDestroy()
   {
      releasePlayer();
      if (instance == this)
      {
         instance = null;
      }
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return new ServiceBinder<>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      String action = (intent != null) ? intent.getAction() : null;
      if (action != null)
      {
         playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
         if (action.equals(getPlayAction()))
         {
            play(intent);
         }
         else if (action.equals(getPauseAction()))
         {
            pause();
         }
         else if (action.equals(getStopAction()))
         {
            stop();
         }
         else if ((playlist != null) && (action.equals(getPreviousAction()) || action.equals(getNextAction())))
         {
            int index = action.equals(getNextAction()) ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
            if (index != -1)
            {
               startTrack(index);
            }
         }
      }
      return START_NOT_STICKY;
   }

   public String getPlayAction()
   {
      return PREFIX + "audio.action.PLAY";
   }

   public String getPauseAction()
   {
      return PREFIX + "audio.action.PAUSE";
   }

   public String getStopAction()
   {
      return PREFIX + "audio.action.STOP";
   }

   public String getPreviousAction()
   {
      return PREFIX + "audio.action.PREVIOUS";
   }

   public String getNextAction()
   {
      return PREFIX + "audio.action.NEXT";
   }

   /**
    * Plays TRACK_INDEX, or the playlist's current track when there is none. A request naming a
    * playlist the service does not hold first has the playlist manager load it.
    */
   private void play(Intent intent)
   {
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
      {
         pendingPlaylistId = playlistId;
         pendingTrackIndex = index;
         PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
         try
         {
            if (loadIntent != null)
            {
               loadIntent.send();
            }
         }
         catch (PendingIntent.CanceledException e)
         {
            pendingPlaylistId = null;
         }
         return;
      }
      playIndex(index);
   }

   private void playPending(Playlist loaded)
   {
      if ((pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.id) && (loaded.size() != 0))
      {
         pendingPlaylistId = null;
         setPlaylist(loaded);
         playIndex(pendingTrackIndex);
      }
   }

   /**
    * Resumes the track the player holds when paused on it, leaves it playing, else starts it.
    */
   private void playIndex(int index)
   {
      if ((playlist == null) || (playlist.size() == 0))
      {
         return;
      }
      if (!playlist.isValidIndex(index))
      {
         int current = playlist.getCurrentIndex();
         index = playlist.isValidIndex(current) ? current : playlist.next(Playlist.AdvanceMode.MANUAL);
      }

      if ((player != null) && AudioItem.areSame(currentItem, playlist.getItem(index)))
      {
         playlist.setCurrentIndex(index);
         if (state == AudioServiceState.Paused)
         {
            player.start();
            setState(AudioServiceState.Playing);
         }
         return;
      }
      startTrack(index);
   }

   /**
    * Loads a track into a new player and plays it once it is prepared.
    */
   private void startTrack(int index)
   {
      releasePlayer();
      playlist.setCurrentIndex(index);
      currentItem = playlist.getItem(index);
      setState(AudioServiceState.Preparing);
      broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
      broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));

      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      try
      {
         if (currentItem.isAsset())
         {
            String folder = playlist.folder;
            String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + currentItem.uri) : currentItem.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try
            {
               player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            finally
            {
               fd.close();
            }
         }
         else
         {
            // A file item by its path, a remote item or a stream by its URL.
            player.setDataSource(currentItem.uri);
         }
         player.prepareAsync();
      }
      catch (IOException | IllegalArgumentException e)
      {
         fail();
      }
   }

   @Override
   public void onPrepared(MediaPlayer mediaPlayer)
   {
      mediaPlayer.start();
      setState(AudioServiceState.Playing);
   }

   /**
    * Moves on by the playlist's modes; stops after the last track unless it repeats.
    */
   @Override
   public void onCompletion(MediaPlayer mediaPlayer)
   {
      int index = (playlist != null) ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
      if (index == -1)
      {
         stop();
         return;
      }
      trackChangeCount++;
      autoAdvance = true;
      startTrack(index);
   }

   @Override
   public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
   {
      fail();
      return true;
   }

   private void fail()
   {
      String text = getNowPlayingText();
      stop();
      broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, text)));
   }

   private void pause()
   {
      if (state == AudioServiceState.Playing)
      {
         player.pause();
         setState(AudioServiceState.Paused);
      }
   }

   private void stop()
   {
      releasePlayer();
      setState(AudioServiceState.Stopped);
      stopSelf();
   }

   private void releasePlayer()
   {
      if (player != null)
      {
         player.release();
         player = null;
      }
   }

   private void setState(AudioServiceState newState)
   {
      state = newState;
      if (playlist != null)
      {
         playlist.playerState = newState;
      }
      broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                   .putExtra(EXTRA_PLAYER_TYPE, playerType));
   }

   private void broadcast(Intent intent)
   {
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   public AudioServiceState getState()
   {
      return state;
   }

   public Playlist getPlaylist()
   {
      return playlist;
   }

   public void setPlaylist(Playlist playlist)
   {
      this.playlist = playlist;
   }

   public void setAutoAdvance(boolean autoAdvance)
   {
      this.autoAdvance = autoAdvance;
   }

   /**
    * Milliseconds into the loaded track, or -1 when no track is loaded.
    */
   public int getPosition()
   {
      return isTrackLoaded() ? player.getCurrentPosition() : -1;
   }

   public int getDuration()
   {
      return isTrackLoaded() ? player.getDuration() : -1;
   }

   public boolean isPlaying()
   {
      return state == AudioServiceState.Playing;
   }

   public boolean isPaused()
   {
      return state == AudioServiceState.Paused;
   }

   public boolean isStopped()
   {
      return state == AudioServiceState.Stopped;
   }

   /**
    * True while the player holds a remote track or a live stream.
    */
   public boolean isStreaming()
   {
      return (player != null) && (currentItem != null) && currentItem.isRemote();
   }

   /**
    * A prepared track is in the player: playing or paused.
    */
   public boolean isTrackLoaded()
   {
      return (state == AudioServiceState.Playing) || (state == AudioServiceState.Paused);
   }

   /**
    * The current track's title, or its URI when it has none.
    */
   public String getNowPlayingText()
   {
      if (currentItem == null)
      {
         return "";
      }
      return ((currentItem.title != null) && (currentItem.title.length() != 0)) ? currentItem.title : currentItem.uri;
   }

   public void seekTo(int position)
   {
      if (isTrackLoaded())
      {
         player.seekTo(position);
         broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
      }
   }

   public Playlist.PlaylistRepeatMode getRepeatMode()
   {
      return (playlist != null) ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
   }

   public void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode)
   {
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
   }

   public Playlist.PlaylistShuffleMode getShuffleMode()
   {
      return (playlist != null) ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
   }

   /**
    * The track the service plays or last played, which may differ from the playlist's current one.
    */
   public AudioItem getCurrentItem()
   {
      return currentItem;
   }
}
