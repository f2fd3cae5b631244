package com.DORVOTO.kompakdev;

import android.os.AsyncTask;

/**
 * (Skeleton: the track info issue completes it.)
 */
public abstract class TrackInfoLoadTask<Params> extends AsyncTask<Params, Void, AudioTrack>
{
   protected final TrackCallback callback;

   protected TrackInfoLoadTask(TrackCallback callback)
   {
      this.callback = callback;
   }
}
