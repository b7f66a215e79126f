/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * saving each step's status to a private preferences file and reporting outcomes through local
 * broadcasts. LOAD reads a named file through Playlist.PlaylistFile and can reject it as too old.
 * EXPAND builds a new playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. The loaded or expanded playlist is kept in a static field
 * and handed to AudioService, so later EXPAND and SAVE requests act on whatever the last load or
 * expand produced. CANCEL is acted on at once in onStartCommand on the main thread, which marks
 * the volatile file and expander objects cancelled; the worker checks those flags after each step.
 */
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

public class Podcast31615_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status. setStatus mirrors it to preferences, and broadcastError
     * reads it for the STATUS extra, so a status must be set before any error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread. Volatile makes
     * the write visible to the worker. Nothing resets it for the life of this instance.
     */
    private volatile boolean cancelled;


    /**
     * Hold the file and expander the worker is using right now, so onStartCommand and onDestroy on
     * the main thread can cancel them partway through an operation.
     */
    private volatile Playlist.PlaylistFile m_playlistFile;
    private volatile Playlist.PlaylistExpander m_playlistExpander;

    /**
     * Static, so it outlives a single service instance within the process. LOAD and EXPAND replace
     * it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Podcast31615_PlaylistManager() {
        super("Podcast31615_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. The max age of 0 turns the age test off, because
     * loadPlaylist only checks age when the limit is above zero; an intent without this extra gets
     * the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.action.LOAD", null, context, Podcast31615_PlaylistManager.class);
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // don't check for staleness
        return intent;
    }

    /**
     * Returns the playlist only when the read was not cancelled, had no error and the file is
     * fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled read leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before open() so that a CANCEL arriving during the open can reach
        // this object and mark it cancelled.
        m_playlistFile = new Playlist.PlaylistFile();
        try {
            // The clock is read before the file is opened. With a one-day limit (86,400,000 ms), a
            // file last modified 90,000,000 ms earlier is STALE. A negative age, meaning a
            // modification time after loadTime, is also STALE.
            long loadTime = System.currentTimeMillis();
            m_playlistFile.open(this, filename);
            if (!m_playlistFile.isCancelled() && !m_playlistFile.hasFailed()) {
                long fileAgeMillisecs = loadTime - m_playlistFile.lastModifiedMillis;
                if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = m_playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (m_playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so other components can query progress without
     * binding to the service. Returns UNKNOWN when the key is absent. A stored name must match a
     * PlaylistStatus constant, because valueOf throws for any other string.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    /**
     * Every action and broadcast name in this class begins with this string. The extra keys do
     * not, because they lack the Podcast31615 segment.
     */
    public static String getActionPrefix() {
        return "com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING before any write.
     * Setting SAVING first matters because onDestroy skips cancelling the file while the status is
     * SAVING, which lets a write in progress finish.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The playlist is wrapped in a fresh PlaylistFile and stored in the field, so a CANCEL
            // can mark it while save() runs.
            m_playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                m_playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Each change is persisted as well as held in memory, so the static is* helpers see the same
     * state that this instance is working in.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread. A getSavedStatus call made after it
     * returns therefore sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field. Filename and playlist id are added
     * only when non-null, so a receiver must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These three helpers read the persisted value, which stays at whatever setStatus last wrote,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getSavedStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getSavedStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers only within this app's process. Every broadcast in this
        // class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Runs on the main thread when the service stops. It marks the file cancelled only if the file
     * is reading or writing and the status is not SAVING, so an unfinished save is left to
     * complete. It cancels the expander only if the expander is pending or expanding.
     */
    @Override
    public void onDestroy() {
        // Be sure to stop any blocking I/O:

        if (status != PlaylistStatus.SAVING && m_playlistFile != null && (m_playlistFile.isReading() || m_playlistFile.isWriting())) {
            m_playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (m_playlistExpander != null && (m_playlistExpander.isPending() || m_playlistExpander.isExpanding())) {
            m_playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its working status (LOADING, EXPANDING or SAVING) first, so the
        // persisted value reflects work in progress before any slow step starts.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME");
                // A day applies only when the intent carries no MAX_AGE_MILLISECS extra.
                final long maxAgeMillisecs = intent.getLongExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails immediately with ERROR_LOADING and nothing is
                // read.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the result. A load cut short by CANCEL, or a
                    // CANCEL that arrives just after the read, reports CANCELLED_LOADING even if a
                    // playlist came back.
                    if (cancelled || (m_playlistFile != null && m_playlistFile.isCancelled()) || (m_playlistExpander != null && m_playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored as current before the broadcast is sent, so a
                        // receiver calling getCurrentPlaylist sees it. The status stays FRESH as
                        // set by loadPlaylist.
                        setCurrentPlaylist(loadedPlaylist);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        broadcastIntent.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;

                    // Four string-array resource ids, one for each track field, taken from the
                    // intent. Each defaults to 0 when the extra is absent.
                    final int fileArrayResId = intent.getIntExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleArrayResId = intent.getIntExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descArrayResId = intent.getIntExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeArrayResId = intent.getIntExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still passes this test
                    // and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean doSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // Nothing resets cancelled, so after a CANCEL this instance refuses every later
                    // EXPAND, reported as cancelled below.
                    if (!cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the arrays are read and
                            // tracks are built, so a CANCEL can interrupt addTracks or build.
                            // Author, link, description and image URL are copied from the current
                            // playlist.
                            m_playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] fileList = resources.getStringArray(fileArrayResId);
                            String[] titleList = resources.getStringArray(titleArrayResId);
                            String[] descList = resources.getStringArray(descArrayResId);
                            String[] trackTypeList = resources.getStringArray(trackTypeArrayResId);
                            m_playlistExpander.author = playlist.author;
                            m_playlistExpander.link = playlist.link;
                            m_playlistExpander.description = playlist.description;
                            m_playlistExpander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = m_playlistExpander.addTracks(fileList, titleList, descList, trackTypeList).build();
                        }
                    }

                    // The cancel flags are tested first, so a build that finished just as CANCEL
                    // arrived is still reported as CANCELLED_EXPANDING.
                    if (cancelled || (m_playlistExpander != null && m_playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // AudioService is notified before the current playlist is replaced and the
                        // broadcast is sent.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs after the EXPANDED broadcast, so receivers hear about the
                        // expansion before the status moves to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (doSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.action.SAVE".equals(action)) {
                // If there is no current playlist, savePlaylist receives null and reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME"));
            } else if ("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy with an earlier
        // intent on the worker. Cancelling here takes effect at once instead of waiting in the
        // queue. super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        boolean doCancel = intent != null && "com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.action.CANCEL".equals(intent.getAction());

        if (doCancel) {
            cancelled = true;

            // Be sure to stop any blocking I/O:

            if (m_playlistFile != null) {
                // The file is cancelled by setting its state directly; the expander is cancelled
                // through its cancel() method.
                m_playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (m_playlistExpander != null) {
                m_playlistExpander.cancel();
            }

            // stopSelf() leads to onDestroy, which also checks the file and expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
