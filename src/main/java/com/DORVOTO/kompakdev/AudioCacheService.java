/*
 * Keeps an in-memory map of cached audio files for one named cache file at a time and passes the
 * slow work to other services: AudioCacheLoader reads a cache file, AudioCacheSaver writes it,
 * FileDownloader fetches audio, and AudioCacheUpdater records downloads tagged for a different
 * cache file. Those services answer with local broadcasts. The four inner receivers registered in
 * onCreate turn these into status changes on the map, counter updates and the service's own
 * AudioCache broadcasts. Work arrives through onStartCommand actions or through the AudioCacheApi
 * methods reached by binding. A static registry maps cache file names to their maps, and
 * startSaving registers the map before handing only its name to the saver. Modification and save
 * timestamps decide when a save is needed, and a count of active downloads keeps the service in
 * the foreground until the last one reports back.
 */
package com.DORVOTO.kompakdev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi so that bound clients, through the ServiceBinder returned by onBind,
 * call the same methods that the start actions reach.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Static, so it outlives any one service instance. It stays null until registerCache first
     * gets a non-empty name, and is then created as a ConcurrentHashMap keyed by cache file name.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * Turns the map's deletion result for one file into a DELETED broadcast on success, or into an
     * ERROR broadcast with a localized message on failure. The same listener is attached to every
     * map this service takes over, in openCache, onCreate and the loader receiver.
     */
    private AudioCacheMap.FileDeletionListener cacheListener =
        new AudioCacheMap.FileDeletionListener()
        {
            @Override
            public void onFileDeleted(String fileRef, String filePath, boolean status)
            {
                if(status)
                    broadcastDeleted(fileRef,filePath);
                else
                {
                    // The same formatted unable_to_delete_file text that deleteCachedFile sends
                    // when its own deletion fails.
                    final String msg = getString(R.string.unable_to_delete_file,filePath);
                    broadcastErrorFor(fileRef,msg);
                }
            }
        };

    /**
     * Assigned in onCreate. Every broadcast method sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the current map belongs to, empty until openCache sets it. Downloader
     * reports are matched against it, and LOAD_CACHE and SAVE_CACHE fall back to it when the
     * intent has no name.
     */
    String currentFileName = "";
    /**
     * Created with only the deletion listener, because instance fields initialize in text order
     * and statusChangeListener is still null at this point. onCreate attaches the status listener.
     * openCache and the loader receiver may swap in a registered map, and onDestroy sets this to
     * null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, set by startSaving and cleared to empty by the saver receiver
     * when SAVED, CANCELLED or ERROR arrives for that name. Until then, a second save of the same
     * name is dropped.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, set by startLoading and cleared by the loader receiver when
     * that load ends, so a repeated request for the same name is ignored meanwhile.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Built lazily by getNotificationBuilder and reused, so text and progress set by one caller
     * remain on it for the next.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Wall-clock time of the last status change or completed load. hasUnsavedChanges compares it
     * with lastSavedTime.
     */
    private long lastModifiedTime;
    /**
     * Start time, not finish time, of the most recent save that reported SAVED.
     */
    private long lastSavedTime;
    /**
     * Taken when startSaving hands a save off, and copied into lastSavedTime only when that save
     * reports SAVED.
     */
    private long savingStartTime;
    /**
     * URIs with a download in flight, added by downloadFile and by DOWNLOADING reports. The set is
     * set back to null, not left empty, when its last URI is removed, which is why isPending and
     * the receivers check for null.
     */
    private Set<String> pendingUris;
    /**
     * When not null, it is told of each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusListener listener;
    /**
     * Load to start once the save in progress ends. Each saver report that ends the save starts it
     * and clears it, and startLoading also clears it when that name is loaded directly.
     */
    private String nextFileName = "";
    /**
     * Downloads started by downloadFile that have not yet reported an end. Only downloadFile
     * raises it; the receivers lower it, clamp it at zero, and at zero save changes and leave the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Attached to each map the service uses. Every status change marks the data as modified and is
     * rebroadcast as STATUS_CHANGE, carrying the state's enum name and the file reference.
     */
    private AudioCacheApi.StatusListener statusChangeListener =
        new AudioCacheApi.StatusListener()
        {
            @Override
            public void onStatusChanged(String fileRef, CacheItem.CacheItemState status)
            {
                // Stamped before anything else so that hasUnsavedChanges turns true, and the next
                // saveIfChanged or ONLY_IF_CHANGED save writes this change.
                lastModifiedTime = System.currentTimeMillis();

                Intent intent = new Intent();
                intent.setAction("com.DORVOTO.kompakdev.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.DORVOTO.kompakdev.extra.STATUS",status.name());
                intent.putExtra("com.DORVOTO.kompakdev.extra.FILE", fileRef);
                localBroadcastManager.sendBroadcast(intent);
                // notify the outer listener
                if(listener!=null)
                    listener.onStatusChanged(fileRef,status);
            }
        };
    /**
     * A null or empty name is ignored. A non-null map is stored under the name and replaces any
     * earlier one, while a null map removes the entry. For example, registerCache("a", m) followed
     * by registerCache("a", null) leaves nothing under "a".
     */
    public static void registerCache(String filename,AudioCacheMap cache)
    {
        if(filename!=null&&filename.length()>0)
        {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null)
            {
                if (cache != null)
                    cacheRegistry.put(filename, cache);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }
    /**
     * Reads the flag that markNotFound writes, under notfound_ plus the name in the private
     * AudioCacheService preferences. An empty name or an unset flag gives false. It expects a
     * non-null name, since it reads the length first.
     */
    static boolean isMarkedNotFound(Context context, String filename)
    {
        if(filename.length()>0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                return preferences.getBoolean("notfound_" + filename, false);
        }
        return false;
    }
    /**
     * Saves the current map under currentFileName only while hasUnsavedChanges is true. It is
     * called when the active-download count reaches zero and from onDestroy.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges())
        {
            startSaving(currentFileName,cache);
        }
    }
    /**
     * Ignores a null or empty name or a null map, and drops a request whose name equals the save
     * already running. Otherwise it registers the map, records the name and start time, and starts
     * AudioCacheSaver, passing only the name in the intent.
     */
    private void startSaving(String filename,AudioCacheMap cache)
    {
        if(filename!=null&&filename.length()>0&&cache!=null)
        {
            if(filename.equals(savingFileName))
            {
                return;
            }
            // save in the AudioCacheSaver service
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is put in the registry under that
            // name before the saver is started.
            registerCache(filename,cache);
            intent.putExtra("com.DORVOTO.kompakdev.extra.FILENAME", filename);
            savingFileName = filename;
            // Taken before the start, so a status change that arrives while the save runs is later
            // than this stamp and still counts as unsaved after SAVED.
            savingStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService before it.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Forwards to the map. With no map, as after onDestroy, the call does nothing.
     */
    public final void updateProgress(String fileRef,int progress)
    {
        if(cache!=null)
            cache.setProgress(fileRef,progress);
    }
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if(filename!=null&&filename.length()>0&&cacheRegistry!=null)
            return cacheRegistry.get(filename);
        return null;
    }
    /**
     * Writes true under notfound_ plus the name. apply stores the value asynchronously, so the
     * calling receiver does not wait on disk. Nothing in this class clears the flag again.
     */
    private static void markNotFound(Context context,String filename)
    {
        if(filename!=null&&filename.length()>0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }
    /**
     * Forwards to the map. The map's status listener then stamps the change time and broadcasts
     * STATUS_CHANGE.
     */
    public final void setItemStatus(String fileRef, CacheItem.CacheItemState status)
    {
        if(cache!=null)
            cache.setStatus(fileRef,status);
    }
    /**
     * Compares wall-clock stamps. For example, modified at 5000 and last saved at 4000 gives true;
     * once a save started at 6000 reports SAVED it gives false.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastModifiedTime>lastSavedTime);
    }
    /**
     * Uses the audio_cache channel that onCreate creates on O and later. Callers set content text,
     * and in the progress case a progress bar, on this shared builder before calling build.
     * downloadFile resets only the text to empty.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // build once and reuse for the progress updates
        if(notificationBuilder==null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingUri(String fileRef)
    {
        if(pendingUris==null)
            pendingUris = new ArraySet<>();
        pendingUris.add(fileRef);
    }
    /**
     * Sends ERROR with an empty FILE and no message. It is used when a failure has no file name or
     * no text to report.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.DORVOTO.kompakdev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.DORVOTO.kompakdev.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends ERROR carrying both the message and the file reference. The downloader receiver builds
     * the same intent inline.
     */
    final void broadcastErrorFor(String fileRef, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.DORVOTO.kompakdev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.DORVOTO.kompakdev.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.DORVOTO.kompakdev.extra.FILE", fileRef);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Tells listeners that the named cache file is loaded, after the map for it has become
     * current.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.DORVOTO.kompakdev.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.DORVOTO.kompakdev.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The FROM_URI and TO_PATH extras match the ones the service forwards from FileDownloader and
     * AudioCacheUpdater reports.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.DORVOTO.kompakdev.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.DORVOTO.kompakdev.extra.FROM_URI", fromUri);
        intent.putExtra("com.DORVOTO.kompakdev.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same extras as DOWNLOADED. fromUri is the map key, and toPath is the file that was
     * removed.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.DORVOTO.kompakdev.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.DORVOTO.kompakdev.extra.FROM_URI", fromUri);
        intent.putExtra("com.DORVOTO.kompakdev.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used by both the loader and the saver receivers, so FILENAME may name either a load or a
     * save.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.DORVOTO.kompakdev.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.DORVOTO.kompakdev.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * False for a null URI or when no download is pending at all.
     */
    final boolean isPending(String fileRef)
    {
        return pendingUris!=null&&fileRef!=null&&pendingUris.contains(fileRef);
    }
    /**
     * Ignores a null or empty name and a repeat of the load already running. A direct load of the
     * queued name also clears nextFileName, so the saver receivers do not start it a second time.
     */
    final void startLoading(String filename)
    {
        if(filename!=null&&filename.length()>0)
        {
            if(filename.equals(loadingFileName))
            {
                return;
            }
            // load in the AudioCacheLoader service
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.DORVOTO.kompakdev.extra.FILENAME", filename);
            loadingFileName = filename;
            // A plain startService here, unlike the foreground start used for saves and updater
            // requests.
            startService(intent);
            if(filename.equals(nextFileName))
                nextFileName = "";
        }
    }
    /**
     * Makes the map registered for filename current, creating, registering and loading a new one
     * when none exists. Given a registered map, it takes over that map's listeners. If isEphemeral
     * is set and a different map is current, it calls merge on the registered map with the current
     * one before replacing it. The loader receiver calls it with true on LOADED.
     */
    final void openCache(String filename,boolean isEphemeral)
    {
        AudioCacheMap originalCache = getCache(filename);
        if(originalCache==null)
        {
            // no cache is registered under this name; create a new one and register it
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = statusChangeListener;
            registerCache(filename,cache);
            // queue a background load
            startLoading(filename);
        }
        else
        {
            // attach this service's callbacks to the registered cache
            originalCache.deletionListener  = cacheListener;
            originalCache.statusListener = statusChangeListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already current.
            if(isEphemeral&&cache!=null&&originalCache!=cache)
                originalCache.merge(cache);
            cache = originalCache;
        }
        // Set last on both paths, so that later downloads tag their AUDIO_CACHE_FILENAME with this
        // name.
        currentFileName = filename;
    }
    /**
     * Does no change check: the save starts unless a save under the same name is already running.
     */
    final void saveCache(String filename)
    {
        startSaving(filename,cache);
    }
    /**
     * Returns true when a download is started, is already pending, or the file is already on disk;
     * in the last case the autoplay intent, when permitted, is sent at once. Only a download handed
     * to FileDownloader raises activeDownloads and puts the service in the foreground. The
     * receivers lower the count on DOWNLOADED, CANCELLED or ERROR and leave the foreground at zero.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean permitAutoPlay, PendingIntent pendingIntent)
    {
        // A URI already handed to the downloader is reported as started, and no second request is
        // sent.
        if (isPending(fromUri))
            return true;
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            // With overwrite set, the cached copy is skipped and the file is fetched again.
            if (!overwrite && cache.isInCache(fromUri))
            {
                // we currently have the file according to the map and will
                // check whether the file exists on the filesystem
                final String filePath = cache.getFilePath(fromUri);
                final File file = new File(filePath);
                // If the map records the file but it is missing on disk, control falls through to
                // a new download.
                if (file.exists())
                {
                    // Marks the item READY, announces ALREADY_IN_CACHE with the path found, and
                    // returns without touching activeDownloads or the notification.
                    cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.DORVOTO.kompakdev.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.DORVOTO.kompakdev.extra.FROM_URI", fromUri);
                    intent.putExtra("com.DORVOTO.kompakdev.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(intent);
                    // The autoplay intent is sent here because no downloader report will follow
                    // for this URI. A cancelled intent is ignored and true is still returned.
                    if (permitAutoPlay && pendingIntent != null)
                    {
                        try
                        {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e)
                        {
                            // fail silently
                        }
                    }
                    return true;
                }
            }
            // When DownloadPolicy refuses, nothing is changed and the method returns false.
            if (DownloadPolicy.isAllowed())
            {
                // ask the FileDownloader service to download the file
                cache.setStatus(fromUri, CacheItem.CacheItemState.QUEUED);
                File dir = new File(cache.getDirectory());
                // mkdirs leaves an existing directory as it is, so calling it on every download is
                // harmless.
                dir.mkdirs();
                // The new path is stored in the map first, and the TO_PATH extra reads it back
                // from the map.
                String toPath = cache.createFilePath(fromUri);
                cache.setFilePath(fromUri, toPath);
                String acceptHeader = "audio/*";
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.DORVOTO.kompakdev.extra.FROM_URI", fromUri);
                intent.putExtra("com.DORVOTO.kompakdev.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.DORVOTO.kompakdev.extra.ACCEPT_HEADER", acceptHeader);
                intent.putExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY", permitAutoPlay);
                // Tags the request with the current cache name, so the receiver can tell whether a
                // report belongs to this map or must be forwarded to AudioCacheUpdater.
                intent.putExtra("com.DORVOTO.kompakdev.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.DORVOTO.kompakdev.extra.TIMESTAMP", System.currentTimeMillis());
                if(pendingIntent!=null)
                    intent.putExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY_INTENT", pendingIntent);
                // OVERWRITE is sent as false on every request. The caller's overwrite only decides
                // whether the cached copy is skipped above.
                intent.putExtra("com.DORVOTO.kompakdev.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.DORVOTO.kompakdev.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Clears any text left from an earlier download before the notification is built.
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises first, then the service enters the foreground, then the request
                // starts and the URI becomes pending. For example, two downloads give a count of
                // 2, and because they share one notification id the second startForeground
                // replaces the first notification.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPendingUri(fromUri);
                return true;
            }
        }
        return false;
    }
    /**
     * Shorthand for a download with no overwrite, no autoplay and no intent.
     */
    public final boolean download(String fromUri)
    {
        return downloadFile(fromUri,false,false,null);
    }
    /**
     * Returns false unless there is a map, a non-empty URI, permission from DownloadPolicy and an
     * entry the map marks as cached. An empty stored path leaves the map unchanged but still
     * returns true.
     */
    public final boolean deleteCachedFile(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0 && DownloadPolicy.isAllowed() && cache.isInCache(fromUri))
        {
            // we currently have the file according to the map and will
            // check whether the file exists on the filesystem
            final String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0)
            {
                final File file = new File(filePath);
                if (file.exists())
                {
                    // The map that recorded the file is cleared even when this service is
                    // destroyed before the deletion ends.
                    final AudioCacheMap fileCache = cache;
                    // True here means only that the deletion was handed off. Success or failure
                    // comes later, as a DELETED or ERROR broadcast.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onDeleted(boolean isSuccessful)
                        {
                            if (isSuccessful)
                            {
                                fileCache.setInCache(fromUri, false);
                                fileCache.setStatus(fromUri, CacheItem.CacheItemState.READY);
                                broadcastDeleted(fromUri,filePath);
                            }
                            else
                            {
                                final String msg = getString(R.string.unable_to_delete_file,filePath);
                                broadcastErrorFor(fromUri,msg);
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                    return true;
                }
                // The file is already gone, so only the map is updated and no broadcast is sent.
                cache.setInCache(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheItemState.READY);
            }
            return true;
        }
        return false;
    }
    /**
     * With no map, CacheItem.empty() is returned, so this branch never gives null.
     */
    public final CacheItem getItem(String fileRef)
    {
        if(cache!=null)
            return cache.getItem(fileRef);
        return CacheItem.empty();
    }
    /**
     * False when no map is current, as after onDestroy.
     */
    public final boolean hasItem(String fileRef)
    {
        if(cache!=null)
            return cache.hasItem(fileRef);
        return false;
    }

    /**
     * Reports the map's cached flag, which can stay true after the file has vanished. downloadFile
     * checks the disk as well.
     */
    public final boolean isInCache(String fileRef)
    {
        if(cache!=null)
            return cache.isInCache(fileRef);
        return false;
    }
    /**
     * Returns an empty string, not null, when no map is current.
     */
    public final String getFilePath(String fileRef)
    {
        if(cache!=null)
            return cache.getFilePath(fileRef);
        return "";
    }

    /**
     * Where a file of the cache directory is, by its name.
     */
    public final String getCacheFilePath(String fileName)
    {
        // Falls back to the directory of AudioCacheMap.EMPTY when no map is current, so a path is
        // still produced after onDestroy.
        if(cache!=null)
            return new File(cache.getDirectory(),fileName).getPath();
        return new File(AudioCacheMap.EMPTY.getDirectory(),fileName).getPath();
    }
    /**
     * Sets only the cached flag. The status is left as it is.
     */
    public final void setItemFlag(String fileRef, boolean inCache)
    {
        if(cache!=null)
            cache.setInCache(fileRef,inCache);
    }
    /**
     * Dispatches on the action string. START and SET_ITEM do nothing beyond starting the service.
     * Every path returns START_NOT_STICKY, so after the process is killed the service is not
     * restarted just to receive a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action=intent.getAction();
        if(action.equals("com.DORVOTO.kompakdev.AudioCache.action.START"))
        {
        }
        else if(action.equals("com.DORVOTO.kompakdev.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name. With neither,
            // startLoading ignores the request.
            if((filename==null||filename.length()==0)&&currentFileName!=null&&currentFileName.length()>0)
                filename = currentFileName;
            startLoading(filename);
        }
        else if(action.equals("com.DORVOTO.kompakdev.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FILENAME");
            if((filename==null||filename.length()==0)&&currentFileName!=null&&currentFileName.length()>0)
                filename = currentFileName;
            // Defaults to false, so a SAVE_CACHE without the extra always saves unless that name
            // is already saving.
            boolean onlyIfChanged = intent.getBooleanExtra("com.DORVOTO.kompakdev.extra.ONLY_IF_CHANGED",false);
            // With ONLY_IF_CHANGED, a save runs only when something changed since the last save
            // that reported SAVED started.
            if(!onlyIfChanged||hasUnsavedChanges())
                saveCache(filename);
        }
        else if(action.equals("com.DORVOTO.kompakdev.AudioCache.action.SET_ITEM"))
        {
        }
        else if(action.equals("com.DORVOTO.kompakdev.AudioCache.action.DOWNLOAD"))
        {
            String fromUri=intent.getStringExtra("com.DORVOTO.kompakdev.extra.FROM_URI");
            boolean overwrite=intent.getBooleanExtra("com.DORVOTO.kompakdev.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY",false);
            // A missing AUTOPLAY_INTENT reads as null, which downloadFile accepts.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY_INTENT");
            // The boolean result is not used here, so a refused download sends no broadcast from
            // this path.
            downloadFile(fromUri,overwrite,autoplay,pendingIntent);
        }
        else if(action.equals("com.DORVOTO.kompakdev.AudioCache.action.DELETE"))
        {
            String fromUri=intent.getStringExtra("com.DORVOTO.kompakdev.extra.FROM_URI");
            // Its result is likewise not used. A refused deletion sends no broadcast.
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
    /**
     * First sets static state that AudioCacheMap and DownloadPolicy read. It then gets the
     * broadcaster, creates the notification channel on O and later, attaches the status listener,
     * and registers the four receivers. The broadcaster must exist before any receiver or
     * broadcast method runs.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The cache directory is a folder of the app's files; the download policy reads the network state.
        AudioCacheMap.filesDir = getFilesDir();
        DownloadPolicy.context = getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on O and later. channelId must match the audio_cache id the
        // notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, importance);
            // Low importance, hidden on the lock screen, no badge, no lights and no vibration keep
            // the download progress notification quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            // if the cache is missing or is the sentinel null object, create an empty one to use
            cache = new AudioCacheMap(cacheListener);
        }
        // Needed even for the map made by the field initializer, which ran before
        // statusChangeListener was assigned.
        cache.statusListener = statusChangeListener;
        // listen for downloader broadcasts
        if(downloaderReceiver==null)
        {
            IntentFilter intentFilter = new IntentFilter("com.DORVOTO.kompakdev.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.DORVOTO.kompakdev.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.DORVOTO.kompakdev.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.DORVOTO.kompakdev.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.DORVOTO.kompakdev.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // One receiver handles all five FileDownloader reports, DOWNLOADING and PROGRESS
            // included.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // listen for saver broadcasts
        if(saverReceiver==null)
        {
            IntentFilter intentFilter = new IntentFilter("com.DORVOTO.kompakdev.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.DORVOTO.kompakdev.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.DORVOTO.kompakdev.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset to empty so that startSaving compares against a known value from its first
                // call.
                savingFileName = "";
            }
        }
        // listen for loader broadcasts
        if(loaderReceiver==null)
        {
            IntentFilter intentFilter = new IntentFilter("com.DORVOTO.kompakdev.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.DORVOTO.kompakdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.DORVOTO.kompakdev.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.DORVOTO.kompakdev.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Reset to empty so that startLoading compares against a known value from its
                // first call.
                loadingFileName = "";
            }
        }
        // listen for updater broadcasts
        if(updaterReceiver==null)
        {
            IntentFilter intentFilter = new IntentFilter("com.DORVOTO.kompakdev.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.DORVOTO.kompakdev.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.DORVOTO.kompakdev.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered for AudioCacheUpdater's SAVED, CANCELLED and ERROR, which answer the
            // requests the downloader receiver forwards.
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    /**
     * Receivers go first, so no report arrives after the map is dropped. Any unsaved change is
     * then started through startSaving, whose answer this instance no longer hears. Last, the map
     * loses both listeners, so it keeps no reference to this service.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name before saveIfChanged lets a save already running under the same
            // name not block this final one.
            savingFileName = "";
        }
        if(loaderReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaving registers the map before the field is nulled below, so the saver can still
        // find it by name.
        saveIfChanged();

        if(cache!=null)
        {
            cache.statusListener = null;
            cache.deletionListener  = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles AudioCacheUpdater's answers, keyed by KEY rather than FROM_URI, for downloads
     * forwarded because they were tagged for another cache file. It sends autoplay, and if the URI
     * is still pending it removes it and ends one active download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.DORVOTO.kompakdev.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.DORVOTO.kompakdev.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.DORVOTO.kompakdev.extra.PATH");
                    final boolean isAutoplay = intent.getBooleanExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY", false);
                    // The autoplay intent is sent even when the URI is no longer pending here.
                    if (isAutoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                                // fail silently
                            }
                        }
                    }
                    // A pending URI also ends one active download. Otherwise only DOWNLOADED is
                    // broadcast.
                    if (isPending(fromUri))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        // Clamped at zero, so a report for a download not counted here cannot
                        // drive the count negative. Reaching zero saves any change and removes the
                        // notification.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.DORVOTO.kompakdev.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // CANCELLED and ERROR from the updater only release the pending URI and the count.
                // They send no broadcast of their own.
                String fileRef = intent.getStringExtra("com.DORVOTO.kompakdev.extra.KEY");
                if (fileRef != null && fileRef.length() > 0)
                {
                    if (isPending(fileRef))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fileRef);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.DORVOTO.kompakdev.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fileRef = intent.getStringExtra("com.DORVOTO.kompakdev.extra.KEY");
                if (fileRef != null && fileRef.length() > 0)
                {
                    if (isPending(fileRef))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fileRef);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Applies FileDownloader reports to the current map when the report's AUDIO_CACHE_FILENAME
     * equals currentFileName or the map already holds the URI. Reports for another cache file
     * whose URI is unknown here change nothing, except that DOWNLOADED is still passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.DORVOTO.kompakdev.extra.AUDIO_CACHE_FILENAME");
            // A null name gives false. For example, a download tagged "a" that arrives after
            // openCache("b") gives false, and the map is touched only if it already holds the URI.
            final boolean isCurrentFile = audioCacheFileName!=null&&audioCacheFileName.equals(currentFileName);
            if ("com.DORVOTO.kompakdev.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fileRef = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FROM_URI");
                if (fileRef != null && fileRef.length() > 0)
                {
                    // Marks the URI pending without raising activeDownloads, then rebroadcasts the
                    // report under the AudioCache action.
                    if(isCurrentFile||cache.hasItem(fileRef))
                    {
                        String filePath = intent.getStringExtra("com.DORVOTO.kompakdev.extra.TO_PATH");
                        cache.setStatus(fileRef, CacheItem.CacheItemState.DOWNLOADING);
                        addPendingUri(fileRef);
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.DORVOTO.kompakdev.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.DORVOTO.kompakdev.extra.FROM_URI",fileRef);
                        localIntent.putExtra("com.DORVOTO.kompakdev.extra.TO_PATH",filePath);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            if ("com.DORVOTO.kompakdev.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrentFile||cache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.DORVOTO.kompakdev.extra.TO_PATH");
                        // The cached flag and the DOWNLOADED status are both set before the
                        // autoplay intent and the broadcast go out.
                        cache.setInCache(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        final boolean isAutoplay = intent.getBooleanExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY", false);
                        if (isAutoplay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.DORVOTO.kompakdev.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e)
                                {
                                    // fail silently
                                }
                            }
                        }
                        // Computed before the URI leaves pendingUris, since isPending would be
                        // false afterwards. A report for the current file always lowers the count,
                        // whether it was pending or not.
                        boolean decrementDownloads =
                            isCurrentFile||isPending(fromUri);
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementDownloads)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above ran. A download tagged for another cache
                    // file but known to this map is therefore applied here and also forwarded.
                    if (!isCurrentFile)
                    {
                        // the download belongs to another cache file; let the AudioCacheUpdater record it there
                        final String toPath = intent.getStringExtra("com.DORVOTO.kompakdev.extra.TO_PATH");
                        // A missing cache name, URI or path ends the handling without forwarding.
                        if (audioCacheFileName == null || audioCacheFileName.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty())
                            return;
                        // All the downloader's extras are copied, autoplay ones included, and then
                        // KEY and PATH are added under the names that the updater's reports carry
                        // back.
                        final Intent serviceIntent = new Intent("com.DORVOTO.kompakdev.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            serviceIntent.putExtras(intent.getExtras());
                        serviceIntent.putExtra("com.DORVOTO.kompakdev.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        serviceIntent.putExtra("com.DORVOTO.kompakdev.extra.KEY", fromUri);
                        serviceIntent.putExtra("com.DORVOTO.kompakdev.extra.PATH", toPath);
                        // Started as a foreground service, as saves are.
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            }
            else if ("com.DORVOTO.kompakdev.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileRef = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FROM_URI");
                if (fileRef != null && fileRef.length() > 0)
                {
                    if(isCurrentFile||cache.hasItem(fileRef))
                    {
                        // Missing byte counts read as 0.
                        long progress = intent.getLongExtra("com.DORVOTO.kompakdev.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.DORVOTO.kompakdev.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.DORVOTO.kompakdev.extra.TO_PATH");
                        String filename = "";
                        if (filePath != null)
                        {
                            // Takes the text after the last slash, or after the last backslash
                            // when there is no slash. For example, /files/cache/track.mp3 shows as
                            // track.mp3, and a path with neither separator shows in full.
                            int loc = filePath.lastIndexOf('/');
                            if (loc < 0)
                                loc = filePath.lastIndexOf('\\');
                            filename = filePath;
                            if (loc >= 0)
                                filename = filename.substring(loc + 1);
                        }
                        // setProgress takes ints, hence the casts. Notifying under the id used by
                        // startForeground replaces the content of the foreground notification.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.DORVOTO.kompakdev.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileRef = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FROM_URI");
                if (fileRef != null && fileRef.length() > 0)
                {
                    if(isCurrentFile||cache.hasItem(fileRef))
                    {
                        // The status is set for any matching report, but the count drops only for
                        // the current file or a pending URI.
                        cache.setStatus(fileRef, CacheItem.CacheItemState.CANCELLED);
                        if (isCurrentFile||isPending(fileRef))
                        {
                            if (pendingUris != null)
                            {
                                pendingUris.remove(fileRef);
                                if (pendingUris.isEmpty())
                                    pendingUris = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.DORVOTO.kompakdev.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileRef = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FROM_URI");
                if (fileRef != null && fileRef.length() > 0)
                {
                    if(isCurrentFile||cache.hasItem(fileRef))
                    {
                        cache.setStatus(fileRef, CacheItem.CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.DORVOTO.kompakdev.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded with the URI. Otherwise the generic
                        // broadcastError is sent, and it carries no file.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.DORVOTO.kompakdev.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.DORVOTO.kompakdev.extra.ERROR_MESSAGE", errorMessage);
                            localIntent.putExtra("com.DORVOTO.kompakdev.extra.FILE", fileRef);
                            localBroadcastManager.sendBroadcast(localIntent);
                        } else
                        {
                            broadcastError();
                        }
                        if (isCurrentFile||isPending(fileRef))
                        {
                            if (pendingUris != null)
                            {
                                pendingUris.remove(fileRef);
                                if (pendingUris.isEmpty())
                                    pendingUris = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader's reports. A missing or false MERGE_AND_DELETE means a plain load
     * of a cache file. True means a file whose map is merged with the current one and then
     * removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if("com.DORVOTO.kompakdev.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                boolean isReady=false;
                String filename = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FILENAME");
                if(filename!=null&&filename.length()>0)
                {
                    // loadOnly is the inverse of MERGE_AND_DELETE and defaults to true.
                    boolean loadOnly = !intent.getBooleanExtra("com.DORVOTO.kompakdev.extra.MERGE_AND_DELETE",false);
                    if(loadOnly)
                    {
                        // A plain LOADED takes effect only for the current name. A load for
                        // another name just clears loadingFileName when it matches.
                        if(filename.equals(currentFileName))
                        {
                            openCache(filename,true);
                            if(filename.equals(nextFileName))
                                nextFileName = "";
                            // Stamped as modified so that the map just made current counts as
                            // unsaved.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                        else if(filename.equals(loadingFileName))
                            loadingFileName = "";
                    }
                    else if(filename.length()>0&&!filename.equals(currentFileName))
                    {
                        // For example, with current name "a", a merge LOADED for "b" calls merge
                        // on b's map with a's map and makes it current. It registers that map
                        // under "a", deletes file "b", marks "b" not found and removes "b" from
                        // the registry. Nothing happens when nothing is registered under "b".
                        AudioCacheMap originalCache = getCache(filename);
                        if(originalCache!=null)
                        {
                            isReady = true;
                            originalCache.deletionListener = cacheListener;
                            originalCache.statusListener = statusChangeListener;
                            if (originalCache != cache && cache != null)
                                originalCache.merge(cache);
                            cache = originalCache;
                            registerCache(currentFileName, cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File originalFile = getFileStreamPath(filename);
                            final String filePath = originalFile.getAbsolutePath();
                            if (originalFile.exists())
                            {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public void onDeleted(boolean isSuccessful)
                                    {
                                        // the result of deleting the merged file is not reported
                                    }
                                });
                                // The delete runs without waiting. The registry entry and the
                                // not-found flag are handled right after, whatever the outcome.
                                deleteTask.execute(filePath);
                            }
                            // remember that this cache file no longer exists
                            markNotFound(AudioCacheService.this, filename);
                            // remove stale cache reference from the registry
                            if (filename.length() > 0 && cacheRegistry != null)
                                cacheRegistry.remove(filename);
                        }
                    }
                    // isReady is set only on the merge path, because the plain path has already
                    // broadcast LOADED above.
                    if(isReady)
                    {
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            }
            else if("com.DORVOTO.kompakdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // On a plain load, the generic error is broadcast only for the load in progress. A
                // missing merge file is just marked not found, and markNotFound ignores a null or
                // empty name.
                String filename = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FILENAME");
                boolean loadOnly = !intent.getBooleanExtra("com.DORVOTO.kompakdev.extra.MERGE_AND_DELETE",false);
                if(loadOnly)
                {
                    if(filename !=null&&filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                else
                {
                    markNotFound(AudioCacheService.this,filename);
                }
            }
            else if("com.DORVOTO.kompakdev.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Errors on the merge path are not reported.
                String filename = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FILENAME");
                boolean loadOnly = !intent.getBooleanExtra("com.DORVOTO.kompakdev.extra.MERGE_AND_DELETE",false);
                if(loadOnly)
                {
                    if(filename !=null&&filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if("com.DORVOTO.kompakdev.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Cancellation clears the load in progress whatever MERGE_AND_DELETE says.
                String filename = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FILENAME");
                if(filename !=null&&filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Each report counts only for the save in progress. Every end clears savingFileName and then
     * starts the queued nextFileName load, if one is waiting. Only SAVED moves lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if("com.DORVOTO.kompakdev.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FILENAME");
                if(filename !=null&&filename.equals(savingFileName))
                {
                    // The stamp is the time the save started, so a change made while it ran is
                    // saved again.
                    lastSavedTime = savingStartTime;
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.DORVOTO.kompakdev.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.DORVOTO.kompakdev.extra.FILENAME",filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                    // Cleared before the queued load starts, so the same name can be saved again.
                    savingFileName = "";
                    // start a queued load, if any
                    if(nextFileName!=null&&nextFileName.length()>0)
                    {
                        // startLoading clears nextFileName itself when it starts that name. The
                        // next line also covers the case where the load is skipped as a repeat.
                        startLoading(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if("com.DORVOTO.kompakdev.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FILENAME");
                if(filename !=null&&filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    // start a queued load, if any
                    if(nextFileName!=null&&nextFileName.length()>0)
                    {
                        startLoading(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if("com.DORVOTO.kompakdev.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.DORVOTO.kompakdev.extra.FILENAME");
                if(filename !=null&&filename.equals(savingFileName))
                {
                    // Ends the save the same way as CANCELLED, but sends the generic error
                    // broadcast instead.
                    broadcastError();
                    savingFileName = "";
                    if(nextFileName!=null&&nextFileName.length()>0)
                    {
                        startLoading(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }
}
