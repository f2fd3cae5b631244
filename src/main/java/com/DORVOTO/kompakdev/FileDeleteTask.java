package com.DORVOTO.kompakdev;

import android.os.AsyncTask;

/**
 * (Skeleton: the audio cache issue completes it.)
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
   public interface DeleteCallback
   {
      void onDeleted(boolean isSuccessful);
   }

   private final DeleteCallback callback;

   public FileDeleteTask(DeleteCallback callback)
   {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths)
   {
      return Boolean.FALSE;
   }
}
