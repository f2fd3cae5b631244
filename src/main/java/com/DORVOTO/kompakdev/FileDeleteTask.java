package com.DORVOTO.kompakdev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with off the UI thread, then tells its callback on
 * the UI thread whether the file was deleted.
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
      return new File(paths[0]).delete();
   }

   @Override
   protected void onPostExecute(Boolean deleted)
   {
      if (callback != null)
      {
         callback.onDeleted(deleted);
      }
   }
}
