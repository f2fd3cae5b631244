package com.DORVOTO.kompakdev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio488685 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterClickListener, PlaylistAdapter.PlaylistContextMenuListener
{
   /**
    * Named preferences file read and written through getPrefs(); it holds only the shuffle and
    * repeat modes, stored as enum name() strings and read back with valueOf. The list scroll
    * position and player state go to getPreferences(0) instead.
    */
   private static final String PREFS_NAME = "com.DORVOTO.kompakdev.AudioActivity";
   private static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";
   private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";

   /**
    * Request code for the system Modify System Settings screen; its result comes back through
    * onActivityResult, not onRequestPermissionsResult.
    */
   private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
   /**
    * Codes 1 to 3 serve twice: as the storage permission request code and as the selector that
    * picks the ringtone type in requestStoragePermission and onRequestPermissionsResult. They must
    * stay distinct from each other and from 50.
    */
   private static final int REQUEST_CODE_RINGTONE = 1;
   private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_CODE_ALARM_SOUND = 3;

   /**
    * Ids for Activity-managed dialogs: showDialog builds each once through onCreateDialog and
    * fills it through onPrepareDialog on every show; removeDialog discards the built instance so
    * the next show builds a new one.
    */
   static final int TRACK_INFO_DIALOG_ID = 2;
   static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

   /**
    * Group ids name the action, while the menu item id carries the track index, so
    * onContextItemSelected recovers both from one MenuItem. onCreateItemContextMenu here adds
    * groups 1 to 4 and 6; onContextItemSelected also handles groups 11 to 19.
    */
   private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
   private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
   private static final int CONTEXT_MENU_ALARM_GROUP = 3;
   private static final int CONTEXT_MENU_SHARE_GROUP = 4;
   private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
   private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
   private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
   private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
   private static final int CONTEXT_MENU_PLAY_ON_ITEM_CLICK_GROUP = 14;
   private static final int CONTEXT_MENU_STREAM_ON_ITEM_CLICK_GROUP = 15;
   private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
   private static final int CONTEXT_MENU_STOP_GROUP = 17;
   private static final int CONTEXT_MENU_RESTART_GROUP = 18;
   private static final int CONTEXT_MENU_DELETE_CACHED_ITEM = 19;

   /**
    * One day in milliseconds: 24 * 60 * 60 = 86,400, times 1000L gives 86,400,000 as a long.
    * Passed to loadPlaylist as the maximum age of a saved playlist.
    */
   private static final long PLAYLIST_MAX_AGE = (24 * 60 * 60 * 1000L);

   /**
    * Passed with every LOAD, SAVE and EXPAND request, so all three work on the same saved copy.
    */
   private static final String PLAYLIST_FILENAME = "Audio488685_playlist.json";
   /**
    * Cache file the cache service is switched to on bind; PREVIOUS_CACHE_FILENAME names an older
    * file that AudioCacheLoader merges into it and then deletes.
    */
   private static final String CACHE_FILENAME = "audio_cache.dat";
   private static final String PREVIOUS_CACHE_FILENAME = "Audio488685_cache.dat";

   /**
    * Keys for onSaveInstanceState and the restore block in onCreate; each key must be the same in
    * both methods.
    */
   private static final String STORED_TRACK_INFO_SHOWING = "ShowingTrackInfo";
   private static final String STORED_TRACK_INFO_LAST_BAD_HTML = "LastBad7Html";
   private static final String STORED_TRACK_INFO_GETTING = "GettingTrackInfo";
   private static final String STORED_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String STORED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String STORED_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String STORED_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String STORED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String STORED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String STORED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String STORED_START_REFRESH_PROGRESS = "StartProgressWhenActionReady";
   private static final String STORED_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String STORED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String STORED_STATUS_TEXT = "StatusText";

   /**
    * Sentinel meaning no custom color. As an ARGB int, -1 is opaque white, so a color of exactly
    * opaque white is handled like no color by applyToolbarTheme and onToolbarSwatchReady.
    */
   private static final int CUSTOM_BACKGROUND_COLOR_NONE = -1;

   private static boolean flagEnabled = true;

   /**
    * Static, so one checker is shared by all instances; isParentReachable asks it whether the
    * parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   private int controlsBackgroundColor;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing; saved across
    * recreation and compared with the no_track string to decide whether the service's now-playing
    * text may overwrite it.
    */
   private String statusText;
   /**
    * Service instance taken from the binder on connect; null until then and again after onDestroy,
    * so controls check it before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * cacheBound is set when the cache connection arrives and cacheBindRequested when bindService
    * is called; onStop unbinds when either is true.
    */
   private boolean cacheBound;
   private boolean cacheBindRequested;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Non-null while a sync task is held; startCacheSync refuses to start another until onStop
    * clears it.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog and
    * onSaveInstanceState look up its rows and scroll view through it.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the track info dialog, restored by a post after layout in onPrepareDialog
    * and reset to 0 for each new result.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched; non-null means a fetch is pending, and onSaveInstanceState
    * stores it so onCreate can treat the dialog as being restored.
    */
   AudioItem trackInfoItem;
   /**
    * Running fetch task, cancelled by stopTrackInfoRequest, by the progress dialog's cancel and by
    * onDestroy.
    */
   TrackInfoLoadTask infoTask;
   /**
    * Uri of the live stream whose fetch returned no metadata; isNewHtml compares against it so
    * that stream is not fetched again. Volatile makes each write visible to reads on any thread.
    */
   volatile String lastBadHtml;
   /**
    * True when the playlist goes through the playlist manager; decides whether onRestart reloads
    * and onStop saves.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 starts once both the playlist and the service are available; cleared after
    * the first attempt.
    */
   private boolean playFirstPending;
   private boolean configRetained;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager linearLayoutManager;

   private MenuItem refreshMenuItem;
   /**
    * refreshPending records a refresh animation requested before the menu existed;
    * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all. Both are
    * saved across recreation.
    */
   private boolean refreshPending;
   private boolean needRefreshAction;

   /**
    * True while the track info dialog is meant to be up; cleared by its OK and cancel handlers,
    * saved across recreation, and checked by onPrepareDialog before filling rows.
    */
   boolean showingTrackInfo;
   /**
    * Playlist currently shown; after onServiceConnected takes over the service copy it is the very
    * object the service holds.
    */
   private Playlist playlist;
   private AudioCacheApi cacheLoader;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Position of this class in the activity_000_classes array, found in onCreate; stays -1 when
    * not listed and is used for the fallback share title.
    */
   int activityIndex = -1;

   /**
    * Pending ringtone request carried across the write-settings screen and the permission prompt;
    * -1 in either field means nothing is pending, and the permission flow resets both when it
    * ends.
    */
   private int permissionRequestCode = -1;
   private int permissionTrackIndex = -1;

   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Created on first use and reused by showToast, which only swaps its text before showing it.
    */
   private Toast toast = null;

   /**
    * Tints for enabled controls and for idle indicators; they start equal and are replaced by
    * applyToolbarTheme.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;

   /**
    * serviceBound turns true when the connection arrives, serviceBindRequested when bindService is
    * called; onStart binds only when both are false, so a start cycle binds once.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;

   /**
    * Feature switches for the long-press menu; each is checked both when the menu is built and
    * again when its item is chosen.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareInActionBar = true;

   /**
    * Next visibility the blink runnable applies to the current time view; flipped on each run.
    */
   private boolean titleBlinkVisible = false;

   /**
    * Created on the thread that constructs the activity, the main thread, so runnables posted to
    * it touch views on the UI thread.
    */
   private final Handler handler = new Handler();

   private int lastRotation = -1;

   // If set to an index value >= 0, when the service connection is made, the specified track will start playing.
   private int autoPlayTrack = -1;

   /**
    * Runs when the AudioService bind completes: stores the service, refreshes the controls, makes
    * the activity and service share one playlist and starts any pending autoplay. Nothing here
    * plays unless playlist is already set; if the playlist arrives later, updateAdapter performs
    * the autoplay instead.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder)
      {
         // ServiceBinder holds the service through serviceReference; the later checks on
         // audioService cover a get() that returns null.
         audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         serviceBound = true;

         refreshPlaybackUi();

         // A paused session of this playlist makes the current time view blink, the same as when a
         // Paused broadcast arrives.
         if ((audioService != null) && isPlayingPlaylist()
             && (audioService.getState() == AudioService.AudioServiceState.Paused))
         {
            startTitleBlink();
         }

         if ((playlist != null) && (audioService != null))
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // The service already has items: its object is taken only when isSameAs says it is
            // this playlist, so both sides share one current index and state; a different playlist
            // in the service is left alone.
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
            {
               // If the service is already using this playlist, take over the service's copy.
               if (playlist.isSameAs(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  // trackChangeCount is zeroed and auto-advance turned off whenever the activity
                  // hands over or takes over a playlist; the same pair appears in playTrack and in
                  // the pause, stop and restart menu actions.
                  audioService.trackChangeCount = 0;
                  audioService.setAutoAdvance(false);
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (playlistAdapter != null)
                  {
                     playlistAdapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // The service has no playlist yet.
               audioService.setPlaylist(playlist);
               audioService.trackChangeCount = 0;
               audioService.setAutoAdvance(false);
            }

            // An explicit AutoPlayTrack index wins over playFirstPending, and both are cleared so
            // a later reconnect does not start playback again. Example: AutoPlayTrack 3 plays
            // track 3 and drops a pending play of track 0.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstPending = false;
            }
            else if (playFirstPending)
            {
               playTrack(0);
               playFirstPending = false;
            }
         }

         // Icons follow the stored preferences, not modes read from the service.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         serviceBound = false;
      }
   };

   /**
    * Runs when the AudioCacheService bind completes: points the service at CACHE_FILENAME, starts
    * a merge of the previous cache file when needed, and starts a cache sync.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         cacheBound = true;

         // If necessary, open the shared cache file.
         AudioCacheService cacheService = audioCacheService;
         if (CACHE_FILENAME.length() > 0)
         {
            // Three cases: no cache open opens CACHE_FILENAME with false; a cache open under a
            // null or empty name opens it with true; a cache open under another name is registered
            // and saved under its own name before the switch. A cache already on CACHE_FILENAME is
            // left as it is.
            if (cacheService.cache != null)
            {
               if (!CACHE_FILENAME.equals(cacheService.currentFileName))
               {
                  if ((cacheService.currentFileName == null) || (cacheService.currentFileName.length() <= 0))
                  {
                     cacheService.openCache(CACHE_FILENAME, true);
                  }
                  else
                  {
                     AudioCacheService.registerCache(cacheService.currentFileName, cacheService.cache);
                     cacheService.saveCache(cacheService.currentFileName);
                     cacheService.openCache(CACHE_FILENAME, false);
                  }
               }
            }
            else
            {
               cacheService.openCache(CACHE_FILENAME, false);
            }
         }

         // If necessary, start AudioCacheLoader to merge a previous cache file into the current one.
         // Runs on every bind. isMarkedNotFound keeps the loader from starting for an old file
         // already known to be missing. The equals check keeps it from merging the open file into
         // itself.
         if ((PREVIOUS_CACHE_FILENAME.length() > 0)
             && !AudioCacheService.isMarkedNotFound(cacheService, PREVIOUS_CACHE_FILENAME)
             && !PREVIOUS_CACHE_FILENAME.equals(cacheService.currentFileName))
         {
            // MERGE_AND_DELETE asks the loader to fold the old file into the current cache and
            // remove it; the intent is started on the service's own context.
            Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
            loaderIntent.putExtra("com.DORVOTO.kompakdev.extra.FILENAME", PREVIOUS_CACHE_FILENAME);
            loaderIntent.putExtra("com.DORVOTO.kompakdev.extra.MERGE_AND_DELETE", true);
            cacheService.startService(loaderIntent);
         }
         // Cache sync needs both the cache service and a playlist; whichever arrives last, this
         // bind or a playlist through updateAdapter, starts it.
         startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         cacheLoader = null;
      }
   };

   /**
    * Each run flips the current time view between visible and invisible while playback is paused;
    * startTitleBlink posts the runnable and stopTitleBlink removes it and leaves the view visible.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });

   /**
    * Moves the seek bar and elapsed time label while the service plays; started by
    * refreshPlaybackUi.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if ((audioService != null) && (seekBar != null))
         {
            final int position = audioService.getPosition();
            // -1 means the service has no position; setProgress clamps it to the bar's minimum, so
            // the bar rests at the start and the label reads 0:00.
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }

            // Reposts itself a second later only while playing, so the chain ends on pause or stop
            // and refreshPlaybackUi starts a new one.
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(this, 1000L);
            }
         }
      }
   };

   /**
    * Builds the share text for a track: the title with any artist, album and year in brackets,
    * followed by the uri for a remote item. Without a title the uri alone is used, and a null item
    * gives an empty name; every result is wrapped in the listening_to string.
    */
   private String formatNowPlaying(AudioItem audioItem)
   {
      if (audioItem != null)
      {
         String title = audioItem.title;
         if ((title != null) && (title.length() > 0))
         {
            boolean hasArtist = ((audioItem.artist != null) && (audioItem.artist.length() > 0));
            boolean hasAlbum = ((audioItem.album != null) && (audioItem.album.length() > 0));
            boolean hasYear = ((audioItem.year != null) && (audioItem.year.length() > 0));

            // Present parts are joined with commas in artist, album, year order. Example: title
            // Song, artist A, no album, year 1999 gives Song (A, 1999); only a year gives Song
            // (1999).
            if (hasArtist || hasAlbum || hasYear)
            {
               title += " (";
               if (hasArtist)
               {
                  title += audioItem.artist;
                  if (hasAlbum)
                  {
                     title += ", " + audioItem.album;
                     if (hasYear)
                     {
                        title += ", " + audioItem.year;
                     }
                  }
                  else if (hasYear)
                  {
                     title += ", " + audioItem.year;
                  }
               }
               else if (hasAlbum)
               {
                  title += audioItem.album;
                  if (hasYear)
                  {
                     title += ", " + audioItem.year;
                  }
               }
               else if (hasYear)
               {
                  title += audioItem.year;
               }

               title += ")";
            }

            // Remote items get a space and the uri appended so the recipient can open the stream.
            if (audioItem.isRemote())
            {
               if (title.length() > 0)
               {
                  title += " ";
               }

               title += audioItem.uri;
            }
         }
         else
         {
            // No title: the uri stands in for it and the metadata is not shown; a null or empty
            // uri yields an empty name.
            title = audioItem.uri;
            if ((title == null) || title.length() <= 0)
            {
               title = "";
            }
         }

         return getString(R.string.listening_to, title);
      }

      return getString(R.string.listening_to, "");
   }

   /**
    * Storage step of setting a ringtone: remembers the request, then either asks for
    * WRITE_EXTERNAL_STORAGE or, when it is already granted, runs setRingtone at once and clears
    * the pending request. A grant given later goes through onRequestPermissionsResult with the
    * stored track index.
    */
   private void requestStoragePermission(int requestCode, int trackIndex)
   {
      permissionRequestCode = requestCode;
      permissionTrackIndex = trackIndex;

      int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permission != PackageManager.PERMISSION_GRANTED)
      {
         // When the system advises a rationale, the request is made only after the user confirms
         // the dialog, using the stored permissionRequestCode so the result can be matched.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Explain to the user why we need permission to save the file and prompt to Allow if the user is ready.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int button)
               {
                  switch (button)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        // If the user says "Allow", request the permission.
                        ActivityCompat.requestPermissions(Audio488685.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        break;
                     }

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                     {
                        // If the user presses the "Cancel" button or the back button, abort the operation.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                     }
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // If the user presses the "Cancel" button or the back button, abort the operation.
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
               }
            });
         }
         else
         {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
      else
      {
         // Request codes map to ringtone types here; any other code does nothing but still clears
         // the pending fields.
         switch (requestCode)
         {
            case REQUEST_CODE_RINGTONE:
            {
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }

            case REQUEST_CODE_NOTIFICATION_SOUND:
            {
               setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }

            case REQUEST_CODE_ALARM_SOUND:
            {
               setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
         }

         // Since we got the permission we need, we don't need the user to do anything else.
         permissionRequestCode = -1;
         permissionTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to read PLAYLIST_FILENAME with maxAgeMilliseconds as its
    * age limit. The answer arrives as PLAYLIST_LOADED, which installs the playlist, or
    * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMilliseconds)
   {
      Intent intent = new Intent("com.DORVOTO.kompakdev.Audio488685.PlaylistManager.action.LOAD", null, this, Audio488685_PlaylistManager.class);
      intent.putExtra("com.DORVOTO.kompakdev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.DORVOTO.kompakdev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   /**
    * Shows the track info dialog for a finished fetch. Clearing infoTask and trackInfoItem first
    * marks the fetch as done, so onSaveInstanceState no longer stores a pending item.
    */
   void showTrackInfo(final AudioItem audioItem, final AudioTrack trackInfo)
   {
      infoTask = null;
      trackInfoItem = null;

      if (handler != null)
      {
         // The dialog work is posted to the main-thread handler so it runs on the UI thread
         // whichever thread delivers the result.
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

               String shoutcast;

               // AudioTrack.empty() is compared by identity; the stream path passes it for a uri
               // known to return nothing, and that case, like a null result, shows just the item
               // title with no station block.
               if ((trackInfo != null) && (trackInfo != AudioTrack.empty()))
               {
                  String newLine = System.getProperty("line.separator");
                  // When the stream reports a song, it follows the item title after a blank line:
                  // title, two line separators, then the song title.
                  trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? (audioItem.title + newLine + newLine + trackInfo.getSongTitle()) : audioItem.title;
                  // Station block: online or offline from status, then current and unique
                  // listeners, peak, maximum and bitrate, each on its own line.
                  shoutcast = ((trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                              + newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                              + newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                              + newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                              + newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
               }
               else
               {
                  trackInfoTitle = audioItem.title;
                  shoutcast = "";
               }

               trackInfoShoutcast = shoutcast;
               // Artist, album and year are blanked so onPrepareDialog hides those rows, and the
               // scroll starts at the top.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // showDialog reuses a dialog already built, and onPrepareDialog refills its rows
               // from these fields.
               showDialog(TRACK_INFO_DIALOG_ID);
               isNewHtml(audioItem.uri);
            }
         });
      }
   }

   /**
    * Stops a running track info fetch and forgets its item.
    */
   void stopTrackInfoRequest()
   {
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      trackInfoItem = null;
   }

   /**
    * The trackInfo fields hold a new result, which is shown from its top.
    */
   void updateTrackInfo()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Drops the track info dialog shown before, so the next showDialog builds one for this track.
    */
   void prepareTrackInfoDialog()
   {
      removeDialog(TRACK_INFO_DIALOG_ID);
   }

   /**
    * SHUFFLE keeps the current drawable and only applies the active tint; SEQUENTIAL and any other
    * value restore the shuffle drawable with the inactive tint.
    */
   private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode)
   {
      ImageButton indicatorButton;
      indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (indicatorButton != null)
      {
         switch (shuffleMode)
         {
            case SEQUENTIAL:
            {
               indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            case SHUFFLE:
            {
               indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            default:
            {
               indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Applies a shuffle mode to the activity playlist and to the service's playlist, updates the
    * icon, stores the mode, and toasts displayString when non-empty. For SHUFFLE the activity list
    * reshuffles, and the service list copies that order when it fits so both sides step through
    * the same sequence.
    */
   private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String displayString)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE)
         {
            boolean listsMatch = false;

            // The order is copied when the service list has no items or as many items as the order
            // has entries; otherwise the service shuffles on its own. Example: order [2, 0, 1]
            // with three service items is copied; with four items the service reshuffles.
            if ((playlist != null) &&
                (playlist.shuffleOrder != null) &&
                ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) ||
                (playlist.shuffleOrder.size() == servicePlaylist.items.size())))
            {
               // A new ArrayList, so later changes to one playlist's order do not reach the other.
               servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
               listsMatch = true;
            }

            if (!listsMatch)
            {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(shuffleMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PLAYLIST_MODE_PREF_KEY, shuffleMode.name());
            // commit writes synchronously; getShuffleMode reads this value back on the next toggle
            // and when the menu is prepared.
            editor.commit();
         }
      }

      if ((displayString != null) && (displayString.length() > 0))
      {
         showToast(displayString);
      }
   }

   /**
    * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
    * tint, and ALL_TRACKS the repeat icon; there the second setColorFilter call replaces the
    * first, so the active tint is what shows.
    */
   private void updateRepeatIcon(Playlist.PlaylistRepeatMode repeatMode)
   {
      ImageView indicatorImage;
      indicatorImage = (ImageView)findViewById(R.id.indicator_repeat);
      if (indicatorImage != null)
      {
         switch (repeatMode)
         {
            case OFF:
            {
               indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            case ONE_TRACK:
            {
               indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            case ALL_TRACKS:
            {
               indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               indicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            }

            default:
            {
               indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            }
         }
      }
   }

   /**
    * Applies a repeat mode to the service and the activity playlist, updates the icon and stores
    * it; menu choices pass null for displayString, so only the toggle button shows a toast.
    */
   private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String displayString)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
            editor.commit();
         }
      }

      if ((displayString != null) && (displayString.length() > 0))
      {
         showToast(displayString);
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by its button argument; back or
    * touching outside fires cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, buttonListener)
         .setNegativeButton(android.R.string.cancel, buttonListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Shows pause only when playing is true and the service is playing this playlist; every other
    * case shows play. Buttons are looked up lazily and cached in the fields.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      if (playing && isPlayingPlaylist())
      {
         if (playButton == null)
         {
            playButton = (ImageButton)findViewById(R.id.play);
         }
         if (playButton != null)
         {
            playButton.setVisibility(View.GONE);
         }

         if (pauseButton == null)
         {
            pauseButton = (ImageButton)findViewById(R.id.pause);
         }
         if (pauseButton != null)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
      }
      else
      {
         if (playButton == null)
         {
            playButton = (ImageButton)findViewById(R.id.play);
         }
         if (playButton != null)
         {
            playButton.setVisibility(View.VISIBLE);
         }

         if (pauseButton == null)
         {
            pauseButton = (ImageButton)findViewById(R.id.pause);
         }
         if (pauseButton != null)
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True only when the cache service is bound, the name is non-empty and the file at the
    * service's cache path exists. Called from CacheSyncTask off the UI thread, so the disk check
    * happens there.
    */
   private boolean isCachedFileAvailable(String cacheFileName)
   {
      return (audioCacheService != null) && (cacheFileName != null) && (cacheFileName.length() > 0)
             && new File(audioCacheService.getCacheFilePath(cacheFileName)).exists();
   }

   /**
    * True for a non-null uri that differs from lastBadHtml, the stream last found without
    * metadata; with lastBadHtml null, every non-null uri counts as new.
    */
   private boolean isNewHtml(String uri)
   {
      return (uri != null) && uri.equals(lastBadHtml) == false;
   }

   /**
    * Settings step of setting a ringtone, used when writing system settings is not yet allowed:
    * remembers the request and offers to open the system screen for this package. On return,
    * onActivityResult moves on to requestStoragePermission when the permission now holds.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      permissionRequestCode = requestCode;
      permissionTrackIndex = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dialog, int button)
         {
            switch (button)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  // If the user says "Allow", go to the Settings app for this app and allow
                  // the WRITE_SETTINGS permission.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.DORVOTO.kompakdev"));
                  startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                  break;
               }

               case DialogInterface.BUTTON_NEGATIVE:
               default:
               {
                  // If the user presses the "Cancel" button or the back button, abort the operation.
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
                  break;
               }
            }
         }
      },
      new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dialog)
         {
            // If the user presses the "Cancel" button or the back button, abort the operation.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      });
   }

   /**
    * Ignores null and empty messages; otherwise sets the shared toast's text and shows it.
    */
   private void showToast(String message)
   {
      if ((message != null) && (message.length() > 0))
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Chooses activeColor and inactiveColor, then tints the play, pause, previous, next, shuffle
    * and repeat controls and the title and time labels. Called with CUSTOM_BACKGROUND_COLOR_NONE
    * from onCreate and with the swatch's body text color from onToolbarSwatchReady.
    */
   private void applyToolbarTheme(int color)
   {
      // No custom color: the toolbar theme's primary text color is used; if the theme attribute
      // does not resolve, activeColor keeps its previous value.
      if (color == CUSTOM_BACKGROUND_COLOR_NONE)
      {
         int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0)
         {
            color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getSwatch(this, toolbarThemeId));
            this.activeColor = color;
         }
      }
      else
      {
         this.activeColor = color;
      }

      // inactiveColor equals activeColor unless the toolbar theme resolves, in which case a
      // secondary text color is derived from the swatch and activeColor.
      this.inactiveColor = this.activeColor;

      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
         this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getSwatch(this, toolbarThemeId), this.activeColor);
      }

      // Controls
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }

      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null)
      {
         imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
      // switch them as modes change.
      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(activeColor);
      }
   }

   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
    * the item is not a live stream and a ringtone is not being set on a device without phone
    * service; each failure shows its own toast. On success SetRingtoneService receives the item,
    * the playlist folder and the type.
    */
   private void setRingtone(int trackIndex, int ringtoneType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem audioItem = null;
            // An invalid index leaves audioItem null and leads to the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex))
            {
               audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null)
            {
               if (audioItem.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.DORVOTO.kompakdev.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.DORVOTO.kompakdev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.DORVOTO.kompakdev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Looks the label up once and caches it; a missing view makes the call do nothing.
    */
   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }

   /**
    * Same lazy lookup for the elapsed time label, which the blink runnable also uses.
    */
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * Plays a track by index: sets the activity playlist's current index, hands the playlist to the
    * service and starts the service's play action with TRACK_INDEX. The item is read through the
    * adapter's playlist; when it has none or the service is missing, the index is still set but
    * nothing plays.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }

      AudioItem audioItem = null;
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if ((playlistAdapter != null) && (playlistAdapter.playlist != null))
      {
         audioItem = playlistAdapter.playlist.getItem(trackIndex);
      }

      if ((audioItem != null) && (audioService != null))
      {
         audioService.setPlaylist(playlist);
         audioService.trackChangeCount = 0;
         audioService.setAutoAdvance(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.DORVOTO.kompakdev.extra.TRACK_INDEX", trackIndex);
         startService(intent);

         // Dropping the cached title view makes the next setTrackTitle look it up again.
         trackTitleView = null;

         // Not bound yet: bind with the same intent so the connection callback refreshes the UI;
         // already bound: refresh now.
         if (!serviceBound)
         {
            serviceBindRequested = true;
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Maps a RingtoneManager type to its display name; any other value throws
    * IllegalArgumentException, and the callers here pass only the three handled types.
    */
   private String getSoundTypeName(int ringtoneType)
   {
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            return getString(R.string.ringtone);
         }

         case RingtoneManager.TYPE_NOTIFICATION:
         {
            return getString(R.string.notification_sound);
         }

         case RingtoneManager.TYPE_ALARM:
         {
            return getString(R.string.alarm_sound);
         }
      }

      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
   }

   /**
    * statusText is recorded even when no view exists, so it is saved and restored with the
    * activity.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   /**
    * Requests a rebuild of the playlist from the track resource arrays: a Playlist with only path,
    * source type, modes and owner goes to the manager through setCurrentPlaylist, the intent
    * carries the four array resource ids, and the manager saves the result. A PLAYLIST_EXPANDED
    * broadcast or an ERROR_EXPANDING status stops the refresh animation started here.
    */
   private void expandPlaylist()
   {
      // Start the service to expand the raw playlist type into a playlist.
      Intent intent = new Intent("com.DORVOTO.kompakdev.Audio488685.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio488685_PlaylistManager.class);
      Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
      playlistBuilder.path = "Audio488685/playlist_921834_653135_488685";
      playlistBuilder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
      playlistBuilder.shuffleMode = getShuffleMode();
      playlistBuilder.repeatMode = getRepeatMode();
      playlistBuilder.ownerClassName = this.getClass().getName();

      // The playlist object is handed over through this static setter before startService; the
      // intent itself carries only ids and flags.
      Audio488685_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

      intent.putExtra("com.DORVOTO.kompakdev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488685_track_files);
      intent.putExtra("com.DORVOTO.kompakdev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488685_track_titles);
      intent.putExtra("com.DORVOTO.kompakdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488685_track_descriptions);
      intent.putExtra("com.DORVOTO.kompakdev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488685_track_types);
      intent.putExtra("com.DORVOTO.kompakdev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.DORVOTO.kompakdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Shows the current playlist: creates the adapter on first use or swaps its playlist, starts a
    * cache sync, scrolls to the saved list position, and runs a pending autoplay when the service
    * is connected.
    */
   private void updateAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         // Create a new playlist adapter.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
      }
      else
      {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (playlistAdapter != null)
         {
            playlistAdapter.setPlaylist(playlist);
         }
      }

      startCacheSync();

      // getPreferences(0) is this activity's private file, where savePlaybackState stores
      // listIndex; 0 scrolls to the top when nothing was saved.
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);
         if (linearLayoutManager != null)
         {
            linearLayoutManager.scrollToPosition(listIndex);
         }
      }

      if ((playlist != null) && (audioService != null))
      {
         if (autoPlayTrack >= 0)
         {
            boolean matches = playlist.isSameAs(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped or paused on a different playlist,
            // so a track already playing or paused from this list is left as it is. The pending
            // request is cleared either way.
            if (audioService.isStopped() || (audioService.isPaused() && !matches))
            {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            playFirstPending = false;
         }
         else if (playFirstPending)
         {
            boolean matches = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !matches))
            {
               playTrack(0);
            }

            playFirstPending = false;
         }
      }
   }

   /**
    * Starts a background sync when the cache service and playlist both exist and no task is held;
    * the field is cleared only in onStop, so at most one sync runs per start cycle.
    */
   private void startCacheSync()
   {
      if ((audioCacheService != null) && (playlist != null) && (cacheSyncTask == null))
      {
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = this;
         cacheSyncTask.execute();
      }
   }

   /**
    * Mode 0 is Context.MODE_PRIVATE.
    */
   private SharedPreferences getPrefs()
   {
      return this.getSharedPreferences(PREFS_NAME, 0);
   }

   /**
    * Reads the stored repeat mode, defaulting to OFF when none is stored; the fallbacks to
    * playlist, service and OFF run only if getPrefs returns null. A stored name that matches no
    * constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.PlaylistRepeatMode getRepeatMode()
   {
      Playlist.PlaylistRepeatMode repeatMode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         repeatMode = Playlist.PlaylistRepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF_KEY, Playlist.PlaylistRepeatMode.OFF.name()));
      }

      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         else
         {
            repeatMode = Playlist.PlaylistRepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
    */
   private Playlist.PlaylistShuffleMode getShuffleMode()
   {
      Playlist.PlaylistShuffleMode shuffleMode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         shuffleMode = Playlist.PlaylistShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF_KEY, Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
      }

      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Saves the first fully visible row as listIndex, or 0 when none is fully visible, plus the
    * playlist's player state and current index. Runs on every pause and before a refresh;
    * updateAdapter reads listIndex back.
    */
   private void savePlaybackState()
   {
      if (this.linearLayoutManager != null)
      {
         int listIndex = this.linearLayoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION)
         {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(0);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Whether the service is playing this playlist, by Playlist.isSameAs; gates the seek bar, the
    * play and pause swap, previous and next routing and every AudioServiceReceiver update.
    */
   private boolean isPlayingPlaylist()
   {
      return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
   }

   /**
    * Before API 23 WRITE_SETTINGS is granted at install, so only newer systems need the settings
    * screen.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      else
      {
         return true;
      }
   }

   /**
    * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules out
    * ringtones.
    */
   private boolean hasPhoneService()
   {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
   }

   /**
    * Expands the refresh item's action view when the menu exists; otherwise refreshPending makes
    * onCreateOptionsMenu do it, and the flag survives recreation.
    */
   private void startRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshPending = false;
      }
      else
      {
         // The menu item isn't ready yet, so start the animation once it is.
         refreshPending = true;
      }
   }

   /**
    * Resets the bar and label to the start, looking the bar up again if onStop cleared it.
    */
   private void resetSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * Collapses the refresh action view if present and drops any pending request.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      refreshPending = false;
   }

   /**
    * Redraws the controls from the service. When the service plays this playlist the bar is
    * enabled, sized to the duration, placed at the position and wired for seeking; otherwise the
    * controls show no track and the rows are redrawn. The seek bar is looked up afresh because
    * onStop clears it.
    */
   private void refreshPlaybackUi()
   {
      seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if ((audioService != null) && isPlayingPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded())
            {
               seekBar.setMax(audioService.getDuration());
               // The title takes the service's text only when no title view is cached, no status
               // exists yet or the no_track placeholder is showing, so an error message set from a
               // broadcast stays.
               if ((trackTitleView == null) || (statusText == null) ||
                   (statusText.equals(getString(R.string.no_track)) == true))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position;
               position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               // The duration label uses the same -1 convention; both labels fall back to 0:00.
               position = audioService.getDuration();
               if (position != -1)
               {
                  setTotalTimeText(TimeFormatter.format(position));
               }
               else
               {
                  setTotalTimeText("0:00");
               }

               // Starts the progress chain when playback is running.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // A new listener is installed on each refresh, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags seek; when the service plays another playlist the label moves
                  // but playback does not.
                  if (fromUser && (audioService != null))
                  {
                     if (isPlayingPlaylist())
                     {
                        audioService.seekTo(progress);
                     }

                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // Refresh the adapter so the playlist is consistent with the UI.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Hands the current playlist to the manager and asks it to write PLAYLIST_FILENAME; the
    * PLAYLIST_SAVED broadcast needs no handling.
    */
   private void savePlaylist()
   {
      final Intent intent = new Intent("com.DORVOTO.kompakdev.Audio488685.PlaylistManager.action.SAVE", null, this, Audio488685_PlaylistManager.class);
      intent.putExtra("com.DORVOTO.kompakdev.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio488685_PlaylistManager.setCurrentPlaylist(this.playlist);
      startService(intent);
   }

   /**
    * The running flag keeps a second call from posting the runnable again.
    */
   private void startTitleBlink()
   {
      if (blinkTimer != null)
      {
         if (!blinkTimer.running)
         {
            blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.intervalMillis);
            blinkTimer.running = true;
         }
      }
   }

   /**
    * Needs the time view to exist; removes pending runs and forces the view visible so stopping
    * leaves it shown.
    */
   private void stopTitleBlink()
   {
      if ((blinkTimer != null) && (this.currentTimeView != null))
      {
         blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
         blinkTimer.running = false;
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   // Matches the track index of the loaded playlist to the track that the service is playing,
   // then hands the loaded playlist to the service.
   private void syncServicePlaylist(final Playlist loadedPlaylist)
   {
      // When the activity playlist is the service's object, or all its fields equal the service's,
      // the loaded index is kept. Otherwise the index is searched for only when the service list
      // isSameAs the loaded one; a service playlist that is a different list makes the method
      // return without touching the service.
      if ((audioService != null) && (loadedPlaylist != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.checkState();

            boolean propertiesMatch = true;
            if (playlist != servicePlaylist)
            {
               if (playlist != null)
               {
                  propertiesMatch = (
                                     ObjectUtils.areEqual(servicePlaylist.name, playlist.name) &&
                                     ObjectUtils.areEqual(servicePlaylist.id, playlist.id) &&
                                     ObjectUtils.areEqual(servicePlaylist.ownerClassName, playlist.ownerClassName) &&
                                     ObjectUtils.areEqual(servicePlaylist.folder, playlist.folder) &&
                                     ObjectUtils.areEqual(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
                                     ObjectUtils.areEqual(servicePlaylist.sourceType, playlist.sourceType) &&
                                     ObjectUtils.areEqual(servicePlaylist.repeatMode, playlist.repeatMode) &&
                                     ObjectUtils.areEqual(servicePlaylist.expanderState, playlist.expanderState) &&
                                     ObjectUtils.areEqual(servicePlaylist.items, playlist.items) &&
                                     ObjectUtils.areEqual(servicePlaylist.shuffleOrder, playlist.shuffleOrder));
               }
               else
               {
                  propertiesMatch = false;
               }
            }

            if (!propertiesMatch)
            {
               if (!servicePlaylist.isSameAs(loadedPlaylist))
               {
                  return;
               }

               int newIndex = servicePlaylist.getCurrentIndex();

               // The service's own current index is kept if its item matches the service's current
               // item; otherwise the loaded items are searched first by equals and then by uri
               // ignoring case. Example: the service plays Song.mp3 and loaded item 2 has uri
               // song.mp3, so the index becomes 2.
               if ((newIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()) == false))
               {
                  AudioItem serviceAudioItem = audioService.getCurrentItem();
                  newIndex = -1;
                  if (serviceAudioItem != null)
                  {
                     // Check for an exact match.
                     if ((loadedPlaylist.items != null) && (serviceAudioItem != null))
                     {
                        for (int i = 0, size = loadedPlaylist.items.size(); i < size; i++)
                        {
                           if (serviceAudioItem.equals(loadedPlaylist.items.get(i)))
                           {
                              newIndex = i;
                              break;
                           }
                        }
                     }

                     if (newIndex == -1)
                     {
                        // Check for a match using the track file name.
                        final String serviceTrackFileName = serviceAudioItem.uri;
                        if ((loadedPlaylist.items != null) && (serviceTrackFileName != null))
                        {
                           for (int i = 0, size = loadedPlaylist.items.size(); i < size; i++)
                           {
                              if (serviceTrackFileName.equalsIgnoreCase(loadedPlaylist.items.get(i).uri))
                              {
                                 newIndex = i;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               // No match leaves -1, which isValidIndex rejects, so the loaded playlist keeps its
               // own current index.
               if (loadedPlaylist.isValidIndex(newIndex))
               {
                  loadedPlaylist.setCurrentIndex(newIndex);
               }
            }

            // The loaded copy takes the service's playback state so the rows show the right
            // playing or paused state.
            loadedPlaylist.playerState = audioService.getState();
         }

         // Also reached when the service had no playlist, which then simply receives the loaded
         // one.
         audioService.setPlaylist(loadedPlaylist);
         audioService.trackChangeCount = 0;
      }
   }

   /**
    * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
    */
   @Override
   public final void onItemClick(int trackIndex)
   {
      if (trackIndex < 0)
      {
         return;
      }

      playTrack(trackIndex);
   }

   /**
    * Builds the long-press menu for a row, with the track index as every item's id. The track info
    * entry appears only when the item exists, and the ringtone entry only on devices with phone
    * service.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
   {
      if ((playlist != null) && playlist.isValidIndex(trackIndex))
      {
         AudioItem audioItem = playlist.getItem(trackIndex);
         if (audioItem != null)
         {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_TRACK_INFO_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasPhoneService())
         {
            menu.add(CONTEXT_MENU_RINGTONE_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationSoundEnabled)
         {
            menu.add(CONTEXT_MENU_NOTIFICATION_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmSoundEnabled)
         {
            menu.add(CONTEXT_MENU_ALARM_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(CONTEXT_MENU_SHARE_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Continues the ringtone flow after the system settings screen: if writing settings is now
    * allowed and a request is pending, moves on to the storage permission; otherwise drops the
    * request. Other request codes only reach super.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case REQUEST_CODE_WRITE_SETTINGS:
         {
            // If the user returns from the Modify System Settings screen and the system
            // permission has been granted, continue the operation.
            if (canWriteSettings())
            {
               if ((this.permissionRequestCode != -1) && (this.permissionTrackIndex != -1))
               {
                  requestStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
               }
            }
            else
            {
               // The user didn't give the WRITE_SETTINGS permission, so don't continue the operation.
               this.permissionRequestCode = -1;
               this.permissionTrackIndex = -1;
            }

            break;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Dispatches the control buttons. Play hands the playlist to the service and starts it at the
    * current index or 0; pause and stop send actions only when bound. Previous and next go to the
    * service when it plays this playlist, otherwise they move the list's current index locally.
    */
   @Override
   public void onClick(View view)
   {
      if (view == null)
      {
         return;
      }

      int id = view.getId();
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.trackChangeCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.DORVOTO.kompakdev.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.DORVOTO.kompakdev.extra.PLAYER_TYPE", 0);
            startService(intent);
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev)
      {
         if (isPlayingPlaylist())
         {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null)
         {
            // Local move only: nothing plays, but the rows are redrawn so the highlighted current
            // track follows.
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next)
      {
         if (isPlayingPlaylist())
         {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null)
         {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         // Any mode other than SEQUENTIAL counts as on and is turned off.
         if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
         {
            setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat)
      {
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
         switch (getRepeatMode())
         {
            case OFF:
               setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;

            case ONE_TRACK:
               setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;

            case ALL_TRACKS:
               setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
               break;

            default:
               break;
         }
      }
   }

   /**
    * Handles a long-press menu choice: the item id is the track index and the group id selects the
    * action. An id of -1 means the item did not come from this list's menu and goes to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int trackIndex = item.getItemId();
      if (trackIndex == -1)
      {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId())
      {
         case CONTEXT_MENU_TRACK_INFO_GROUP:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null)
               {
                  // trackInfoItem must be set before showDialog, because onPrepareDialog for the
                  // progress dialog reads it to start the fetch.
                  trackInfoItem = audioItem;
                  showDialog(GETTING_TRACK_INFO_DIALOG_ID);
               }
            }
            return true;
         }

         case CONTEXT_MENU_RINGTONE_GROUP:
         {
            if (ringtoneEnabled)
            {
               // Two permission steps: the write-settings screen first when that permission is
               // missing, then external storage, then setRingtone.
               if (canWriteSettings())
               {
                  requestStoragePermission(REQUEST_CODE_RINGTONE, trackIndex);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
               }
            }
            return true;
         }

         case CONTEXT_MENU_NOTIFICATION_GROUP:
         {
            if (notificationSoundEnabled)
            {
               if (canWriteSettings())
               {
                  requestStoragePermission(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
               }
            }
            return true;
         }

         case CONTEXT_MENU_ALARM_GROUP:
         {
            if (alarmSoundEnabled)
            {
               if (canWriteSettings())
               {
                  requestStoragePermission(REQUEST_CODE_ALARM_SOUND, trackIndex);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, trackIndex);
               }
            }
            return true;
         }

         case CONTEXT_MENU_SHARE_GROUP:
         {
            if (shareEnabled)
            {
               Intent shareIntent = null;
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(trackIndex);
                  if (audioItem != null)
                  {
                     String nowPlaying = formatNowPlaying(audioItem);
                     // Falls back to the activity title when the formatted text is empty.
                     if (nowPlaying.length() == 0)
                     {
                        nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                     }

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null)
               {
                  startActivity(shareIntent);
               }
            }
            return true;
         }

         case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // Download and play: the play intent is wrapped in a PendingIntent that the
                  // cache service gets with the download. It names the track index, player type
                  // and playlist id, and carries a PendingIntent for a playlist load request.
                  int requestCode = RequestCodeGenerator.next();
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.DORVOTO.kompakdev.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.DORVOTO.kompakdev.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("com.DORVOTO.kompakdev.extra.PLAYER_TYPE", 0);
                  if (playlist != null)
                  {
                     playIntent.putExtra("com.DORVOTO.kompakdev.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.DORVOTO.kompakdev.extra.PLAYLIST_MANAGER_PREFIX", Audio488685_PlaylistManager.getActionPrefix());
                  if ((title != null) && !title.isEmpty())
                  {
                     playIntent.putExtra("com.DORVOTO.kompakdev.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio488685_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                  // Separate request codes from RequestCodeGenerator keep the two PendingIntents
                  // apart; getService with flags 0 returns an existing PendingIntent when request
                  // code and intent match.
                  playIntent.putExtra("com.DORVOTO.kompakdev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (playPendingIntent == null)
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }

                  // A bound cache service is called directly; otherwise an intent with the same
                  // autoplay data starts it.
                  if (audioCacheService != null)
                  {
                     audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                  }
                  else
                  {
                     Intent downloadIntent = new Intent("com.DORVOTO.kompakdev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.DORVOTO.kompakdev.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY_INTENT", playPendingIntent);
                     startService(downloadIntent);
                  }
               }
            }
            return true;
         }

         case CONTEXT_MENU_DOWNLOAD_GROUP:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // Plain download, with the same bound or intent routes and no autoplay.
                  if (audioCacheService != null)
                  {
                     audioCacheService.download(audioItem.uri);
                     return true;
                  }

                  Intent downloadIntent = new Intent("com.DORVOTO.kompakdev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.DORVOTO.kompakdev.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY", false);
                  startService(downloadIntent);
               }
            }
            return true;
         }

         case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
         {
            if ((playlist != null) && (audioCacheService != null))
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null)
               {
                  AudioCacheService cacheService = audioCacheService;
                  String uri = audioItem.uri;
                  if ((cacheService.cache != null) && (uri != null) && (uri.length() > 0))
                  {
                     CacheItem.CacheItemState state = cacheService.cache.getState(uri);
                     // A cancel is sent only for queued or downloading items; the current time and
                     // the cache file name go with it.
                     if ((state == CacheItem.CacheItemState.QUEUED) || (state == CacheItem.CacheItemState.DOWNLOADING))
                     {
                        Intent cancelIntent = new Intent("com.DORVOTO.kompakdev.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.DORVOTO.kompakdev.extra.FROM_URI", uri);
                        cancelIntent.putExtra("com.DORVOTO.kompakdev.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.DORVOTO.kompakdev.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                        cacheService.startService(cancelIntent);
                     }
                  }
               }
            }
            return true;
         }

         // Both click modes simply play the track.
         case CONTEXT_MENU_PLAY_ON_ITEM_CLICK_GROUP:
         case CONTEXT_MENU_STREAM_ON_ITEM_CLICK_GROUP:
         {
            playTrack(trackIndex);
            return true;
         }

         case CONTEXT_MENU_PAUSE_GROUP:
         {
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing.
            if ((audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
               audioService.trackChangeCount = 0;
               audioService.setAutoAdvance(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;
         }

         case CONTEXT_MENU_STOP_GROUP:
         {
            if ((audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
               audioService.trackChangeCount = 0;
               audioService.setAutoAdvance(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
         }

         case CONTEXT_MENU_RESTART_GROUP:
         {
            if ((audioService != null) && (playlist != null))
            {
               boolean changed = false;
               // Restart zeroes the stored progress for the track; if it is the current track of
               // the playing list it also seeks to 0. The rows are redrawn only when something
               // changed.
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
               {
                  audioService.trackChangeCount = 0;
                  audioService.setAutoAdvance(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                  {
                     audioCacheService.updateProgress(playlist.getTrackUri(trackIndex), 0);
                  }
                  changed = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.updateProgress(playlist.getTrackUri(trackIndex), 0);
                  changed = true;
               }

               if (changed)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;
         }

         case CONTEXT_MENU_DELETE_CACHED_ITEM:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null)
               {
                  // Deletes the cached file through the bound service, or by a DELETE intent when
                  // unbound.
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCachedFile(audioItem.uri);
                     return true;
                  }

                  Intent deleteIntent = new Intent("com.DORVOTO.kompakdev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.DORVOTO.kompakdev.extra.FROM_URI", audioItem.uri);
                  startService(deleteIntent);
               }
            }
            return true;
         }

         default:
         {
            return super.onContextItemSelected(item);
         }
      }
   }

   /**
    * Sets up the screen: inflates the controls, wires buttons and the list, finds activityIndex,
    * restores saved state, then gets the playlist from the resource arrays or by a manager load.
    * Service binding waits until onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio488685_activity_title);

      // Inflate the music controls into their placeholder.
      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
      if (viewStub != null)
      {
         viewStub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id set in the music_controls layout instead of replacing it.
         viewStub.setInflatedId(ViewStub.NO_ID);
         View inflatedView = viewStub.inflate();
         if (inflatedView == null)
         {
            viewStub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)findViewById(R.id.next);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      linearLayoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(linearLayoutManager);

      // If the activity index isn't set yet, compute its value from the list of activities.
      if (activityIndex == -1)
      {
         // activityIndex is the position whose entry, prefixed with the package name and a dot,
         // equals this class name; no match keeps -1.
         String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
         String className = getClass().getName();
         String classNamePrefix = getPackageName() + ".";
         for (int i = 0, length = activityClassNames.length; i < length; i++)
         {
            if (className.equals(classNamePrefix + activityClassNames[i]) == true)
            {
               activityIndex = i;
               break;
            }
         }
      }

      boolean restoringTrackInfo;
      if (savedInstanceState != null)
      {
         // A showing dialog or a pending fetch both count as restoring track info, which changes
         // the age limit used for the playlist load.
         restoringTrackInfo = savedInstanceState.getBoolean(STORED_TRACK_INFO_SHOWING, false);
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = savedInstanceState.getString(STORED_TRACK_INFO_LAST_BAD_HTML);
         trackInfoItem = savedInstanceState.getParcelable(STORED_TRACK_INFO_GETTING);
         if (trackInfoItem != null)
         {
            restoringTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString(STORED_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(STORED_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(STORED_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(STORED_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(STORED_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(STORED_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(STORED_TRACK_INFO_SCROLL_Y, 0);

         // The saved title is shown right away, before the service reconnects.
         statusText = savedInstanceState.getString(STORED_STATUS_TEXT);
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         refreshPending = savedInstanceState.getBoolean(STORED_START_REFRESH_PROGRESS, false);
         needRefreshAction = savedInstanceState.getBoolean(STORED_NEED_REFRESH_ACTION, false);
         playlistExpandable = savedInstanceState.getBoolean(STORED_PLAYLIST_IS_EXPANDABLE, false);
      }
      else
      {
         restoringTrackInfo = false;
      }

      final Intent intent = getIntent();
      if (intent != null)
      {
         // AutoPlayTrack extra, -1 when absent, is played once the playlist and service are ready.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }

      playFirstPending = false;

      // A new request is made only when the manager is idle; otherwise its pending broadcast
      // delivers the playlist.
      if (Audio488685_PlaylistManager.isLoadingOrExpanding(this) == false)
      {
         playlistExpandable = Playlist.isExpandable(this);

         if (playlistExpandable)
         {
            // Start the service to load the previous playlist.
            needRefreshAction = true;
            // A track info dialog being shown or restored passes 0 instead of one day as the
            // maximum age.
            long maxAge = (!this.showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_MAX_AGE : 0L;
            loadPlaylist(maxAge);
         }
         else
         {
            // Non-expandable playlists are built directly from the four parallel track arrays,
            // already expanded, and shown at once.
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            playlistBuilder.path = "Audio488685/playlist_921834_653135_488685";
            playlistBuilder.expanderState = Playlist.PlaylistBuilder.ExpanderState.EXPANDED;

            Resources resources = this.getResources();
            String[] tracks = resources.getStringArray(R.array.Audio488685_track_files);
            String[] titles = resources.getStringArray(R.array.Audio488685_track_titles);
            String[] descriptions = resources.getStringArray(R.array.Audio488685_track_descriptions);
            String[] types = resources.getStringArray(R.array.Audio488685_track_types);
            playlistBuilder.setTracks(tracks, titles, descriptions, types);
            playlistBuilder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
            playlistBuilder.shuffleMode = getShuffleMode();
            playlistBuilder.repeatMode = getRepeatMode();
            playlistBuilder.ownerClassName = this.getClass().getName();

            playlist = playlistBuilder.build();
            updateAdapter();
         }
      }
      else
      {
         // While the manager is busy, a fresh start still decides whether the refresh item is
         // needed, and an expansion in progress shows the refresh animation.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this);
            needRefreshAction = playlistExpandable;
         }

         if (Audio488685_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // Set the app audio stream to control the music volume
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Ads load into contentAdLayout; onDelayedAdLoad repeats the call.
      AdHelper.loadAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

      // Records the display rotation at creation.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // Set the default theme colors. This is called again later once
      // the toolbar color palette has been extracted.
      applyToolbarTheme(CUSTOM_BACKGROUND_COLOR_NONE);
   }

   /**
    * Builds a managed dialog once per id. The track info dialog keeps its view in trackInfoView
    * for onPrepareDialog, and OK or cancel clear showingTrackInfo so it is not restored. The
    * progress dialog's cancel stops the fetch and discards the dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case TRACK_INFO_DIALOG_ID:
         {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.track_info_dialog_title);
            return dialogBuilder.setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                   @Override
                                   public final void onClick(DialogInterface dialog, int which)
                                   {
                                      showingTrackInfo = false;
                                   }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                   @Override
                                   public final void onCancel(DialogInterface dialog)
                                   {
                                      showingTrackInfo = false;
                                   }
                                })
                                .create();
         }

         case GETTING_TRACK_INFO_DIALOG_ID:
         {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  // Only a running fetch is cancelled; the dialog is removed so the next request
                  // builds a fresh one.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     trackInfoItem = null;
                     removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                  }
               }
            });

            return pd;
         }

         default:
         {
            return super.onCreateDialog(id);
         }
      }
   }

   /**
    * Inflates the options menu; share is forced into the toolbar when shareInActionBar is set, and
    * the refresh item is kept only when needRefreshAction is true, starting a deferred animation
    * if one is pending.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareInActionBar == true)
      {
         // Set the share menu item to be shown in the toolbar.
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null)
         {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction == true)
      {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshPending)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Loads ads into the content layout again when the base class signals a delayed load.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdHelper.loadAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any fetch and drops the service reference; unbinding already happened in onStop.
    */
   @Override
   protected void onDestroy()
   {
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      trackInfoItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Handles options items; items marked processed return true and the rest reach super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean processed = false;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            // Scrolls the list to the current track, or reports that there is none.
            if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex()))
            {
               // Offset 0 puts the current track at the top of the list.
               linearLayoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            }
            else
            {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            processed = true;
            break;
         }

         case R.id.refresh:
         {
            // The scroll position is saved before the rebuild so updateAdapter can restore it.
            savePlaybackState();
            expandPlaylist();
            processed = true;
            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
               processed = true;
            }
            break;
         }

         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
               processed = true;
            }
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
               processed = true;
            }
            break;
         }

         // Share text comes from the service's now-playing text plus the uri for a remote stream,
         // else from the playlist's current item, else the activity title.
         case R.id.share:
         {
            String nowPlaying = "";
            if ((audioService != null) && (audioService.isTrackLoaded()))
            {
               String trackTitle = audioService.getNowPlayingText();
               // The no_track placeholder is not shared.
               if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false))
               {
                  nowPlaying = getString(R.string.listening_to, trackTitle);
               }

               AudioItem audioItem = audioService.getCurrentItem();
               if ((audioItem != null) && audioItem.isRemote())
               {
                  if (nowPlaying.length() > 0)
                  {
                     nowPlaying += " ";
                  }
                  nowPlaying += audioItem.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               nowPlaying = formatNowPlaying(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0)
            {
               nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(shareIntent);
            processed = true;
            break;
         }

         // processed stays false for the shuffle items, so super.onOptionsItemSelected also
         // receives them.
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            processed = true;
            break;
         }
      }

      return processed ? true : super.onOptionsItemSelected(item);
   }

   /**
    * Saves the list position on each pause.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      savePlaybackState();

      configRetained = false;
   }

   /**
    * Fills a managed dialog just before it shows. For track info it sets the title and shows or
    * hides each optional row; for the progress dialog it starts the fetch that matches the item
    * type.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == TRACK_INFO_DIALOG_ID)
      {
         if (this.showingTrackInfo && (trackInfoView != null))
         {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
               String value;
               // An empty title falls back to track_has_no_title.
               if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
               {
                  value = this.trackInfoTitle;
               }
               else
               {
                  value = getString(R.string.track_has_no_title);
               }

               textView.setText(value);
            }

            // Each optional row is a heading, a divider and a text; all three show only when the
            // value is non-empty.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }

               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }

               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }

               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }

               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // Setting the scroll to Y has to be done after the layout has been updated.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  // Scrolling is posted so it runs after the text is laid out.
                  if (scrollView != null)
                  {
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }

               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == GETTING_TRACK_INFO_DIALOG_ID)
      {
         final AudioItem audioItem = trackInfoItem;
         if (audioItem != null)
         {
            // Live streams: metadata is fetched unless this uri already returned none, in which
            // case just the title is shown.
            if (audioItem.type.isLiveStream())
            {
               if (isNewHtml(audioItem.uri))
               {
                  trackInfoItem = audioItem;
                  TrackCallback callback = new TrackCallback()
                  {
                     @Override
                     public void onTrackInfoLoaded(AudioTrack trackInfo)
                     {
                        // A null result records the stream so the next request skips the network
                        // fetch.
                        if (trackInfo == null)
                        {
                           // Remember the stream that returned no metadata.
                           lastBadHtml = audioItem.uri;
                        }

                        showTrackInfo(audioItem, trackInfo);
                     }
                  };
                  StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                  infoTask = task;
                  task.execute(new String[] {audioItem.uri});
               }
               else
               {
                  showTrackInfo(audioItem, AudioTrack.empty());
               }
            }
            else
            {
               // Files and assets are fetched on each request, and the callback shows whatever
               // comes back.
               trackInfoItem = audioItem;
               TrackCallback callback = new TrackCallback()
               {
                  @Override
                  public void onTrackInfoLoaded(AudioTrack trackInfo)
                  {
                     showTrackInfo(audioItem, trackInfo);
                  }
               };

               if (audioItem.isAsset())
               {
                  AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                  infoTask = task;
                  try
                  {
                     String fileName = audioItem.uri;
                     // The playlist is still loading when the dialog is prepared again after
                     // recreation; with no folder the asset isn't found and the catch below runs.
                     String folder = (playlist != null) ? playlist.folder : null;
                     // Assets live under the playlist folder when one is set: folder "music" and
                     // file "a.mp3" give "music/a.mp3".
                     String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + fileName) : fileName;
                     // openFd throws IOException when the asset is missing or stored compressed.
                     task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                  }
                  catch (IOException e)
                  {
                     // On failure the fetch is abandoned and the dialog shows just the title
                     // through a null result.
                     e.printStackTrace();
                     infoTask = null;
                     trackInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public final void run()
                           {
                              showTrackInfo(audioItem, null);
                           }
                        });
                     }
                  }
               }
               else
               {
                  FileTrackInfoTask task = new FileTrackInfoTask(callback);
                  infoTask = task;
                  task.execute(new String[] {audioItem.uri});
               }
            }
         }
         else
         {
            // No item, for example after a cancelled fetch: the progress dialog is removed in a
            // later post, after this show has finished.
            if (handler != null)
            {
               handler.post(new Runnable()
               {
                  @Override
                  public final void run()
                  {
                     removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                  }
               });
            }
         }
      }
   }

   /**
    * Checks the radio items that match the stored shuffle and repeat modes each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
      if (parentItem != null)
      {
         SubMenu subMenu = parentItem.getSubMenu();
         if (subMenu != null)
         {
            MenuItem menuItem = subMenu.findItem((this.getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      parentItem = menu.findItem(R.id.repeat_mode);
      if (parentItem != null)
      {
         SubMenu subMenu = parentItem.getSubMenu();
         if (subMenu != null)
         {
            Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();

            int resId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  resId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  resId = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }

            MenuItem menuItem = subMenu.findItem(resId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Finishes the storage permission step: an empty grantResults means the request was interrupted
    * and counts as denied. The stored track index picks the track, and both pending fields are
    * reset afterward.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case REQUEST_CODE_RINGTONE:
         {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case REQUEST_CODE_NOTIFICATION_SOUND:
         {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case REQUEST_CODE_ALARM_SOUND:
         {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // It's time to reset the permission request fields.
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
   }

   /**
    * On return from stopped with an expandable playlist, asks the manager's status: EXPANDED runs
    * a new expansion, SAVED reloads the saved copy with the one-day age limit, and any other
    * status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdHelper.onActivityRestart();

         // Get the playlist status from the playlist manager.
         final PlaylistStatus status = Audio488685_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            // Load the saved playlist, which will be expanded again if it's too old.
            loadPlaylist(PLAYLIST_MAX_AGE);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Marks that a configuration change retains this instance; onPause clears the mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configRetained = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves track info state, the refresh flags and the status text; a pending fetch is stored only
    * when one exists, and the dialog's scroll offset is read from its live view while it shows.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (trackInfoItem != null)
      {
         outState.putParcelable(STORED_TRACK_INFO_GETTING, trackInfoItem);
      }

      outState.putString(STORED_TRACK_INFO_LAST_BAD_HTML, lastBadHtml);

      outState.putBoolean(STORED_TRACK_INFO_SHOWING, this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
         View scrollview = trackInfoView.findViewById(R.id.scrollview);
         if (scrollview != null)
         {
            trackInfoScrollY = scrollview.getScrollY();

            outState.putInt(STORED_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
         }
      }

      outState.putString(STORED_TRACK_INFO_TITLE, this.trackInfoTitle);
      outState.putString(STORED_TRACK_INFO_ALBUM, this.trackInfoAlbum);
      outState.putString(STORED_TRACK_INFO_ARTIST, this.trackInfoArtist);
      outState.putString(STORED_TRACK_INFO_YEAR, this.trackInfoYear);
      outState.putString(STORED_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
      outState.putString(STORED_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

      outState.putBoolean(STORED_START_REFRESH_PROGRESS, this.refreshPending);
      outState.putBoolean(STORED_NEED_REFRESH_ACTION, this.needRefreshAction);
      outState.putBoolean(STORED_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
      outState.putString(STORED_STATUS_TEXT, this.statusText);
   }

   /**
    * Binds both services once per start cycle, registers the three local receivers and redraws the
    * controls; the bind callbacks arrive later and redraw them again.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to AudioService
      if ((this.serviceBound == false) && (this.serviceBindRequested == false))
      {
         this.serviceBindRequested = true;

         // START action with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if it is not
         // running.
         Intent intent = new Intent("com.DORVOTO.kompakdev.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.DORVOTO.kompakdev.extra.PLAYER_TYPE", 0);

         bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         // The cache service binds in the same step, so both request flags are set together.
         bindService(new Intent("com.DORVOTO.kompakdev.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
         this.cacheBindRequested = true;
      }

      // Create a broadcast receiver to let the activity know when the service's state changes.
      if (this.audioServiceReceiver == null)
      {
         // Service broadcasts for state, now-playing text, position, track change and error, all
         // handled by AudioServiceReceiver.
         IntentFilter intentFilter = new IntentFilter("com.DORVOTO.kompakdev.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.DORVOTO.kompakdev.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.DORVOTO.kompakdev.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.DORVOTO.kompakdev.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.DORVOTO.kompakdev.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null)
         {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
         }
      }

      // Create a broadcast receiver to let the activity know when ringtone setting is done.
      if (this.setRingtoneReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.DORVOTO.kompakdev.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.DORVOTO.kompakdev.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null)
         {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
         }
      }

      // Create a broadcast receiver to let the activity know when the playlist manager is done.
      if (this.playlistManagerReceiver == null)
      {
         // Manager results: loaded, not loaded, saved, expanded and error.
         IntentFilter intentFilter = new IntentFilter("com.DORVOTO.kompakdev.Audio488685.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.DORVOTO.kompakdev.Audio488685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.DORVOTO.kompakdev.Audio488685.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.DORVOTO.kompakdev.Audio488685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.DORVOTO.kompakdev.Audio488685.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null)
         {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
         }
      }

      refreshPlaybackUi();
   }

   /**
    * Undoes onStart: saves an expandable playlist unless the manager is already saving or
    * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and drops
    * cached views.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      // Save the playlist whenever the activity goes into the stopped state.
      if (playlistExpandable && (Audio488685_PlaylistManager.isSavingOrExpanding(this) == false))
      {
         savePlaylist();
      }

      // Cancelling and clearing the task lets the next start cycle run a new sync.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbind from AudioService
      if (this.serviceBound || this.serviceBindRequested)
      {
         // A bind whose connection has not arrived yet is undone too. Resetting
         // serviceBindRequested lets the next onStart bind again.
         unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }
      if (this.cacheBound || this.cacheBindRequested)
      {
         unbindService(this.cacheConnection);
         this.cacheBound = false;
         this.cacheBindRequested = false;
      }

      if (this.audioServiceReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null)
      {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Cached views are dropped so the next start looks them up again.
      trackTitleView = null;
      seekBar = null;

      // Collapsing the refresh item also clears refreshPending.
      stopRefreshAnimation();
   }

   /**
    * Colors the controls bar with the toolbar color unless it equals the no-color sentinel, then
    * recolors the controls from the body text color.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int textBodyColor)
   {
      // Apply the toolbar color as the controls' background.
      if (toolbarColor != CUSTOM_BACKGROUND_COLOR_NONE)
      {
         controlsBackgroundColor = toolbarColor;

         LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if (linearLayout != null)
         {
            linearLayout.setBackgroundColor(controlsBackgroundColor);
         }
      }

      applyToolbarTheme(textBodyColor);
   }

   /**
    * Fixed values read by the base class for analytics.
    */
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio488685_activity_title);
   }

   /**
    * The same array onCreate searches to find activityIndex.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Delegates to the shared static checker with the material style name.
    */
   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Sets audio_main, which must hold the ids looked up in onCreate, including recycler, which is
    * used without a null check.
    */
   @Override
   protected void setContentView()
   {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.DORVOTO.kompakdev.SetRingtoneService.RINGTONE_SET".equals(action) == true)
         {
            // The ringtone has been set.
         }
         else if ("com.DORVOTO.kompakdev.SetRingtoneService.ERROR".equals(action) == true)
         {
            // There was an error trying to set the ringtone.
         }
      }
   }

   /**
    * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
    * reapply the stored repeat and shuffle modes, sync it into the service and show it; NOT_LOADED
    * starts an expansion, and an ERROR_EXPANDING status stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.DORVOTO.kompakdev.Audio488685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before playlist is replaced: the service gets the new playlist when it has
            // none or holds a copy of the old activity list.
            final boolean syncPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
            Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

            Playlist resultPlaylist = Audio488685_PlaylistManager.getCurrentPlaylist();
            if (resultPlaylist != null)
            {
               playlist = resultPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               updateAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // A loaded playlist is written back at once, carrying the modes just applied.
               savePlaylist();

               if (syncPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.trackChangeCount = 0;
               }

               // Only the load path redraws the controls and resumes the paused blink; the expand
               // path instead stops the refresh animation.
               refreshPlaybackUi();

               if ((audioService != null) && isPlayingPlaylist()
                   && (audioService.getState() == AudioService.AudioServiceState.Paused))
               {
                  startTitleBlink();
               }
            }
         }
         else if ("com.DORVOTO.kompakdev.Audio488685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else if ("com.DORVOTO.kompakdev.Audio488685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            final boolean syncPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
            Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

            Playlist resultPlaylist = Audio488685_PlaylistManager.getCurrentPlaylist();
            if (resultPlaylist != null)
            {
               playlist = resultPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               updateAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (syncPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.trackChangeCount = 0;
               }
            }

            stopRefreshAnimation();
         }
         else if ("com.DORVOTO.kompakdev.Audio488685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.DORVOTO.kompakdev.Audio488685.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.DORVOTO.kompakdev.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               // valueOf throws IllegalArgumentException for a status name that matches no
               // constant.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  {
                     break;
                  }

                  case ERROR_EXPANDING:
                  {
                     stopRefreshAnimation();
                     break;
                  }

                  default:
                  {
                     break;
                  }
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Updates the controls from AudioService broadcasts, ignoring every broadcast while the service
    * plays some other playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlayingPlaylist())
         {
            return;
         }

         if ("com.DORVOTO.kompakdev.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.DORVOTO.kompakdev.extra.STATE");
            switch (AudioService.AudioServiceState.valueOf(state))
            {
               // Preparing shows the new track's text, the pause button and a zeroed bar; Stopped
               // resets the bar and clears a real title; Playing does a full redraw; Paused shows
               // play and starts the blink.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }

               case Stopped:
               {
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopTitleBlink();
                  // A stopped player blanks the title unless the placeholder is showing.
                  if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               }

               case Playing:
               {
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  break;
               }

               case Paused:
               {
                  updatePlayPauseButtons(false);
                  startTitleBlink();
                  break;
               }

               default:
               {
                  break;
               }
            }

            // Each state change redraws the rows, which are drawn from the playlist's state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.DORVOTO.kompakdev.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.DORVOTO.kompakdev.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.DORVOTO.kompakdev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.DORVOTO.kompakdev.extra.NOW_PLAYING_TEXT");
            if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
            {
               // While stopped, non-empty text is blanked when the title is not already the
               // placeholder; empty text becomes no_track.
               if ((audioService != null) && (audioService.getState() == AudioService.AudioServiceState.Stopped)
                   && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }
            else
            {
               nowPlayingText = getString(R.string.no_track);
            }

            setTrackTitle(nowPlayingText);
         }
         else if ("com.DORVOTO.kompakdev.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.DORVOTO.kompakdev.broadcast.ERROR".equals(action))
         {
            // An error message replaces the title.
            String errorMessage = intent.getStringExtra("com.DORVOTO.kompakdev.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Background pass that lines up cache entries with storage and playback. An entry marked as in
    * the system cache loses that flag when its file is gone; a DOWNLOADED entry gains the flag
    * when its file exists or drops to NONE; queued entries start downloading when DownloadPolicy
    * allows; playing or streaming entries that are not the current track become STOPPED. Returns
    * whether any entry changed.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio488685 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean stateChanged = false;

         if ((currentPlaylist != null) && (activity.audioCacheService != null))
         {
            String storageState = Environment.getExternalStorageState();
            // Read-only media counts as available because only file existence is checked.
            boolean isStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) ||
                                         Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

            // Check to see if the downloads are restricted because of the network status.
            boolean isDownloadingAllowed = DownloadPolicy.isAllowed();

            if (activity.audioService != null)
            {
               // The current-track updates apply only when the service is playing this playlist.
               boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem serviceAudioItem;
               if (isPlayingPlaylist)
               {
                  serviceAudioItem = activity.audioService.getCurrentItem();
               }
               else
               {
                  serviceAudioItem = AudioItem.empty();
               }

               final int listLength = activity.playlist.size();
               // isCancelled is checked for each item so the cancel in onStop ends the pass early.
               for (int i = 0; i < listLength && !isCancelled(); i++)
               {
                  final AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem == null)
                  {
                     continue;
                  }

                  String trackFileName = audioItem.uri;
                  boolean audioItemMatchesServiceAudioItem;
                  if ((serviceAudioItem != null) && (audioItem.uri != null) && (serviceAudioItem.uri != null))
                  {
                     // Tracks match the service item by file name, ignoring case, through
                     // AudioItem.getFileName.
                     audioItemMatchesServiceAudioItem = AudioItem.getFileName(audioItem.uri).equalsIgnoreCase(AudioItem.getFileName(serviceAudioItem.uri));
                  }
                  else
                  {
                     audioItemMatchesServiceAudioItem = false;
                  }

                  // Check the track's cache file availability and fix the cache item state value if necessary.
                  if (activity.audioCacheService.hasItem(trackFileName))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getItem(trackFileName);
                     if (cacheItem.inSystemCache)
                     {
                        if (!(isStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                        {
                           // The item is no longer available in the cache, so reset the state.
                           activity.audioCacheService.setItemFlag(trackFileName, false);
                           stateChanged = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                     {
                        if (isStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                        {
                           activity.audioCacheService.setItemFlag(trackFileName, true);
                        }
                        else
                        {
                           // The file is no longer available, so reset the item's cache status.
                           activity.audioCacheService.setItemStatus(trackFileName, CacheItem.CacheItemState.NONE);
                        }

                        // stateChanged is set for every DOWNLOADED entry checked, whether or not
                        // its flag changed.
                        stateChanged = true;
                     }

                     CacheItem.CacheItemState cacheItemState = cacheItem.state;
                     if (isDownloadingAllowed && (cacheItemState == CacheItem.CacheItemState.QUEUED))
                     {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                           activity.audioCacheService.download(audioItem.uri);
                        }
                     }
                     else if (((cacheItemState == CacheItem.CacheItemState.PLAYING) || (cacheItemState == CacheItem.CacheItemState.STREAMING))
                              && (!isPlayingPlaylist || !audioItemMatchesServiceAudioItem))
                     {
                        activity.audioCacheService.setItemStatus(trackFileName, CacheItem.CacheItemState.STOPPED);
                        stateChanged = true;
                     }
                  }

                  // The current track's entry follows the player: STREAMING or PLAYING while
                  // playing, PAUSED while paused.
                  if (isPlayingPlaylist && audioItemMatchesServiceAudioItem)
                  {
                     // Fix the state of the track that's playing if it doesn't match the cache state.
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                        {
                           activity.audioCacheService.setItemStatus(trackFileName, CacheItem.CacheItemState.STREAMING);
                        }
                        else
                        {
                           activity.audioCacheService.setItemStatus(trackFileName, CacheItem.CacheItemState.PLAYING);
                        }

                        stateChanged = true;
                     }
                     else if (activity.audioService.isPaused())
                     {
                        activity.audioCacheService.setItemStatus(trackFileName, CacheItem.CacheItemState.PAUSED);
                        stateChanged = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service only the file checks run; entries whose files are still present
               // are skipped.
               final int listLength = activity.playlist.size();
               for (int i = 0; i < listLength && !isCancelled(); i++)
               {
                  final AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem == null)
                  {
                     continue;
                  }

                  String trackFileName = audioItem.uri;
                  if (activity.audioCacheService.hasItem(trackFileName))
                  {
                     final CacheItem cacheItem = activity.audioCacheService.getItem(trackFileName);
                     if (cacheItem.inSystemCache)
                     {
                        if (isStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                        {
                           continue;
                        }

                        // The item is no longer available in the cache, so reset the state.
                        activity.audioCacheService.setItemFlag(trackFileName, false);
                     }
                     else
                     {
                        if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
                        {
                           continue;
                        }

                        if (isStorageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                        {
                           activity.audioCacheService.setItemFlag(trackFileName, true);
                        }
                        else
                        {
                           // The file is no longer available, so reset the item's cache status.
                           activity.audioCacheService.setItemStatus(trackFileName, CacheItem.CacheItemState.NONE);
                        }
                     }

                     stateChanged = true;
                  }
               }
            }
         }

         return stateChanged;
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Redraws the rows on the UI thread when the pass changed anything and the list still
       * exists.
       */
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean stateChanged = (Boolean)result;
         if (!isCancelled() && stateChanged && (activity.recyclerView != null))
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
