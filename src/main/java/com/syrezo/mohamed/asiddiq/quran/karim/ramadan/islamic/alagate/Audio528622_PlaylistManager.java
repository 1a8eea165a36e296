/*
 * Runs playlist work (load, expand with extra tracks, save, cancel) on an IntentService worker
 * thread, driven by action strings in incoming intents, and reports each outcome as a local
 * broadcast. Progress is kept as a PlaylistStatus that setStatus writes both to the instance field
 * and to SharedPreferences, so the static isLoading, isBusy and isExpanding checks can read it
 * without a service instance. The loaded or expanded playlist is held in a static field shared
 * with other code through getCurrentPlaylist and setCurrentPlaylist. Cancel intents are caught in
 * onStartCommand on the main thread, ahead of the queued work, and flag the loader and builder
 * that onHandleIntent may be running.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528622_PlaylistManager extends IntentService {
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service and by callers of the static
     * accessors, and it stays set after the service is destroyed.
     */
    private static Playlist currentPlaylist;

    /**
     * SharedPreferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager";

    private static final String ACTION_PREFIX = "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public Audio528622_PlaylistManager() {
        super("Audio528622_PlaylistManager");
    }

    /**
     * Sets the max age to 0, and loadPlaylist only checks staleness when the max age is above 0,
     * so loads started by this intent never come back STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio528622_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, found no file or
     * was too old; the reason is left in the status for onHandleIntent to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;

        // The loader is stored in the shared field before load runs so that onStartCommand or
        // onDestroy can mark it CANCELLED while it works.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();

                loader.load(this, filename);
                if (!(loader.isCancelled() || (loader.state == Playlist.PlaylistLoader.State.FAILED))) {
                    // Age is measured from just before the load against the timestamp stored with
                    // the data; for example, a start of 1000 and a timestamp of 400 give an age of
                    // 600 ms.
                    final long ageMillis = startTime - loader.timestamp;

                    // A negative age means the stored timestamp is later than the start time, and
                    // that is treated as stale too; with the one-day default, a file saved 25
                    // hours earlier is also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // in currentPlaylist and sends the loaded broadcast.
                    AudioService.playlistLoaded(playlist);
                } else if (loader.state == Playlist.PlaylistLoader.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // This point is only reached after an exception. A cancelled load returns null
            // without changing the status, which stays LOADING until the caller reports it.
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus and falls back to UNKNOWN when nothing has been
     * stored yet; valueOf works because only enum names are written under this key.
     */
    static PlaylistStatus getStatus(ContextWrapper appContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = appContext.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPref.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, is reported as ERROR_SAVING without touching
     * any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a loader lets onDestroy find it; because the status is
            // SAVING, onDestroy leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field first and then writes the status, so broadcasts built right after this
     * call carry the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(ACTION_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPref = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);

        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes at once rather than in the background, so a getStatus call made
                // right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the error kind, so callers must call setStatus before
     * this; filename and playlist id are attached only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(ACTION_PLAYLIST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper appContext) {
        return (getStatus(appContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well, so this is true during both a load and an expand.
     */
    static boolean isLoading(ContextWrapper appContext) {
        final PlaylistStatus status = getStatus(appContext);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING and EXPANDING count as busy, while LOADING does not.
     */
    static boolean isBusy(ContextWrapper appContext) {
        final PlaylistStatus status = getStatus(appContext);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method uses this manager, and onHandleIntent only
        // runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is never marked cancelled, so a save in progress can finish
        // while a pending or running load is stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.state == Playlist.PlaylistLoader.State.PENDING || loader.state == Playlist.PlaylistLoader.State.RUNNING) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        // The builder is cancelled whatever the status is.
        if (expander != null) {
            if (expander.state == Playlist.PlaylistBuilder.State.PENDING || expander.state == Playlist.PlaylistBuilder.State.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs each queued intent in turn on the worker thread; every branch sets a status first and
     * then sends either a success broadcast or an error broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // A filename that is null or empty ends the load at once as ERROR_LOADING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a load cancelled partway
                    // reports CANCELLED_LOADING even though loadPlaylist left the status at
                    // LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent msg = new Intent();
                            msg.setAction(ACTION_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success, so a failed or
                            // stale load keeps the previous playlist.
                            currentPlaylist = newPlaylist;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.key);
                            broadcastManager.sendBroadcast(msg);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
                        // receivers which one happened.
                        Intent msg = new Intent();
                        msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msg);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds a new playlist from the current one plus tracks taken from four
                // string-array resources whose ids come in the intent.
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist != null) {
                    // Kept so error broadcasts can name the playlist even after currentPlaylist
                    // has been replaced.
                    String previousPlaylistId = currentPlaylist.key;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so when saving is requested savePlaylist
                    // later reports ERROR_SAVING for it.
                    final boolean savePlaylist = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist newPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.key);
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    currentPlaylist.key,
                                    currentPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Index, shuffle, repeat and position are copied so the expanded
                                // playlist plays on from where the old one was.
                                expander.currentIndex = currentPlaylist.getCurrentIndex();
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.position = currentPlaylist.position;
                                // The four arrays are passed together to addTracks, and the result
                                // of build becomes the candidate new playlist.
                                newPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A builder cancelled during build wins over any playlist it returned, and the
                    // old playlist stays current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, so it plays on from it.
                        AudioService.playlistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent msg = new Intent();
                            msg.setAction(ACTION_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.key);
                            broadcastManager.sendBroadcast(msg);
                        }

                        // The save runs only after the expanded broadcast, so receivers see
                        // EXPANDED before a later PLAYLIST_SAVED or error broadcast.
                        if (savePlaylist) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is in the static playlist at the time; a null playlist gives
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
     * work is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Sets the flag first so that work not yet started sees it, then marks any loader and
            // builder that already exist.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed on and queued, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
