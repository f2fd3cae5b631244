package com.DORVOTO.kompakdev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, which Android plays on a device: Robolectric only records startService and
 * bindService, so this driver hands each started intent to the app's real service (creating it
 * the first time, destroying an IntentService once it has stopped itself after its last intent),
 * gives bindService the real services' binders, runs the main looper and waits for the app's
 * worker threads, and tells MediaPlayer a track's duration as a device's decoder would, from the
 * WAV data it is given. It is how the start and the tests run the app.
 */
final class AppHost
{
   /**
    * A live stream never ends.
    */
   private static final int STREAM_DURATION = Integer.MAX_VALUE;

   final Application app = RuntimeEnvironment.getApplication();
   final ShadowApplication shadowApp = shadowOf(app);
   private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
   private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
   /**
    * Every intent handed to a service, in order, for tests to read.
    */
   final List<Intent> delivered = new ArrayList<>();
   ActivityController<Audio488685> controller;

   AppHost()
   {
      // Each run is a new process to the app: no local broadcast receivers are left from before.
      try
      {
         Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
         instance.setAccessible(true);
         instance.set(null, null);
      }
      catch (ReflectiveOperationException e)
      {
         throw new IllegalStateException(e);
      }
      DataSource.setFileDescriptorTransform(AppHost::fileKey);
      ShadowMediaPlayer.setMediaInfoProvider(AppHost::decode);
      // Robolectric matches a bind by its intent, else hands out one default binder: the player's.
      shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder(AudioService.class));
      Intent cacheIntent = new Intent("com.DORVOTO.kompakdev.AudioCache.action.START", null, app, AudioCacheService.class);
      shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent, new ComponentName(app, AudioCacheService.class), binder(AudioCacheService.class));
   }

   /**
    * Starts the launcher activity as the launcher does, and lets the app settle.
    */
   Audio488685 launch()
   {
      Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio488685.class);
      controller = Robolectric.buildActivity(Audio488685.class, intent).setup();
      settle();
      return controller.get();
   }

   private IBinder binder(Class<? extends Service> cls)
   {
      return service(cls).onBind(new Intent(app, cls));
   }

   @SuppressWarnings("unchecked")
   <T extends Service> T service(Class<T> cls)
   {
      ServiceController<? extends Service> service = services.get(cls);
      if (service == null)
      {
         service = Robolectric.buildService(cls, new Intent(app, cls)).create();
         services.put(cls, service);
      }
      return (T)service.get();
   }

   /**
    * Runs the main looper, delivers started intents and waits for the app's background work until
    * nothing is left to do.
    */
   void settle()
   {
      long deadline = System.currentTimeMillis() + 20000L;
      int quietRounds = 0;
      while ((quietRounds < 3) && (System.currentTimeMillis() < deadline))
      {
         boolean busy = idleMain();
         Intent intent;
         while ((intent = shadowApp.getNextStartedService()) != null)
         {
            deliver(intent);
            busy = true;
         }
         busy |= reapStoppedServices();
         busy |= isBackgroundBusy();
         quietRounds = busy ? 0 : (quietRounds + 1);
         if (quietRounds < 3)
         {
            sleep(10);
         }
      }
   }

   /**
    * Lets time pass on the main looper (tracks play, timers fire), then settles.
    */
   void advance(long millis)
   {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
      settle();
   }

   /**
    * Runs the main looper and hands the started intents to their services once, without waiting
    * for the app's worker threads: to act while a download runs.
    */
   void deliverStarted()
   {
      idleMain();
      Intent intent;
      while ((intent = shadowApp.getNextStartedService()) != null)
      {
         deliver(intent);
      }
   }

   /**
    * Ends the app as when its process goes: the activity, then every service.
    */
   void shutDown()
   {
      controller.pause().stop().destroy();
      settle();
      for (ServiceController<? extends Service> service : services.values())
      {
         service.destroy();
      }
      services.clear();
   }

   private boolean idleMain()
   {
      boolean ran = !shadowOf(Looper.getMainLooper()).isIdle();
      shadowOf(Looper.getMainLooper()).idle();
      return ran;
   }

   private void deliver(Intent intent)
   {
      try
      {
         Class<?> cls = Class.forName(intent.getComponent().getClassName());
         Service service = service(cls.asSubclass(Service.class));
         int startId = lastStartIds.getOrDefault(cls, 0) + 1;
         lastStartIds.put(cls, startId);
         delivered.add(intent);
         service.onStartCommand(intent, 0, startId);
      }
      catch (ClassNotFoundException e)
      {
         throw new IllegalStateException("No service for " + intent, e);
      }
   }

   /**
    * An IntentService that stopped itself after its last start is destroyed, as Android does.
    */
   private boolean reapStoppedServices()
   {
      boolean reaped = false;
      for (Class<?> cls : services.keySet().toArray(new Class<?>[0]))
      {
         Service service = services.get(cls).get();
         ShadowService shadow = shadowOf(service);
         if ((service instanceof IntentService) && shadow.isStoppedBySelf()
             && (shadow.getStopSelfId() == lastStartIds.getOrDefault(cls, 0)))
         {
            services.remove(cls).destroy();
            reaped = true;
         }
      }
      return reaped;
   }

   private boolean isBackgroundBusy()
   {
      ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
      if ((pool.getActiveCount() > 0) || !pool.getQueue().isEmpty())
      {
         return true;
      }
      for (Class<?> cls : services.keySet())
      {
         Service service = services.get(cls).get();
         if ((service instanceof IntentService) && (lastStartIds.getOrDefault(cls, 0) > 0)
             && (shadowOf(service).getStopSelfId() != lastStartIds.get(cls)))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * A row's context menu item as onCreateItemContextMenu adds it: the group picks the action,
    * the item id is the track index.
    */
   static RoboMenuItem rowMenuItem(int group, int trackIndex)
   {
      RoboMenuItem item = new RoboMenuItem(trackIndex);
      item.setGroupId(group);
      return item;
   }

   /**
    * What the screen shows: the toolbar title, the track rows and the now-playing title.
    */
   String describeScreen()
   {
      Audio488685 activity = controller.get();
      StringBuilder text = new StringBuilder();
      text.append("Toolbar: ").append(activity.getSupportActionBar().getTitle()).append('\n');
      PlaylistAdapter adapter = (PlaylistAdapter)activity.recyclerView.getAdapter();
      Playlist playlist = (adapter != null) ? adapter.playlist : null;
      for (int i = 0, size = (playlist != null) ? playlist.size() : 0; i < size; i++)
      {
         AudioItem item = playlist.getItem(i);
         text.append(playlist.isCurrentIndex(i) ? "> " : "  ").append(item.title).append(" - ").append(item.description).append('\n');
      }
      android.widget.TextView title = (android.widget.TextView)activity.findViewById(R.id.track_title);
      text.append("Now playing: ").append(title.getText()).append('\n');
      return text.toString();
   }

   /**
    * Draws the window into a PNG (needs Robolectric's native graphics mode).
    */
   File screenshot(String name) throws IOException
   {
      View root = controller.get().getWindow().getDecorView();
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File file = new File(System.getProperty("screenshot.dir", "target"), name);
      try (FileOutputStream out = new FileOutputStream(file))
      {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      return file;
   }

   private static ShadowMediaPlayer.MediaInfo decode(DataSource source)
   {
      String key = sourceKey(source);
      int duration;
      if (key.startsWith("wav:"))
      {
         duration = Integer.parseInt(key.split(":")[1]);
      }
      else if (key.startsWith("http"))
      {
         duration = httpDuration(key);
      }
      else
      {
         try (FileInputStream in = new FileInputStream(key))
         {
            duration = wavDuration(in);
         }
         catch (IOException e)
         {
            duration = -1;
         }
      }
      // A source the decoder can't read fails to prepare.
      if (duration < 0)
      {
         ShadowMediaPlayer.addException(source, new IOException("Cannot decode " + key));
         return null;
      }
      return new ShadowMediaPlayer.MediaInfo(duration, 0);
   }

   /**
    * A WAV file from a server has a duration; any other answer is a live stream.
    */
   private static int httpDuration(String url)
   {
      try
      {
         HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
         connection.setConnectTimeout(2000);
         connection.setReadTimeout(2000);
         try (InputStream in = connection.getInputStream())
         {
            String type = connection.getContentType();
            return ((type != null) && type.startsWith("audio/wav")) ? wavDuration(in) : STREAM_DURATION;
         }
         finally
         {
            connection.disconnect();
         }
      }
      catch (IOException e)
      {
         return -1;
      }
   }

   /**
    * Names a file descriptor's data by its WAV duration, for MediaPlayer, and tells
    * MediaMetadataRetriever a WAV's bitrate, as a device's decoder would.
    */
   private static String fileKey(FileDescriptor fd, long offset)
   {
      int duration = wavDuration(fd, offset);
      String key = "wav:" + duration + ":" + fd.hashCode();
      if (duration >= 0)
      {
         ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(wavBitrate(fd, offset)));
      }
      return key;
   }

   /**
    * A canonical WAV header's byte rate (at byte 28), in bits per second.
    */
   private static int wavBitrate(FileDescriptor fd, long offset)
   {
      try
      {
         FileInputStream in = new FileInputStream(fd);
         in.getChannel().position(offset + 28);
         return Integer.reverseBytes(new DataInputStream(in).readInt()) * 8;
      }
      catch (IOException e)
      {
         return -1;
      }
   }

   private static int wavDuration(FileDescriptor fd, long offset)
   {
      try
      {
         FileInputStream in = new FileInputStream(fd);
         in.getChannel().position(offset);
         return wavDuration(in);
      }
      catch (IOException e)
      {
         return -1;
      }
   }

   /**
    * Reads a RIFF WAVE header: the data chunk's size over the byte rate.
    */
   static int wavDuration(InputStream stream) throws IOException
   {
      DataInputStream in = new DataInputStream(stream);
      byte[] riff = new byte[12];
      in.readFully(riff);
      if (!"RIFF".equals(new String(riff, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(riff, 8, 4, "US-ASCII")))
      {
         return -1;
      }
      int byteRate = 0;
      while (true)
      {
         byte[] id = new byte[4];
         in.readFully(id);
         int size = Integer.reverseBytes(in.readInt());
         String chunk = new String(id, "US-ASCII");
         if ("fmt ".equals(chunk))
         {
            byte[] fmt = new byte[size];
            in.readFully(fmt);
            byteRate = (fmt[8] & 0xff) | ((fmt[9] & 0xff) << 8) | ((fmt[10] & 0xff) << 16) | ((fmt[11] & 0xff) << 24);
         }
         else if ("data".equals(chunk))
         {
            return (byteRate > 0) ? (int)(size * 1000L / byteRate) : -1;
         }
         else
         {
            in.skipBytes(size);
         }
      }
   }

   private static String sourceKey(DataSource source)
   {
      try
      {
         Field field = DataSource.class.getDeclaredField("dataSource");
         field.setAccessible(true);
         return (String)field.get(source);
      }
      catch (ReflectiveOperationException e)
      {
         throw new IllegalStateException(e);
      }
   }

   private static void sleep(long millis)
   {
      try
      {
         Thread.sleep(millis);
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }
   }
}
