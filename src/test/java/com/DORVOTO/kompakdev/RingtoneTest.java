/*
 * Robolectric tests of setting a track as the ringtone, notification or alarm sound from the
 * screen's context menu. The menu leads through the WRITE_SETTINGS question, the system settings
 * screen and the storage permission request to SetRingtoneService. Before each test, external
 * storage is mounted and an in-memory media store is registered, WRITE_SETTINGS is left at its
 * default and the screen is launched with a receiver recording the service's SET and ERROR
 * broadcasts. Tests answer each step with select, clickDialog, allowWriteSettings with
 * receiveResult, and answerStorageRequest, then settle. assertDefault checks the copied file, its
 * media store row and the default URI; assertNothingSet checks that the service was never started.
 */
package com.DORVOTO.kompakdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
   /**
    * The service's local broadcast actions; the receiver records only these two, by their full
    * action name.
    */
   private static final String SET = "com.DORVOTO.kompakdev.SetRingtoneService.RINGTONE_SET";
   private static final String ERROR = "com.DORVOTO.kompakdev.SetRingtoneService.ERROR";
   private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
   /**
    * The context menu's groups for the three items.
    */
   private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

   private final List<String> broadcasts = new ArrayList<>();
   /**
    * Written by the test thread and read by the HTTP server's handler thread, hence volatile; null
    * makes the handler answer 404.
    */
   private volatile byte[] served;
   private AppHost host;
   private Audio488685 activity;

   @Before
   public void launch()
   {
      // The device: mounted external storage, its media store, and WRITE_SETTINGS and storage not
      // yet granted.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Registers MediaStoreProvider under the media store authority, so the service's inserts,
      // deletes and queries for audio rows reach its table.
      Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
      // MODE_DEFAULT means WRITE_SETTINGS is not yet allowed, so a first selection starts with the
      // permission question.
      allowWriteSettings(AppOpsManager.MODE_DEFAULT);
      host = new AppHost();
      activity = host.launch();
      IntentFilter filter = new IntentFilter(SET);
      filter.addAction(ERROR);
      LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            broadcasts.add(intent.getAction());
         }
      }, filter);
   }

   /**
    * The ringtone goes through the whole permission chain as a user answers it, then the
    * notification and alarm sounds go straight through; each ends with the track's copy on
    * external storage as the default of its type.
    */
   @Test
   public void setsTheThreeSoundsAfterThePermissionChain() throws Exception
   {
      // Track 0 as the ringtone; with nothing granted, the first dialog asks about WRITE_SETTINGS,
      // and its positive button opens the system screen for a result.
      select(RINGTONE, 0);
      clickDialog(DialogInterface.BUTTON_POSITIVE);
      ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      // The switch is turned on before the result arrives with RESULT_CANCELED, as when the user
      // leaves the screen by Back; the flow still goes on to the storage request.
      allowWriteSettings(AppOpsManager.MODE_ALLOWED);
      shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
      answerStorageRequest(true);
      host.settle();
      assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning_tone.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE, asset("morning_tone.wav"));

      // Both permissions are now held, so no dialog appears and settle runs the service directly.
      select(NOTIFICATION, 1);
      host.settle();
      assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "evening_tone.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION, asset("evening_tone.wav"));

      select(ALARM, 0);
      host.settle();
      assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "morning_tone.wav", MediaStore.Audio.AudioColumns.IS_ALARM, asset("morning_tone.wav"));
      // One SET per sound, and no ERROR.
      assertEquals(Arrays.asList(SET, SET, SET), broadcasts);
   }

   /**
    * A refusal at any step ends the flow with nothing set: the WRITE_SETTINGS question, the
    * settings screen left without allowing, the storage rationale, the storage request.
    */
   @Test
   public void refusingAPermissionSetsNothing()
   {
      select(ALARM, 0);
      // Refusing the WRITE_SETTINGS question starts no settings screen.
      clickDialog(DialogInterface.BUTTON_NEGATIVE);
      assertNull(shadowOf(activity).getNextStartedActivityForResult());

      select(ALARM, 0);
      clickDialog(DialogInterface.BUTTON_POSITIVE);
      // Coming back from settings with the op still at MODE_DEFAULT ends the flow before any
      // storage request.
      shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
      assertNull(shadowOf(activity).getLastRequestedPermission());

      allowWriteSettings(AppOpsManager.MODE_ALLOWED);
      // With a rationale due, a rationale dialog comes first: its negative button requests
      // nothing, and its positive button leads to the request, which is then denied.
      shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
      select(ALARM, 0);
      clickDialog(DialogInterface.BUTTON_NEGATIVE);
      assertNull(shadowOf(activity).getLastRequestedPermission());
      select(ALARM, 0);
      clickDialog(DialogInterface.BUTTON_POSITIVE);
      answerStorageRequest(false);
      host.settle();

      assertNothingSet();
      assertTrue(broadcasts.isEmpty());
   }

   /**
    * A live stream, a ringtone without telephony and missing external storage each show their
    * toast and start nothing.
    */
   @Test
   public void refusedTracksShowTheirToastAndStartNothing()
   {
      grantAll();
      // Row 3 is the live stream, which is refused before any permission step.
      select(NOTIFICATION, 3);
      assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

      // PHONE_TYPE_NONE tells the screen there is no telephony, which refuses only the ringtone
      // type.
      shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      select(RINGTONE, 0);
      assertEquals("This device has no phone service, so it has no ringtone", ShadowToast.getTextOfLatestToast());

      // Once storage is unmounted, the alarm is refused as well, although both permissions are
      // granted.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
      select(ALARM, 0);
      assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
      host.settle();
      assertNothingSet();
   }

   /**
    * The remote track is read from its URL and set like an asset; when the server has no such
    * track the service ends with ERROR and nothing set.
    */
   @Test
   public void setsTheRemoteTrackFromItsUrlAndFailsWhenTheServerHasNone() throws Exception
   {
      byte[] wav = asset("evening_tone.wav");
      // A local server on port 18089 plays the host of the remote track at row 2; only the
      // /audio/night_tone.wav path is served.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
      server.createContext("/audio/night_tone.wav", exchange ->
      {
         byte[] bytes = served;
         // It answers 200 with the served bytes, or 404 with length -1, which sends no response
         // body.
         exchange.sendResponseHeaders((bytes != null) ? 200 : 404, (bytes != null) ? bytes.length : -1);
         try (OutputStream body = exchange.getResponseBody())
         {
            body.write((bytes != null) ? bytes : new byte[0]);
         }
      });
      server.start();
      try
      {
         grantAll();
         served = wav;
         select(ALARM, 2);
         host.settle();
         // The copy on external storage must hold exactly the bytes the server sent.
         assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "night_tone.wav", MediaStore.Audio.AudioColumns.IS_ALARM, wav);

         served = null;
         select(NOTIFICATION, 2);
         host.settle();
         // The 404 gives one ERROR after the earlier SET, and no default notification sound is
         // recorded.
         assertEquals(Arrays.asList(SET, ERROR), broadcasts);
         assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
      }
      finally
      {
         // Stopped in finally so the port is freed even when an assertion fails.
         server.stop(0);
      }
   }

   private void select(int group, int trackIndex)
   {
      // rowMenuItem builds the context menu item for the given group and row, and settle runs
      // whatever the selection started.
      activity.onContextItemSelected(AppHost.rowMenuItem(group, trackIndex));
      host.settle();
   }

   private void clickDialog(int button)
   {
      ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
      host.settle();
   }

   /**
    * The user's switch on the system's Modify System Settings screen.
    */
   private static void allowWriteSettings(int mode)
   {
      Context app = RuntimeEnvironment.getApplication();
      AppOpsManager appOps = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
      // Sets the WRITE_SETTINGS app op for this app's uid and package, as the settings switch
      // would.
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
   }

   private void grantAll()
   {
      allowWriteSettings(AppOpsManager.MODE_ALLOWED);
      // Storage is granted on the application's shadow, so both the screen and the service see it.
      shadowOf(host.app).grantPermissions(STORAGE);
   }

   /**
    * The system's storage permission dialog, answered.
    */
   private void answerStorageRequest(boolean grant)
   {
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      // Exactly one permission, storage, must have been requested; the answer goes back with the
      // same request code and arrays.
      assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
      if (grant)
      {
         shadowOf(host.app).grantPermissions(STORAGE);
      }
      int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
   }

   private byte[] asset(String track) throws Exception
   {
      // The shipped tracks are read from this assets folder, giving the bytes the service's copy
      // should match.
      try (InputStream asset = activity.getAssets().open("Audio488685/playlist_921834_653135_488685/" + track))
      {
         return asset.readAllBytes();
      }
   }

   private void assertDefault(int type, String directory, String track, String flag, byte[] bytes) throws Exception
   {
      // The expected copy is the track's file name inside the public directory for the type, such
      // as the ringtone, notification or alarm directory.
      File copy = new File(Environment.getExternalStoragePublicDirectory(directory), track);
      assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
      // The default URI's last segment is the row id that MediaStoreProvider.query looks up; the
      // row's _data must be the copy's path and the type's flag must be 1.
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
      try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null))
      {
         assertTrue(row.moveToFirst());
         assertEquals(copy.getAbsolutePath(), row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
         assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
      }
   }

   private void assertNothingSet()
   {
      // host.delivered holds the started service intents; none may name SetRingtoneService.
      for (Intent intent : host.delivered)
      {
         assertNotEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
      }
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
   }

   /**
    * The device's media store for audio: a table with a unique file path, as on a device.
    */
   public static class MediaStoreProvider extends ContentProvider
   {
      /**
       * An in-memory database from SQLiteDatabase.create(null), holding the single audio table.
       */
      private SQLiteDatabase db;

      @Override
      public boolean onCreate()
      {
         db = SQLiteDatabase.create(null);
         // Because _data is UNIQUE, a second insert for the same file path fails, as on a device.
         db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT, mime_type TEXT, _size INTEGER,"
                    + " artist TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
         return true;
      }

      @Override
      public Uri insert(Uri uri, ContentValues values)
      {
         long id = db.insert("audio", null, values);
         // db.insert returns -1 on a failed insert, such as a duplicate _data, and the caller then
         // gets a null URI.
         return (id == -1) ? null : ContentUris.withAppendedId(uri, id);
      }

      @Override
      public int delete(Uri uri, String selection, String[] selectionArgs)
      {
         return db.delete("audio", selection, selectionArgs);
      }

      @Override
      public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
      {
         // The selection, its arguments and the sort order are ignored; the row is chosen by the
         // URI's last segment as _id, so a URI ending in /7 queries _id=7.
         return db.query("audio", projection, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
      }

      @Override
      public String getType(Uri uri)
      {
         // The MIME type is read from the row's mime_type column, or null when no row has that id.
         try (Cursor row = query(uri, new String[] {"mime_type"}, null, null, null))
         {
            return row.moveToFirst() ? row.getString(0) : null;
         }
      }

      @Override
      public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
      {
         // No row is ever changed, and 0 rows are reported as updated.
         return 0;
      }
   }
}
