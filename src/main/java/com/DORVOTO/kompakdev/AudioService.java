package com.DORVOTO.kompakdev;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. (Skeleton: the playback issue completes it.)
 */
public class AudioService extends Service
{
   public enum AudioServiceState
   {
      Stopped, Preparing, Playing, Paused
   }

   public int trackChangeCount;
   private Playlist playlist;
   private AudioServiceState state = AudioServiceState.Stopped;

   public static void onPlaylistLoaded(Playlist playlist)
   {
   }

   public static void onPlaylistExpanded(Playlist playlist)
   {
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return new ServiceBinder<>(this);
   }

   public String getPlayAction() { return "com.DORVOTO.kompakdev.audio.action.PLAY"; }
   public String getPauseAction() { return "com.DORVOTO.kompakdev.audio.action.PAUSE"; }
   public String getStopAction() { return "com.DORVOTO.kompakdev.audio.action.STOP"; }
   public String getPreviousAction() { return "com.DORVOTO.kompakdev.audio.action.PREVIOUS"; }
   public String getNextAction() { return "com.DORVOTO.kompakdev.audio.action.NEXT"; }
   public AudioServiceState getState() { return state; }
   public Playlist getPlaylist() { return playlist; }
   public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
   public void setAutoAdvance(boolean autoAdvance) { }
   public int getPosition() { return -1; }
   public int getDuration() { return -1; }
   public boolean isPlaying() { return state == AudioServiceState.Playing; }
   public boolean isPaused() { return state == AudioServiceState.Paused; }
   public boolean isStopped() { return state == AudioServiceState.Stopped; }
   public boolean isStreaming() { return false; }
   public boolean isTrackLoaded() { return false; }
   public String getNowPlayingText() { return ""; }
   public void seekTo(int position) { }
   public Playlist.PlaylistRepeatMode getRepeatMode() { return (playlist != null) ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF; }
   public void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode) { if (playlist != null) playlist.repeatMode = repeatMode; }
   public Playlist.PlaylistShuffleMode getShuffleMode() { return (playlist != null) ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL; }
   public AudioItem getCurrentItem() { return (playlist != null) ? playlist.getCurrentItem() : null; }
}
