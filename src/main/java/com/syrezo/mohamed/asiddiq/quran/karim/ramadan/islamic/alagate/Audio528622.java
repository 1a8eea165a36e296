/*
 * Shows one screen's track list with a playback control bar, drives playback through a bound
 * AudioService and manages offline copies through a bound AudioCacheService. The playlist is
 * either built directly from resource arrays or loaded and expanded from a saved JSON file by
 * Audio528622_PlaylistManager, which is started with intents and answers with local broadcasts;
 * PlaylistManagerReceiver turns those into a new playlist, an adapter refresh and a service
 * hand-over. Playback commands go to the service as intents, and the control bar follows the
 * service's STATE_CHANGED, POSITION_CHANGED and NOW_PLAYING_TEXT_CHANGED broadcasts plus a
 * one-second poll while playing. Services are bound and receivers registered in onStart and
 * released in onStop, so both service fields stay null until their connection callbacks run.
 * Shuffle and repeat choices persist in shared preferences, and a per-track context menu covers
 * ringtones, sharing, track info, playback and offline downloads.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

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

/**
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshPlaylistAdapter passes this for
 * three constructor arguments.
 */
public class Audio528622 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog and removeDialog. DIALOG_GETTING_TRACK_INFO is the
     * indeterminate progress dialog whose onPrepareDialog starts the loader, and DIALOG_TRACK_INFO
     * is shown by showTrackInfo once the loader answers.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm save.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu group ids
    private static final int RINGTONE_ID = 1;
    /**
     * RINGTONE_ID, this id and ALARM_SOUND_ID double as runtime permission request codes:
     * saveToStorage passes the group id to requestPermissions, and onRequestPermissionsResult
     * switches on the same three values.
     */
    private static final int NOTIFICATION_SOUND_ID = 2;
    private static final int ALARM_SOUND_ID = 3;
    private static final int SHARE_ID = 4;
    private static final int TRACK_INFO_ID = 6;
    /**
     * Each context menu entry uses one of these ids as its group and the track position as its
     * item id, so onContextItemSelected recovers both the action and the track from the chosen
     * MenuItem.
     */
    private static final int PLAY_OFFLINE_COPY_ID = 11;
    private static final int DOWNLOAD_FOR_OFFLINE_USE_ID = 12;
    private static final int REMOVE_FROM_OFFLINE_USE_ID = 13;
    private static final int ITEM_PLAY_ID = 14;
    private static final int ITEM_RESUME_ID = 15;
    private static final int ITEM_PAUSE_ID = 16;
    private static final int ITEM_STOP_ID = 17;
    private static final int ITEM_RESET_ID = 18;
    private static final int DELETE_FOR_OFFLINE_USE_ID = 19;

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    /**
     * Background colour handed over by onToolbarSwatchReady and painted onto the music control
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether the title may be replaced, and it
     * survives recreation through the instance state.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new cache connection cancels the previous task before starting another, and onStop cancels
     * and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track info fields are filled by fillTrackInfo, read by onPrepareDialog to build the
     * dialog, and written to and read back from the instance state so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * because onPrepareDialog reads it to choose a loader, it is cleared when a result, an error
     * or a cancel arrives, and it is saved so onCreate can tell that a fetch was cut off.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running loader, kept so that cancelling the progress dialog or destroying the activity can
     * stop it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Uri of the last live stream whose metadata fetch failed; onPrepareDialog compares the next
     * live item against it and skips the fetch on a match. Volatile, so a write from another
     * thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True when a saved playlist file exists; it keeps the refresh menu item, makes onStop save
     * the playlist and makes onRestart reload or expand it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedNonConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * progressRunning records that the refresh animation was asked for before the refresh menu
     * item existed, so onCreateOptionsMenu starts it late; refreshNeeded decides whether that menu
     * item is kept at all.
     */
    private boolean progressRunning, refreshNeeded;
    /**
     * True while the track info dialog is up; its OK button and its cancel clear it, and
     * onSaveInstanceState stores it together with the scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi.StatusListener cacheListener;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
     * when no entry matches. It supplies this screen's title for the share fallback text.
     */
    int activityIndex = -1;

    /**
     * Action and track waiting for a permission or settings answer, with -1 meaning nothing is
     * pending. They let the result callbacks finish the request that opened the dialog.
     */
    private int pendingAction = -1, pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Made on first use by showToast and then reused, so successive messages go through one Toast
     * object.
     */
    private Toast toast = null;
    /**
     * Starting colours for the control bar, used until applyThemeColors replaces them with colours
     * from the toolbar theme or swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * bindRequested blocks a second bindService while the first connection is still pending;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Feature switches for the context menu; each is checked both when its entry is added and
     * again when the entry is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareInMenuEnabled = true;
    private boolean shareAsActionEnabled = true;
    private boolean currentTimeVisible = false;
    /**
     * Created along with the activity, so its posts run on the main thread where activities are
     * built; the track info callbacks use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track to start, from the launching intent's AutoPlayTrack extra. It is consumed by whichever
     * comes last, the service connection or the playlist being shown, and then set back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it adopts or hands over the playlist, runs
     * any pending auto-play and refreshes the bar; on disconnect it only clears serviceBound, so
     * audioService keeps its old reference until onDestroy.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // The checks below allow for the service read from serviceRef being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateUi();

            // A paused track on this screen's playlist gets its time blinking, as the Paused
            // broadcast would have done had this screen been listening then.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Three cases: the service already holds this content, so its instance is adopted and
            // the adapter switched to it, keeping the service's current index and state; the
            // service holds nothing, so this playlist is handed over; or it holds other content,
            // which is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameContent(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queuePosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // As at each setPlaylist call in this class, queuePosition is reset to 0
                    // alongside it, and auto-start is turned off.
                    audioService.setPlaylist(playlist);
                    audioService.queuePosition = 0;
                    audioService.setAutoStart(false);
                }

                // Auto-play that waited for the service runs here; refreshPlaylistAdapter handles
                // the opposite order, when the playlist arrives after the service. A specific
                // track takes precedence over autoPlayPending, which plays track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // Only the flag changes; audioService still points at the old service object.
            Audio528622.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it makes sure the shared cache file is open,
     * hands any leftover per-screen cache file to AudioCacheLoader, and starts a CacheSyncTask to
     * reconcile the cache entries with this playlist.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.currentCache != null) {
                    // A different cache file already open is saved before this app's shared file
                    // is opened, so its entries are written out before the switch.
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        // An open cache without a recorded file name cannot be saved under its own
                        // name, so the switch goes ahead directly.
                        if (audioCacheService.currentFileName == null ||
                                audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.switchCache("audio_cache.dat", true);
                        }
                        else {
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                }
                else {
                    // No cache is open yet, so the shared file is simply opened.
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
            }

            // A per-screen cache file that isNotFound reports as present, and that is not the open
            // one, is passed to AudioCacheLoader as a started service with the merge-and-delete
            // flag set.
            if ("Audio528622_cache.dat".length() > 0 &&
                    !AudioCacheService.isNotFound(audioCacheService, "Audio528622_cache.dat") &&
                    !"Audio528622_cache.dat".equals(audioCacheService.currentFileName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);

                intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FILENAME",
                        "Audio528622_cache.dat");
                intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.MERGE_AND_DELETE",
                        true);
                audioCacheService.startService(intent);
            }

            // An earlier task is cancelled first and stops at its next isCancelled check; activity
            // must be set before execute because doInBackground reads every field through it.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio528622.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // cacheListener is dropped with the binding; audioCacheService itself is cleared in
            // onStop.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible. startBlinking schedules it
     * through the timer's own handler, and stopTimeBlink resets the timer and leaves the view
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio528622.this.currentTimeView != null) {
                if (Audio528622.this.currentTimeVisible)
                    Audio528622.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio528622.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio528622.this.currentTimeVisible = !Audio528622.this.currentTimeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run copies the position to the seek bar
     * and time text, then posts itself again only if isPlaying still holds, so the loop ends by
     * itself when playback stops and updateUi has to start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getSeekPosition();

                    // A position of -1 means the service has none, and the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With title "Intro", artist "Artist" and year "2001" but
     * no album, the label is "Intro (Artist, 2001)"; a shareable item then gets a space and its
     * uri appended. Without a title the uri alone is used, and with neither the label is empty.
     * The result is wrapped in the listening_to string in every case.
     */
    private String formatTrackLabel(AudioItem item) {
        String trackLabel = "";

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            // The parenthesised part lists artist, album and year in that order, joined by ", "
            // and limited to the non-empty ones; with none of them no parentheses are added.
            if (title != null && title.length() > 0) {
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveYear)
                        title += year;
                    title += ")";
                }

                // isShareable is consulted only when there is a title; an untitled item falls to
                // the branch below, which uses its uri regardless.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                trackLabel += title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackLabel += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Sets a ringtone, notification or alarm sound after making sure external storage may be
     * written. The type and track are stored first because the permission dialogs answer
     * asynchronously: a rationale dialog asks before the system request, otherwise the request is
     * made directly, and onRequestPermissionsResult later reads pendingTrackIndex. With the
     * permission already granted, the sound is set at once and the pending pair cleared.
     */
    private void saveToStorage(
            final int type, final int itemIndex) {
        pendingAction = type;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener, so which tells them apart;
                                // anything other than the positive button drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored action doubles as request code, so
                                        // onRequestPermissionsResult knows which kind of sound to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio528622.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingAction);
                                        break;

                                    default:
                                        pendingAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Only the three sound types are acted on; any other type falls through and just
            // clears the pending pair.
            switch (type) {
                case RINGTONE_ID:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_ID:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_ID:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingAction = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing an age limit in
     * milliseconds; callers use 86400000 (24 × 60 × 60 × 1000, one day) or 0. The answer returns
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.action.LOAD",
                null, this, Audio528622_PlaylistManager.class);

        intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.PlaylistManager.extra.FILENAME",
                "Audio528622_playlist.json");
        intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Fills the track info fields from an item and optional stream metadata. With metadata, the
     * title becomes the item title, a blank line and the stream's current title, so "Radio" and
     * "Song" give "Radio\n\nSong" where the line separator is "\n", and the shoutcast text lists
     * status, listeners, peak, maximum and bitrate one per line. Artist, album and year are reset
     * to empty on every call, so their dialog rows are hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastMetadata;

        // The metadata is compared by reference with what StreamMetadata.empty() returns, not with
        // equals.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");

            // An empty stream title leaves the item title unchanged.
            trackInfoTitle = metadata.getTitle().length() > 0 ?
                    item.title + lineBreak + lineBreak + metadata.getTitle() : item.title;
            shoutcastMetadata = getString(metadata.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    lineBreak +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.listenerLimit) +
                    lineBreak +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lineBreak +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    lineBreak +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastMetadata = "";
        }

        trackInfoShoutcast = shoutcastMetadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the loader callbacks. The loader and pending item are cleared at once, while the
     * dialog work is posted to handler: the progress dialog is removed, the fields filled, the
     * scroll offset reset to the top and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio528622.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio528622.this.showDialog(DIALOG_TRACK_INFO);

                    Audio528622.this.differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL restores the icon and dims it with inactiveColor; SHUFFLE keeps the current icon
     * and tints it with activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist so either can
     * drive playback, redraws the indicator, stores the mode under PLAYLIST_MODE and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // When shuffling, the service copies the screen's order if the sizes agree, so both lists
        // play in the same order. An order of 10 entries is copied onto a service list of 10 items
        // or of none, but a service list of 12 items shuffles itself instead.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedOrder = false;

                if (playlist != null && playlist.shuffleOrder != null) {

                    if ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) ||
                            (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copiedOrder = true;
                    }
                }

                if (!copiedOrder)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                // commit writes to disk before returning, unlike apply.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
     * tinted with inactiveColor and the other two with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the screen's playlist where they exist, then redraws,
     * stores it under REPEAT_MODE and shows the optional toast. It works without a playlist too,
     * since the stored value is what getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Shows a two-button dialog whose OK and Cancel both report to onClick, while onCancel runs
     * when the dialog is cancelled, for example with back.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when enabled is true and the service is
     * on this screen's playlist, play otherwise. Each button is looked up when it is not yet
     * cached.
     */
    private void updatePlayPauseButtons(boolean enabled) {
        boolean enabledForCurrentSong = enabled && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabledForCurrentSong)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabledForCurrentSong)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * is checked under the service's audio cache directory.
     */
    private boolean fileExistsInCache(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getAudioCacheDir(), fileName).exists();
    }

    /**
     * True only for a non-null uri other than the last failed stream; a null uri counts as no
     * difference, so onPrepareDialog shows the item without fetching.
     */
    private boolean differsFromLastBad(String displayUri) {
        return (displayUri != null && !displayUri.equals(lastBadHtml));
    }

    /**
     * Asks the user to allow writing system settings and on OK opens the system write-settings
     * screen. The pending pair stays set across that screen so onActivityResult can continue with
     * saveToStorage; any other answer clears it.
     */
    private void requestWriteSettingsAndSave(
            final int type, final int itemIndex) {
        pendingAction = type;
        pendingTrackIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The package: uri opens the settings screen on this app's own entry.
                            intent.setData(Uri.parse("package:com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        default:
                            pendingAction = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingAction = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track position
     * when the service was already playing the same content.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; when the service holds no playlist
        // yet, the new one is handed over without any checks.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkLoaded();

                // Both callers store the new playlist in the playlist field before calling, so
                // current is newPlaylist and the comparison is between it and the service's copy,
                // field by field.
                Playlist current = playlist;
                boolean identical = true;

                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!AndromoUtils.equal(servicePlaylist.source, current.source) ||
                                !AndromoUtils.equal(servicePlaylist.key, current.key) ||
                                !AndromoUtils.equal(servicePlaylist.className, current.className) ||
                                !AndromoUtils.equal(servicePlaylist.folder, current.folder) ||
                                !AndromoUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) ||
                                !AndromoUtils.equal(servicePlaylist.loader, current.loader) ||
                                !AndromoUtils.equal(servicePlaylist.repeatMode, current.repeatMode) ||
                                !AndromoUtils.equal(servicePlaylist.trackDescriptions, current.trackDescriptions) ||
                                !AndromoUtils.equal(servicePlaylist.items, current.items) ||
                                !AndromoUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            identical = false;
                        }
                    }
                    else
                        identical = false;
                }

                // When the two differ field by field and the service's list holds other content,
                // it is kept, and the method returns without handing anything over.
                if (!identical) {
                    if (!servicePlaylist.isSameContent(newPlaylist))
                        return;

                    // The track to keep is the service's current index if it still points at the
                    // item being played; otherwise the playing item is looked up in the new list,
                    // first with indexOf and then by case-insensitive uri, so "Track1.MP3" playing
                    // finds "track1.mp3" at, say, position 3. With no playing item the index is
                    // -1.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem savedItem = audioService.getCurrentItem();

                        if (savedItem != null) {
                            index = (newPlaylist.items == null ? -1 : newPlaylist.items.indexOf(savedItem));

                            if (index == -1) {
                                String savedUri = savedItem.uri;

                                if (newPlaylist.items != null && savedUri != null) {
                                    int size = newPlaylist.items.size();

                                    for (int i = 0; i < size; i++) {
                                        if (savedUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else
                            index = -1;
                    }

                    // An index the new playlist can't hold, including -1, leaves its current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The playback state is copied whether or not the lists were identical, so the new
                // list carries the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Handed over in every case that reaches here, with queuePosition reset as at each
            // setPlaylist call.
            audioService.setPlaylist(newPlaylist);
            audioService.queuePosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Recolours the control bar. A textColor of -1 means none was given, so the toolbar theme's
     * text colour is used when that theme attribute resolves; without the theme activeColor keeps
     * its earlier value. inactiveColor becomes the theme's accent for activeColor, or activeColor
     * itself without a theme.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, toolbarThemeId));
                activeColor = textColor;
            }
        }
        else
            activeColor = textColor;
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.
                    getThemeById(this, toolbarThemeId), activeColor);
        }

        // Buttons, title and times take activeColor; the shuffle and repeat indicators start at
        // inactiveColor until updateShuffleIndicator and updateRepeatIndicator set them by mode.
        ImageView imageView = findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(activeColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Starts SetRingtoneService for one track after checks in this order: storage mounted, a
     * playlist present, a valid index with an item, a non-live stream and, for ringtones, a device
     * with a phone. Each failed check ends in a long toast naming the problem. The service answers
     * with RINGTONE_SET or ERROR broadcasts.
     */
    private void startSetRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.streamType.isLive()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone needs hasPhone.
                    if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item goes in as a parcel, the same form onSaveInstanceState uses for it,
                    // together with the playlist folder and the sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the total time view up on first use and skips the text when the layout has none.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Plays one track: it marks the index current, fetches the item through the adapter, hands the
     * playlist to the service and sends a play intent with TRACK_INDEX. Nothing is sent when the
     * adapter has no item at that position or no service is connected. recyclerView must already
     * be set, as onCreate does.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item serves only as a check that the position exists in the adapter.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItemAt(index) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queuePosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateUi take the title from the
            // service's now-playing text.
            trackTitleView = null;

            // While unbound, the same intent is used to bind; onServiceConnected then calls
            // updateUi, so it is skipped here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, and the callers in this class pass only the three types listed.
     */
    private String getTypeLabel(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    /**
     * statusText is stored even when no title view is found, so later comparisons see the intended
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. A playlist
     * built from this screen's key, modes and class, without track arrays, is set as the manager's
     * current one first; the EXPAND intent then carries the array ids, the file name and a request
     * to save after expanding. The refresh animation runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio528622_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio528622/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio528622_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio528622_track_files);
        intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio528622_track_titles);
        intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio528622_track_descriptions);
        intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio528622_track_types);
        intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.PlaylistManager.extra.FILENAME",
                "Audio528622_playlist.json");
        intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping the
     * playlist into it afterwards, then scrolls back to the saved position. When the service is
     * already connected, a pending auto-play starts here; onServiceConnected covers the service
     * arriving later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameContent(audioService.getPlaylist());

                // The track starts only when the service reports active, or is paused on some
                // other content; a pause on this same content is left alone. autoPlayTrack is
                // cleared in both cases.
                if (audioService.isActive() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSameContent(audioService.getPlaylist());

                if (audioService.isActive() || (audioService.isPaused() && !playingThisPlaylist))
                    playTrackAt(0);
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * Mode settings live in their own named preference file, while the list position uses the
     * activity's getPreferences file.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored value wins. Since loadSavedRepeatMode defaults to OFF when nothing is stored, the
     * playlist and service are consulted only if no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences settings = getAudioPrefs();

        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name.
        return settings != null ?
                Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a ShuffleMode
     * constant throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences settings = getAudioPrefs();

        return settings != null ?
                Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index when there is a playlist. Runs in onPause and before a
     * refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (firstVisibleItemPos != RecyclerView.NO_POSITION ?
                    firstVisibleItemPos : 0);
            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up if needed, zeroes it and resets the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Compares content rather than identity, so a reloaded copy of the same tracks still counts as
     * the service's playlist; false when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameContent(audioService.getPlaylist())));
    }

    /**
     * Below Android 6.0 (API 23) the write-settings permission is granted at install, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag prevents a second post while blinking is already scheduled.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise progressRunning is set
     * so onCreateOptionsMenu starts the animation once the item is created; with the item present
     * the flag is cleared.
     */
    private void startRefreshAnimation() {
        boolean noItem;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            noItem = false;
        }
        else
            noItem = true;

        progressRunning = noItem;
    }

    /**
     * Collapses the refresh action view when the item exists and clears the late-start flag either
     * way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    /**
     * Brings the control bar in line with the service. The seek bar is looked up fresh each time,
     * and a layout without one ends the call. When the service is on this playlist, the bar shows
     * duration, position and title and restarts the poll while playing; otherwise everything
     * resets to 0:00 and the no_track title.
     */
    private void updateUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the shown one only when no view is cached, no title
                // is set yet, or the no_track placeholder is shown, so a title set by a broadcast
                // stays.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int currentPosition = audioService.getSeekPosition();
                String timeString;

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeString = TimeFormatter.format(currentPosition);
                }
                else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the progress poll; progressUpdater then keeps itself going while
                // isPlaying holds.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
                seekBar.setProgress(0);

            // A fresh listener is attached on each call. Only user drags seek, and only while the
            // service still plays this playlist; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seek) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seek) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Not this screen's playlist: the bar is disabled and reset, blinking stopped and the list
        // redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopTimeBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Saves the screen's playlist to the JSON file through the manager service; the playlist
     * travels through the static setCurrentPlaylist, so it is set before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.action.SAVE",
                null, this, Audio528622_PlaylistManager.class);

        intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.PlaylistManager.extra.FILENAME",
                "Audio528622_playlist.json");
        Audio528622_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Reads both modes through the stored-value-first getters, so the indicators show what will be
     * used.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The view is forced visible after the reset so the time is not left hidden halfway through a
     * blink.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * that track through playTrackAt.
     */
    @Override
    public void onPlaylistItemClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);
        getAnalyticsEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu, with the position as item id on every entry. Track info needs an
     * item; ringtone, notification, alarm and share follow their switches, ringtone also needing a
     * phone. Playback entries depend on whether this is the service's current track, and offline
     * entries on the cache state.
     */
    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_ID, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone())
                menu.add(RINGTONE_ID, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(NOTIFICATION_SOUND_ID, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ALARM_SOUND_ID, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            if (shareInMenuEnabled)
                menu.add(SHARE_ID, position, Menu.NONE,
                        R.string.audio_context_menu_share);

            // Each entry is offered where its handler in onContextItemSelected acts.
            boolean current = isPlayingThisPlaylist() && playlist.isPlayable(position) &&
                    playlist.getCurrentIndex() == position;
            // current already implies a connected service, because isPlayingThisPlaylist is false
            // without one.
            boolean paused = current && audioService.isPaused();

            // Play becomes Resume for the paused current track; Pause appears while it is active,
            // Stop while paused or active, and Reset when the service is connected and either this
            // is the current track or the cache service is bound.
            menu.add(paused ? ITEM_RESUME_ID : ITEM_PLAY_ID, position, Menu.NONE,
                    paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
            if (current && audioService.isActive())
                menu.add(ITEM_PAUSE_ID, position, Menu.NONE, R.string.audio_context_menu_pause);
            if (current && (paused || audioService.isActive()))
                menu.add(ITEM_STOP_ID, position, Menu.NONE, R.string.audio_context_menu_stop);
            if (audioService != null && (current || audioCacheService != null))
                menu.add(ITEM_RESET_ID, position, Menu.NONE, R.string.audio_context_menu_reset);

            // Offline entries exist only for downloadable, non-live items. Play offline copy is
            // offered for all of them, followed by one of cancel (queued or downloading), delete
            // (a cached file exists) or download.
            if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
                CacheItem.CacheState state = (audioCacheService != null ?
                        audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE);

                menu.add(PLAY_OFFLINE_COPY_ID, position, Menu.NONE,
                        R.string.audio_context_menu_play_offline_copy);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(REMOVE_FROM_OFFLINE_USE_ID, position, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                else if (audioCacheService != null && fileExistsInCache(audioCacheService.getItem(item.uri).fileName))
                    menu.add(DELETE_FOR_OFFLINE_USE_ID, position, Menu.NONE,
                            R.string.audio_context_menu_delete_offline_copy);
                else
                    menu.add(DOWNLOAD_FOR_OFFLINE_USE_ID, position, Menu.NONE,
                            R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528622_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names; the same array that onCreate searches for activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether the parent screen can be reached.
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if the permission is now held and both pending
     * values are set, saveToStorage continues with the storage permission step; without the
     * permission the request is dropped. The superclass sees every result, this one included.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingTrackIndex != -1)
                    saveToStorage(pendingAction, pendingTrackIndex);
            }
            else {
                pendingAction = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts its current
     * track; pause and stop send the service's own actions; prev and next go through the service
     * when it plays this playlist and otherwise only move the screen's index; the two indicators
     * toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queuePosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Without a playlist track 0 is requested; the player type extra is fixed at
                    // 0.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getAnalyticsEventKey();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // The service is on other content, so only the screen's own current index
                    // moves and the list is redrawn to show it.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs a context menu action. The item id is the track position and the group id the action;
     * cases that need a service intent build it in intent, which the shared tail starts, while the
     * rest act directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();

        // -1 is not a track position, so the superclass handles the item.
        if (itemIndex == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        Intent intent = null;
        AudioItem item;

        switch (groupId) {
            case RINGTONE_ID:
                if (ringtoneEnabled) {
                    // Without the write-settings permission the system settings screen is asked
                    // for first; onActivityResult then resumes through saveToStorage.
                    if (canWriteSettings())
                        saveToStorage(RINGTONE_ID, itemIndex);
                    else
                        requestWriteSettingsAndSave(RINGTONE_ID, itemIndex);
                }
                break;

            case NOTIFICATION_SOUND_ID:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        saveToStorage(NOTIFICATION_SOUND_ID, itemIndex);
                    else
                        requestWriteSettingsAndSave(NOTIFICATION_SOUND_ID, itemIndex);
                }
                break;

            case ALARM_SOUND_ID:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        saveToStorage(ALARM_SOUND_ID, itemIndex);
                    else
                        requestWriteSettingsAndSave(ALARM_SOUND_ID, itemIndex);
                }
                break;

            case SHARE_ID:
                if (shareInMenuEnabled) {
                    Intent shareIntent = null;

                    // Share sends plain text through ACTION_SEND; a missing playlist or item gives
                    // an error toast instead.
                    if (playlist != null) {
                        item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String trackLabel = formatTrackLabel(item);

                            if (trackLabel.length() == 0)
                                trackLabel = getString(R.string.listening_to,
                                        ActivityTitleHelper.getTitle(this, activityIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case TRACK_INFO_ID:
                if (playlist != null) {
                    item = playlist.getItem(itemIndex);
                    if (item != null) {
                        // The item is stored before the progress dialog is shown because
                        // onPrepareDialog reads it to start the loader.
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Plays a downloaded copy. The cache service is asked to download the item with
            // autoplay on and autoStartIntent attached; that PendingIntent sends AudioService a
            // PLAY intent for this track with the playlist key, the manager's action prefix, the
            // title and a PendingIntent that reloads the playlist file.
            case PLAY_OFFLINE_COPY_ID:
                if (playlist != null) {
                    item = playlist.getItem(itemIndex);
                    if ((item != null) && item.isDownloadable() && !item.streamType.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // PendingIntent matching ignores extras, so a shared code with the same
                        // target would reuse an earlier one.
                        int autoStartRequestCode = RequestCodes.next();
                        String title = item.title;
                        Intent playIntent = new Intent("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.TRACK_INDEX",
                                itemIndex);
                        playIntent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null)
                            playIntent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.PLAYLIST_ID",
                                    playlist.key);
                        playIntent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio528622_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.TITLE",
                                    title);
                        Intent playlistLoadIntent = Audio528622_PlaylistManager.createLoadIntent(
                                this, "Audio528622_playlist.json");
                        playIntent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent autoStartIntent = PendingIntent.getService(this, autoStartRequestCode,
                                playIntent, 0);

                        if (autoStartIntent != null) {
                            // Bound: the download starts through a direct call. Unbound: the same
                            // request goes to the cache service as a DOWNLOAD intent with AUTOPLAY
                            // true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, autoStartIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY_INTENT",
                                        autoStartIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case DOWNLOAD_FOR_OFFLINE_USE_ID:
                if (playlist != null) {
                    item = playlist.getItem(itemIndex);

                    if ((item != null) && item.isDownloadable() && !item.streamType.isLive()) {
                        // Unbound: the DOWNLOAD intent built here, with AUTOPLAY false, is started
                        // by the shared tail. Bound: the service downloads through a direct call.
                        if (audioCacheService == null) {
                            intent = new Intent("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUTOPLAY",
                                    false);
                        }
                        else
                            audioCacheService.download(item.uri);
                    }
                }
                break;

            // Cancelling needs a bound cache service; the CANCEL intent goes to FileDownloader
            // with the uri, the current time and the open cache file name.
            case REMOVE_FROM_OFFLINE_USE_ID:
                if (playlist != null && (audioCacheService != null)) {
                    item = playlist.getItem(itemIndex);

                    if (item != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = item.uri;

                        if (service.currentCache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = service.currentCache.getState(uri);

                            // Only queued or running downloads can be cancelled.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.example.app.quran.karim.ramadan.islamic.alagate.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI",
                                        uri);
                                cancelIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Play and Resume both go through playTrackAt with the menu's position.
            case ITEM_PLAY_ID:
            case ITEM_RESUME_ID:
                playTrackAt(itemIndex);
                getAnalyticsEventKey();
                getActivityTitleForAnalytics();
                break;

            // Pause and Stop build their intent only when the service plays this content and the
            // position is playable; the tail starts it.
            case ITEM_PAUSE_ID:
                if (audioService != null && playlist != null &&
                        playlist.isSameContent(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                    audioService.queuePosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;

            case ITEM_STOP_ID:
                if (audioService != null && playlist != null &&
                        playlist.isSameContent(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                    audioService.queuePosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;

            // Reset rewinds the service to 0 when it plays this content at a playable position,
            // and stores progress 0 for the track whenever the cache service is bound; the list is
            // redrawn only if something changed.
            case ITEM_RESET_ID:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameContent(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                        audioService.queuePosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete goes straight to a bound cache service or, when unbound, as a DELETE intent
            // started by the tail.
            case DELETE_FOR_OFFLINE_USE_ID:
                if (playlist != null) {
                    item = playlist.getItem(itemIndex);

                    if (item != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.FROM_URI",
                                    item.uri);
                        }
                        else
                            audioCacheService.delete(item.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Only the cases that built an intent start a service here; each handled case returns
        // true.
        if (intent != null)
            startService(intent);

        return true;
    }

    /**
     * Inflates the control bar, wires the buttons and list, finds activityIndex and restores saved
     * state. It then obtains a playlist: a load of the saved file when one exists, a direct build
     * from resource arrays when not, or nothing when the manager is already loading, in which case
     * a broadcast brings it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio528622_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looks for this class among the configured activity classes, each prefixed with the
        // package name: with package "com.a" and entry "Audio528622", the name matched is
        // "com.a.Audio528622". No match leaves -1.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String thisActivity = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;

            for (int i = 0, size = activityClasses.length; i < size; i++) {
                if (thisActivity.equals(packagePrefix + activityClasses[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean trackInfoActive;

        // Restores track info state, status text and the refresh flags; a restored status text is
        // written to the title view at once.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null parcel here means a track-info fetch was cut off by the recreation, so
            // trackInfoActive is forced true and the playlist load below has a zero age limit.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoActive = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoActive = false;

        Intent activityIntent = getIntent();

        if (activityIntent != null) {
            // Read on every creation, so a recreated screen receives the launch intent's track
            // again.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is not loading, the presence of a saved file decides the route. A
        // saved playlist is loaded with a one-day age limit, or with a limit of 0 when track info
        // was showing or being fetched before recreation.
        if (!Audio528622_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isSaved(this);

            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylistIfStale((!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L);
            }
            else {
                // No saved file: the playlist is built here from the four resource arrays with the
                // ASSET loader and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = "Audio528622/playlist_0";
                builder.loader = Playlist.PlaylistBuilder.LoaderType.ASSET;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio528622_track_files),
                        res.getStringArray(R.array.Audio528622_track_titles),
                        res.getStringArray(R.array.Audio528622_track_descriptions),
                        res.getStringArray(R.array.Audio528622_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is busy, so the playlist will arrive by broadcast. On first creation the
            // flags come from the saved file's presence, while after recreation the restored ones
            // stand. An expansion in progress restarts the refresh animation.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isSaved(this);

            if (Audio528622_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 means no swatch colour yet, so the toolbar theme's text colour is used until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // no longer treats the dialog as open.
                                Audio528622.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio528622.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running loader and clears the pending item;
                        // removeDialog discards the managed dialog, so the next showDialog builds
                        // a new one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is shown as an icon action when enabled and removed
     * otherwise; refresh is kept only when refreshNeeded, and an animation requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows the no_current_track toast. Refresh saves the list position
     * and rebuilds the playlist. Repeat choices need a playlist. The shuffle choices leave handled
     * false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String trackLabel = "";

                // The share text prefers the service's now-playing text plus a shareable uri, then
                // the screen's current item, and falls back to the screen title.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        trackLabel = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isShareable()) {
                        if (trackLabel.length() > 0)
                            trackLabel += " ";
                        trackLabel += audioItem.uri;
                    }
                }
                else if (playlist != null && (playlist.getCurrentIndex() != -1))
                    trackLabel = formatTrackLabel(playlist.getCurrentItem());

                if (trackLabel.length() == 0)
                    trackLabel = getString(R.string.listening_to,
                            ActivityTitleHelper.getTitle(this, activityIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the list position here lets restoreListPosition scroll back after a stop, recreation
     * or refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedNonConfig = false;
    }

    /**
     * Fills a dialog before it shows. For track info, each section's heading, divider and text are
     * shown together when its value is non-empty and hidden together otherwise. For the progress
     * dialog, the pending item chooses the loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);

                textView = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);

                textView = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);

                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);

                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the view
                        // has been laid out, so the description opens where it was left.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live streams fetch stream metadata unless the uri is the last failed one, in
                // which case the item's own details are shown at once.
                if (item.streamType.isLive()) {
                    String displayUri = item.uri;

                    if (differsFromLastBad(displayUri)) {
                        pendingTrackInfoItem = item;

                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        MetadataTask loader = new MetadataTask(callback);

                        trackInfoLoader = loader;
                        loader.execute(new String[]{displayUri});
                        return;
                    }

                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = item;

                ItemInfoCallback callback = new ItemInfoCallback(this, item);

                // Bundled assets are read through a file descriptor from the asset manager, with a
                // non-empty playlist folder prefixed: folder "audio" and uri "a.mp3" open
                // "audio/a.mp3".
                if (item.isAsset()) {
                    AssetLoaderTask loader = new AssetLoaderTask(callback);

                    trackInfoLoader = loader;
                    try {
                        String assetPath = item.uri;
                        // The playlist is still null while a saved one loads after a recreation.
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder))
                            assetPath = folder + "/" + assetPath;
                        loader.execute(getAssets().openFd(assetPath));
                    } catch (IOException e) {
                        // The asset can't be opened, so the loader and pending item are dropped
                        // and the error task posted, which also removes the progress dialog.
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                            handler.post(new TrackInfoErrorTask(this, item));
                    }
                    return;
                }

                // Any other item is loaded from its uri.
                ItemLoaderTask loader = new ItemLoaderTask(callback);

                trackInfoLoader = loader;
                loader.execute(new String[]{item.uri});
                return;
            }

            // No pending item, for example after the fetch was cancelled, only removes the dialog
            // with a toast.
            if (handler != null)
                handler.post(new NoTrackInfoTask(this));
        }
    }

    /**
     * Checks the menu entries matching the current shuffle and repeat modes, read stored-value
     * first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();

            if (subMenu != null) {
                int checkedItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem item = subMenu.findItem(checkedItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();

            if (subMenu != null) {
                int checkedItemId;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(checkedItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the action group saveToStorage used. On a grant the stored track gets
     * its sound; the pending pair is cleared on every outcome, denials included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When a saved playlist is in use, returning to the screen expands it again if the manager's
     * status is EXPANDED, or reloads it with a one-day age limit if SAVED; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio528622_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedNonConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The scroll offset is read from the live view only while the
     * info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the playback service once, starts and binds the cache service,
     * registers the three receivers with the local broadcast manager and then refreshes the bar.
     * Local broadcasts reach only receivers in this app's process.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            Intent intent = new Intent("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.action.START",
                    null, this, AudioCacheService.class);

            // Started as well as bound, so downloads go on after the screen unbinds.
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.broadcast.STATE_CHANGED");

            filter.addAction("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.broadcast.POSITION_CHANGED");
            filter.addAction("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.broadcast.TRACK_CHANGED");
            filter.addAction("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateUi();
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless the manager is busy, the sync task
     * cancelled, both services unbound, receivers unregistered, cached views dropped and the
     * refresh animation stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio528622_PlaylistManager.isBusy(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
            bindRequested = false;
        }

        if (cacheServiceBound) {
            // The service outlives the screen, so changes since its last save are written now.
            Intent saveIntent = new Intent("com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.action.SAVE_CACHE",
                    null, this, AudioCacheService.class);
            saveIntent.putExtra("com.example.app.quran.karim.ramadan.islamic.alagate.extra.ONLY_IF_CHANGED", true);
            startService(saveIntent);
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next updateUi and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means none was found, so only the text colours are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlView = findViewById(R.id.music_controls);

            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout the superclass installs.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED replace the screen's playlist
     * with the manager's current one, reapply the stored modes, reconcile with the service and
     * redraw; NOT_LOADED starts an expansion; an ERROR with status ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was on the
                // old content or had no playlist at all.
                boolean nowPlayingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameContent(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio528622_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    // The stored modes override whatever the loaded file held, and savePlaylist
                    // then writes them back.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    // A service that was on the old content, or had none, moves to the new
                    // playlist.
                    if (nowPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queuePosition = 0;
                    }

                    updateUi();

                    // A paused track restarts the time blink after the reload.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            // There is no saved playlist to load, so it is rebuilt from the resource arrays.
            if ("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }

            // The expand request already asked the manager to save, so no savePlaylist follows
            // here.
            if ("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean nowPlayingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameContent(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio528622_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (nowPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queuePosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Only the ERROR broadcast reaches the status check; PLAYLIST_SAVED needs no work
            // here.
            if (!"com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) &&
                    "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.Audio528622.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException on a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the playback service's broadcasts while it plays this screen's playlist; broadcasts
     * arriving while it plays other content are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.STATE");

                intent.getIntExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and restarts the time at
                    // 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears a real title to empty but leaves the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing runs updateUi, which also restarts the one-second poll.
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after each state change so its rows can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // The position defaults to 0 when the extra is missing.
            if ("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; a text arriving while stopped after a real title
                // is shown as empty, matching the Stopped case.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else
                    nowPlayingText = getString(R.string.no_track);

                setTrackTitle(nowPlayingText);
                return;
            }

            // Only ERROR reaches here; its message, when present, replaces the title.
            if (!"com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles the cache entries of this playlist's tracks with the files on storage and the
     * player's state, in the background. activity must be set before execute; any change sets
     * changed, and onPostExecute then redraws the list. With 5 tracks and track 2 streaming, track
     * 2 becomes STREAMING and a leftover PLAYING entry on track 4 becomes STOPPED.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio528622 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Nothing is done without a playlist and a bound cache service.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Read-only storage counts as available, since the files only need to be present.
                String state = Environment.getExternalStorageState();
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Queued downloads are started only while on Wi-Fi.
                boolean prefetch = ConnectivityUtils.isOnWifi();

                if (activity.audioService != null) {
                    // Outside the active playlist, AudioItem.none() is used as the current item.
                    boolean isActivePlaylist = activity.playlist.isSameContent(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isActivePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.none());
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = (currentItem != null) && (item.uri != null) &&
                                    (currentItem.uri != null) && AudioItem.normalizeUri(item.uri).
                                    equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // A pinned entry whose file is gone, or whose storage is
                                // unavailable, is unpinned; an unpinned DOWNLOADED entry is pinned
                                // when its file exists and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.fileExistsInCache(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.fileExistsInCache(cacheItem.fileName))
                                        activity.audioCacheService.setItemPinned(key, true);
                                    else
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // PLAYING or STREAMING on a track that is not the service's
                                // current one becomes STOPPED.
                                if (prefetch && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.streamType.isLive())
                                        activity.audioCacheService.download(item.uri);
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        (!isActivePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // when paused; in any other state its entry is left unchanged.
                            if (isActivePlaylist && isCurrentItem) {
                                CacheItem.CacheState itemState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        itemState = CacheItem.CacheState.STREAMING;
                                    else
                                        itemState = CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    itemState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(key, itemState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No playback service: only the pin checks run.
                    int size = activity.playlist.size();

                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.fileExistsInCache(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemPinned(key, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.fileExistsInCache(cacheItem.fileName))
                                        activity.audioCacheService.setItemPinned(key, true);
                                    else
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after the sync and redraws the list only if some entry changed.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Track info: callbacks of the loader tasks and the messages posted when there is no info.

    static class TrackInfoCallback implements TrackInfoTask.Callback {
        /**
         * Passes a loader's result back to the activity for one item; used directly for live
         * stream metadata.
         */
        final Audio528622 activity;
        final AudioItem item;

        TrackInfoCallback(Audio528622 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Metadata arrived, so the dialog shows it with the item.
         */
        @Override
        public void onTrackInfo(StreamMetadata metadata) {
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public void onTrackInfoError() {
            // The stream's status page is not asked for again; the item's own details are shown.
            activity.lastBadHtml = item.uri;
            activity.showTrackInfo(item, StreamMetadata.empty());
        }
    }

    /**
     * Used for asset and uri loads; it inherits the success path from TrackInfoCallback and leaves
     * lastBadHtml untouched.
     */
    static final class ItemInfoCallback extends TrackInfoCallback {
        ItemInfoCallback(Audio528622 activity, AudioItem item) {
            super(activity, item);
        }

        /** A track that can't be opened ends in a message. */
        @Override
        public void onTrackInfoError() {
            // Loader and pending item are cleared before posting, as showTrackInfo does, so the
            // fetch is finished before the toast.
            activity.trackInfoLoader = null;
            activity.pendingTrackInfoItem = null;
            activity.handler.post(new TrackInfoErrorTask(activity, item));
        }
    }

    /**
     * Posted to the activity's handler; removes the progress dialog and shows a toast naming the
     * track.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Audio528622 activity;
        final AudioItem item;

        TrackInfoErrorTask(Audio528622 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, activity.getString(R.string.unable_to_get_track_info, item.title),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when no item is pending; removes the progress dialog and says no track was selected.
     */
    static final class NoTrackInfoTask implements Runnable {
        final Audio528622 activity;

        NoTrackInfoTask(Audio528622 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.no_track_selected, Toast.LENGTH_LONG).show();
        }
    }
}
