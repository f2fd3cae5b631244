package com.DORVOTO.kompakdev;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it into the
 * public folder of that sound type on external storage, adds the copy to the media store as that
 * sound and makes it the default of its type. Broadcasts RINGTONE_SET when done, ERROR when any
 * step fails.
 */
public class SetRingtoneService extends IntentService
{
   private static final String PREFIX = "com.DORVOTO.kompakdev.SetRingtoneService.";
   private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
   private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
   private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
   private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
   private static final String BROADCAST_ERROR = PREFIX + "ERROR";

   public SetRingtoneService()
   {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
      int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

      String result = BROADCAST_ERROR;
      try
      {
         File file = copyTrack(audioItem, folder, ringtoneType);
         Uri uri = addToMediaStore(file, audioItem, ringtoneType);
         RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
         // The platform ignores a URI it can't play as a sound without saying so.
         if (uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, ringtoneType)))
         {
            result = BROADCAST_RINGTONE_SET;
         }
      }
      catch (IOException | RuntimeException e)
      {
         e.printStackTrace();
      }

      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
   }

   /**
    * Copies an asset of the playlist's folder, a remote track or a file, into the public folder of the sound type.
    */
   private File copyTrack(AudioItem audioItem, String folder, int ringtoneType) throws IOException
   {
      File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(ringtoneType));
      if (!directory.isDirectory() && !directory.mkdirs())
      {
         throw new IOException("Cannot create " + directory);
      }

      File file = new File(directory, AudioItem.getFileName(audioItem.uri));
      InputStream in;
      if (audioItem.isAsset())
      {
         // Assets live under the playlist folder when one is set, as for the track info.
         boolean hasFolder = (folder != null) && !"".equals(folder);
         in = getAssets().open(hasFolder ? (folder + "/" + audioItem.uri) : audioItem.uri);
      }
      else if (audioItem.isRemote())
      {
         in = new URL(audioItem.uri).openStream();
      }
      else
      {
         in = new FileInputStream(audioItem.uri);
      }

      try
      {
         OutputStream out = new FileOutputStream(file);
         try
         {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
               out.write(buffer, 0, count);
            }
         }
         finally
         {
            out.close();
         }
      }
      finally
      {
         in.close();
      }
      return file;
   }

   /**
    * Adds the copy to the media store as a sound of the type and returns its URI. An older entry
    * for the same file is removed first.
    */
   private Uri addToMediaStore(File file, AudioItem audioItem, int ringtoneType) throws IOException
   {
      Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      String path = file.getAbsolutePath();
      getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});

      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, path);
      values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
      values.put(MediaStore.MediaColumns.SIZE, file.length());
      values.put(MediaStore.Audio.AudioColumns.ARTIST, audioItem.artist);
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

      Uri uri = getContentResolver().insert(contentUri, values);
      if (uri == null)
      {
         throw new IOException("The media store did not add " + path);
      }
      return uri;
   }

   private static String getDirectoryType(int ringtoneType)
   {
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            return Environment.DIRECTORY_RINGTONES;
         }

         case RingtoneManager.TYPE_NOTIFICATION:
         {
            return Environment.DIRECTORY_NOTIFICATIONS;
         }

         case RingtoneManager.TYPE_ALARM:
         {
            return Environment.DIRECTORY_ALARMS;
         }
      }

      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
   }
}
