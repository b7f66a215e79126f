/*
 * Shows the podcast's episode list, driven by local broadcasts from Podcast31615_PlaylistManager.
 * onCreate sends a LOAD request. The receiver exists only between onStart and onStop. On
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED it takes the manager's static current playlist. It answers
 * PLAYLIST_NOT_LOADED with an EXPAND request, so the list fills on a second broadcast. The
 * playlist passes through that static field, not through intents, and a broadcast sent while the
 * screen is stopped reaches no receiver and is lost.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.widget.LinearLayout;

/**
 * The podcast's episode list, a top-level screen. Its playlist comes from
 * Podcast31615_PlaylistManager: the saved Podcast31615_playlist.json while it is under a day old,
 * else one expanded from the Podcast31615_track_* arrays and saved. A tapped episode opens
 * Podcast31615_Episode, which takes the same playlist from the manager.
 */
public class Podcast31615 extends AndromoActivity implements PlaylistAdapter.ItemClickListener {

    /**
     * Shared by every instance of this screen; within this class only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    private RecyclerView recyclerView;
    /**
     * The playlist the list shows; null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
     * finds a current playlist in the manager.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null exactly while registered; the null checks in onStart and onStop prevent a second
     * registration and an unregister of a receiver that was never registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The PLAY intent that AudioService is sent once the cache has downloaded the episode, as a
     * PendingIntent under requestCode. It names the playlist by id and by this screen's manager,
     * with a PendingIntent that loads Podcast31615_playlist.json, so the service can find the
     * playlist again after this screen has gone.
     */
    static PendingIntent createDownloadIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent play = new Intent("com.fenmevia.quranmajeed.ameershamim.audio.action.PLAY", null, context, AudioService.class);

        play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.TRACK_INDEX", trackIndex);
        play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYER_TYPE", 2);

        // With a null playlist no PLAYLIST_ID extra is added, but the rest of the PLAY intent is
        // still built.
        if (playlist != null) play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYLIST_ID", playlist.id);

        play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYLIST_MANAGER_PREFIX", Podcast31615_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.TITLE", title);

        Intent load = Podcast31615_PlaylistManager.createLoadIntent(context, "Podcast31615_playlist.json");

        // The inner PendingIntent gets a fresh code from RequestCodes because, with flags 0, an
        // equal intent under an already used code returns the earlier PendingIntent and keeps its
        // old extras.
        play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.nextRequestCode(), load, 0));

        // The caller's requestCode decides whether this replaces an earlier PLAY PendingIntent:
        // with flags 0, an equal intent under the same code yields the existing one with its
        // earlier TRACK_INDEX and TITLE.
        return PendingIntent.getService(context, requestCode, play, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31615_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The manager runs one request at a time, so a LOAD sent while an earlier expansion runs
        // reads the file that expansion saves.
        loadPlaylist();

        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs again after every onStop, so registering here and dropping the receiver in
        // onStop keeps exactly one receiver while the screen is visible.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            // IntentFilter lets a broadcast through only if the filter holds every category the
            // intent carries, so this admits broadcasts tagged CATEGORY_DEFAULT as well as those
            // with no category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            // Reset so that the next onStart registers a new receiver.
            playlistManagerReceiver = null;
        }
    }

    /**
     * A saved playlist up to 24 hours (86,400,000 ms) old is taken. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist() {
        Intent ask = new Intent("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.action.LOAD", null, this, Podcast31615_PlaylistManager.class);

        // The same file name that expandPlaylist saves to and createDownloadIntent loads, so all
        // three share one saved playlist.
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME", "Podcast31615_playlist.json");
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        startService(ask);
    }

    /**
     * Builds the playlist from the resource arrays through the manager, which saves it. The
     * template playlist is published before startService, so the manager finds it. The result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent ask = new Intent("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast31615_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Podcast31615/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.ownerClass = this.getClass().getName();

        // Published through the manager's static setter, because the intent below carries only
        // resource ids and flags, not the template playlist.
        Podcast31615_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only resource ids go into the intent; the manager reads the four arrays from resources
        // itself.
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31615_track_files);
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31615_track_titles);
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31615_track_descriptions);
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31615_track_types);
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME", "Podcast31615_playlist.json");
        // Once saved, the file serves later LOAD requests, both from this screen and from the
        // download intent's load PendingIntent.
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(ask);
    }

    private void refreshPlaylistView() {
        // The first playlist creates the adapter with this activity as the click listener and no
        // context-menu listener, so a long press adds no items; later playlists reuse the adapter
        // through setPlaylist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, null, playlist));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * The episode screen reads the manager's current playlist, which is the one listed here.
     */
    @Override
    public void onItemClick(int position) {
        // Skips RecyclerView.NO_POSITION (-1), which the adapter passes when a tapped row has no
        // current position.
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast31615_Episode.class);
        // Only the index is sent, so it is meaningful only against the manager's current playlist
        // at the moment the episode screen reads it.
        intent.putExtra("TRACK_INDEX", position);
        startActivity(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31615_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.canNavigateUp(this, "material");
    }

    /**
     * A loaded or expanded playlist replaces the shown one. With no saved playlist, or one over
     * a day old, the list is expanded from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist is read from the manager's static current playlist, not from the
                // broadcast; if it is null, the shown list stays as it was.
                Playlist p = Podcast31615_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    refreshPlaylistView();
                }
            } else if ("com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Each PLAYLIST_NOT_LOADED received starts exactly one expansion.
                expandPlaylist();
            }
        }
    }
}
