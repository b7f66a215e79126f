package com.fenmevia.quranmajeed.ameershamim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent one at a time on the IntentService worker thread. Results go out as local
 * broadcasts, and every status change is also persisted to shared preferences so the static
 * isLoading/isExpanding/isSavingOrExpanding checks can be answered from outside a running service.
 */
public class Audio306093_PlaylistManager extends IntentService {
    // This is the action used to load a playlist from a file via an intent
    public static final String ACTION_LOAD =
            getPackagePrefix() + "action.LOAD";
    // This is the action used to save a playlist to a file via an intent
    public static final String ACTION_SAVE =
            getPackagePrefix() + "action.SAVE";
    // This is the action used to expand a playlist via an intent
    public static final String ACTION_EXPAND =
            getPackagePrefix() + "action.EXPAND";
    // This is the action used to cancel a playlist being loaded, saved or expanded via an intent
    public static final String ACTION_CANCEL =
            getPackagePrefix() + "action.CANCEL";

    // These are broadcasts that may be used by interested clients
    // To receive the broadcasts, register an implementation of BroadcastReceiver
    // by calling LocalBroadcastManager.getInstance(context)
    //     .registerReceiver(broadcastReceiver, intentFilter),
    // where intentFilter can be created via IntentFilter.addAction(action)
    public static final String BROADCAST_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            getPackagePrefix() + "broadcast.ERROR";

    // These are extra parameters that may be included in intents
    public static final String EXTRA_FILENAME =
            "com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFERENCES_NAME =
            "com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager";
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    // The current playlist, replaced when a playlist is loaded or expanded.
    private static Playlist currentPlaylist = null;

    /**
     * The volatile fields are written on the main thread by onStartCommand/onDestroy and read on
     * the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Keep a reference to allow cancelling loading, saving and expansion calls
    private volatile Playlist.PlaylistFile fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    // Set once a cancel request has been received
    private volatile boolean cancelled;
    // Keep a reference to broadcast events
    private LocalBroadcastManager broadcaster;

    @SuppressWarnings("WeakerAccess") // The constructor must be public
    public Audio306093_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio306093_PlaylistManager");
    }

    // Create an intent to load a playlist from a file
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio306093_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename,
                                  @SuppressWarnings("SameParameterValue")
                                  long maxAgeMillis) {
        Playlist playlist = null;

        // Create the file handler; it is kept in a field so that it can be cancelled.
        fileHandler = new Playlist.PlaylistFile();

        try {
            // Determine the freshness of the file, and reject it
            // if it doesn't match the criteria.
            long nowMillis = System.currentTimeMillis();
            // This may throw an IOException
            fileHandler.open(this, filename);
            // Stop if the handler has been cancelled or has failed.
            if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                // A failure sets ERROR_LOADING. A cancel sets no status here; onHandleIntent
                // tells it apart by asking the handler again.
                if (fileHandler.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long ageMillis = nowMillis - fileHandler.lastModifiedMillis;
            // A max age of 0 or less turns the freshness check off. A negative age, meaning a
            // modification time in the future, also counts as stale. For example, with max
            // 86,400,000 ms (24 h), a file last modified 25 h ago has age 90,000,000 and is
            // rejected as STALE.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Parse the playlist. This may throw an IOException
            playlist = fileHandler.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException x) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException x) {
            x.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
            String statusName = sharedPreferences.getString(
                    SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant. Renaming or removing a constant breaks reading a previously
            // stored value.
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }
        return playlistStatus;
    }

    public static String getPackagePrefix() {
        return "com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.";
    }

    // Set the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        Audio306093_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here; broadcastError then leaves out the filename extra.
            broadcastError(filename, null);
        } else {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            // Create the file handler for the playlist
            fileHandler = new Playlist.PlaylistFile(playlist);
            try {
                // May throw an IOException
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change must go through here so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatus(SHARED_PREFERENCES_KEY_STATUS, playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio306093_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio306093_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus call made right after sees the
                // new value. This runs on the worker thread, not the main thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Expanding counts here because an expansion may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcaster is only available from here on; no broadcast may be sent before onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Let a save finish uninterrupted, otherwise cancel the file handler.
        if (status != PlaylistStatus.SAVING
                && fileHandler != null
                && (fileHandler.isReading() || fileHandler.isWriting())) {
            fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // Cancel any running expansion.
        if (expander != null
                && (expander.isExpanding() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxMillis);
                    // Do not announce the loaded playlist if a cancel request has been
                    // received or the file handler or expander identifies as cancelled.
                    if (cancelled
                            || ((fileHandler != null) && (fileHandler.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Store the playlist so it can be expanded in the future
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audio306093_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist() see the new playlist.
                            currentPlaylist = playlist;
                            // The audio service is told only after the cancellation check.
                            AudioService.onPlaylistLoaded(playlist);
                            // Include the filename to allow clients interested only in playlists
                            // loaded from the filename they were expecting to be loaded
                            broadcastIntent.putExtra(
                                    Audio306093_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio306093_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            // NOT_LOADED carries the status as the reason: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audio306093_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // Include the filename, status in the intent to allow clients
                            // interested in playlists loaded from the filename they were
                            // expecting to be loaded and know the reason for the failure.
                            broadcastIntent.putExtra(
                                    Audio306093_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Audio306093_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = existingPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING for
                    // it.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand the playlist
                    Playlist expandedPlaylist = null;
                    // A cancel received earlier in this service instance stops the expansion
                    // before any expander is built; it is reported as cancelled below.
                    if (!cancelled) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    existingPlaylist.id,
                                    existingPlaylist.title);
                            // All four resource ids are needed. The default of 0 names no
                            // resource, and getStringArray then throws
                            // Resources.NotFoundException, which is not caught here.
                            String[] files =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            // Copy the remaining fields of the existing playlist to the expander.
                            expander.description = existingPlaylist.description;
                            expander.version = existingPlaylist.version;
                            expander.author = existingPlaylist.author;
                            expander.imageUrl = existingPlaylist.imageUrl;
                            expandedPlaylist = expander.addTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                    // If a cancel was received or the expander is marked cancelled, set cancelled
                    // status and notify clients instead of announcing the expanded playlist.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify the audio service with the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Announce the expanded playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audio306093_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers of EXPANDED read the expanded
                            // playlist from getCurrentPlaylist().
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Audio306093_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist so that onDestroy sees SAVING and does not cancel the
                // file handler mid-write.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set before the handlers are touched so that a job that has not yet
                // created its handler still sees the request. Nothing resets it, so it holds for
                // the rest of this service instance.
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even while other intents are
                // still queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
