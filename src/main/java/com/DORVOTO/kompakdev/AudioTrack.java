package com.DORVOTO.kompakdev;

/**
 * What the track info dialog shows beyond a track's title and description: for a live stream what
 * its server reports (whether it is on air, the listener figures, the bitrate in kbps and the song
 * now playing); for an asset or file track what its own data gives (its title tag and bitrate).
 */
public class AudioTrack
{
   private static final AudioTrack EMPTY = new AudioTrack(0, 0, 0, 0, 0, 0, "");

   /**
    * 1 when the stream is on air (a read asset or file track counts as on air), 0 when not.
    */
   public final int status;
   public final int currentListeners;
   public final int uniqueListeners;
   public final int peakListeners;
   public final int maxListeners;
   /**
    * In kbps.
    */
   public final int bitrate;
   private final String songTitle;

   AudioTrack(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle)
   {
      this.status = status;
      this.currentListeners = currentListeners;
      this.uniqueListeners = uniqueListeners;
      this.peakListeners = peakListeners;
      this.maxListeners = maxListeners;
      this.bitrate = bitrate;
      this.songTitle = songTitle;
   }

   /**
    * The one instance that means "no metadata": the activity compares it by reference.
    */
   public static AudioTrack empty()
   {
      return EMPTY;
   }

   /**
    * The song now playing, or "" when none is known.
    */
   public String getSongTitle()
   {
      return songTitle;
   }
}
