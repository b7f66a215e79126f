/*
 * Exercises the playlist side of the app: the screen's track list built from a saved or freshly
 * expanded playlist, and the two IntentService playlist managers' LOAD, SAVE, EXPAND and CANCEL
 * handling, observed through local broadcasts. It also covers Playlist expansion from remote
 * playlist files served by a local HttpServer, and the advance and playPrevious rules under each
 * repeat and shuffle mode. setUp gives each test a new Host process with its services bound, and
 * keeps the AudioService so the waiting-play tests can send it intents. Managers run intents
 * handed to them through Host. Their results are read from the broadcasts list that listen fills
 * in arrival order, or from the managers' static current playlist.
 */
package com.fenmevia.quranmajeed.ameershamim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The track list of Audio306093 and the two playlist managers: load, expand, save and cancel, and
 * the rules by which a playlist moves to its next and previous track.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * File name used in the app's files directory for the Audio306093 playlist; writeThreeTracks,
     * the SAVE and EXPAND intents and the existence check all use it.
     */
    private static final String JSON = "Audio306093_playlist.json";
    /**
     * The five titles that expansion yields from the resource arrays, in list order; index 4 is
     * Al-Kawthar.
     */
    private static final List<String> ALL_TRACKS =
            Arrays.asList("Al-Fatiha", "Al-Ikhlas", "An-Nas", "Al-Falaq", "Al-Kawthar");

    private Application app;
    private AudioService audioService;
    /**
     * Filled by the receiver that listen registers; tests index it by arrival, so both the count
     * and the order of broadcasts are part of what they check.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.newProcess();
        audioService = Host.bindServices();
    }

    @Test
    public void firstStartListsEveryTrackAndSavesThePlaylist() throws Exception {
        // With no saved file, the first start expands the full list, saves it as JSON with five
        // items and records SAVED as the status.
        Audio306093 activity = startAudioScreen();

        assertEquals(ALL_TRACKS, rowTitles(activity));
        JSONObject saved = new JSONObject(read(new File(app.getFilesDir(), JSON)));
        assertEquals(5, saved.getJSONArray("items").length());
        assertEquals(PlaylistStatus.SAVED, Audio306093_PlaylistManager.readStatus(app));
    }

    @Test
    public void savedPlaylistIsWhatTheNextStartLists() throws Exception {
        // A current modified time makes the file recent, so the start loads its three tracks
        // instead of expanding.
        writeThreeTracks(System.currentTimeMillis());

        Audio306093 activity = startAudioScreen();

        assertEquals(Arrays.asList("One", "Two", "Three"), rowTitles(activity));
        // The saved current track is the one marked.
        for (int i = 0; i < 3; i++) {
            View marker = activity.recyclerView.getChildAt(i).findViewById(R.id.playlist_item_current);
            // The written JSON has currentIndex 1, so only the second row shows the marker.
            assertEquals(i == 1, marker.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void longPressOnARowOpensItsContextMenu() throws Exception {
        Audio306093 activity = startAudioScreen();
        // Called for its layout, so that row 1 exists before the long press.
        rowTitles(activity);

        assertTrue(activity.recyclerView.getChildAt(1).performLongClick());
        Host.idle();

        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        assertEquals("Al-Ikhlas", shadowOf(menu).getTitle().toString());
        assertEquals(activity.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
    }

    @Test
    public void playlistOlderThanADayIsExpandedAgain() throws Exception {
        // 25 hours back is past one day, so the three saved tracks are replaced by all five
        // resource tracks.
        writeThreeTracks(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);

        assertEquals(ALL_TRACKS, rowTitles(startAudioScreen()));
    }

    @Test
    public void refreshExpandsAgain() throws Exception {
        writeThreeTracks(System.currentTimeMillis());
        Audio306093 activity = startAudioScreen();

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Refresh shows its action view while the expansion runs; once Host.run finishes it, the
        // list holds all five tracks and the view has collapsed.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        Host.run();

        assertEquals(ALL_TRACKS, rowTitles(activity));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void audioManagerReportsMissingFileSaveWithoutPlaylistAndCancel() throws Exception {
        // The managers use different action prefixes, and each one's status after the cancelled
        // expansion is read through its own getter.
        checkManagerErrors(Audio306093_PlaylistManager.class,
                "com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio306093_PlaylistManager.readStatus(app));
    }

    @Test
    public void podcastManagerReportsMissingFileSaveWithoutPlaylistAndCancel() throws Exception {
        checkManagerErrors(Podcast31615_PlaylistManager.class,
                "com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast31615_PlaylistManager.getSavedStatus(app));
    }

    @Test
    public void audioManagerHandsAWaitingPlayOnlyWhatItAnnounces() throws Exception {
        checkWaitingPlay(Audio306093_PlaylistManager.class,
                "com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.");
    }

    @Test
    public void podcastManagerHandsAWaitingPlayOnlyWhatItAnnounces() throws Exception {
        checkWaitingPlay(Podcast31615_PlaylistManager.class,
                "com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.");
    }

    @Test
    public void everyTrackFieldSurvivesSaveAndLoad() throws Exception {
        // Every field is set, including date and duration 754, so the equality check on the loaded
        // items covers them all.
        AudioItem episode = new AudioItem(AudioItem.Source.REMOTE, "http://127.0.0.1/e1.mp3", "E1", "First");
        episode.album = "Album";
        episode.artist = "Artist";
        episode.year = "2024";
        episode.author = "Author";
        episode.narrator = "Narrator";
        episode.date = "Tue, 02 Jan 2024 10:00:00 GMT";
        episode.duration = 754;
        Playlist playlist = playlist("Podcast31615/playlist_0", episode);
        Podcast31615_PlaylistManager.setCurrentPlaylist(playlist);
        String prefix = "com.fenmevia.quranmajeed.ameershamim.Podcast31615.PlaylistManager.";
        listen(prefix);

        Host.handle(Podcast31615_PlaylistManager.class, managerIntent(prefix + "action.SAVE", "p.json"));
        // Clearing the current playlist before LOAD means the playlist read back can only have
        // come from the saved file.
        Podcast31615_PlaylistManager.setCurrentPlaylist(null);
        Host.handle(Podcast31615_PlaylistManager.class, managerIntent(prefix + "action.LOAD", "p.json"));

        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.get(broadcasts.size() - 1).getAction());
        Playlist loaded = Podcast31615_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(playlist));
        assertEquals(Arrays.asList(episode), loaded.items);
    }

    @Test
    public void playlistByUrlIsReplacedByItsEntries() throws Exception {
        // A PLS body with two entries: a relative file with length 60 and an absolute URL with
        // length -1.
        HttpServer server = serve("[playlist]\nFile1=one.mp3\nTitle1=One\nLength1=60\n"
                + "File2=http://127.0.0.1:9/live\nTitle2=Radio\nLength2=-1\nNumberOfEntries=2\n", null);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/more.pls";
            // The second input has type playlist and is fetched from the server, and its two
            // entries replace it, so two inputs give three tracks.
            Playlist playlist = new Playlist.PlaylistExpander(app).addTracks(
                    new String[] {"al_fatiha.wav", url}, new String[] {"Al-Fatiha", "More"},
                    new String[] {"", ""}, new String[] {"asset", "playlist"}).build();

            assertEquals(3, playlist.size());
            AudioItem one = playlist.getItem(1);
            // The relative one.mp3 is resolved against the directory of the .pls URL, /lists/.
            assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/lists/one.mp3", one.url);
            assertEquals(60, one.duration);
            assertTrue(one.canDownload());
            // The Radio entry, whose length is -1, is live and cannot be downloaded.
            assertTrue(playlist.getItem(2).source.isLive());
            assertFalse(playlist.getItem(2).canDownload());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelStopsAnExpansionWaitingForTheServer() throws Exception {
        // asked counts down once the server has the request; release holds the response back until
        // cancel has been called.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = serve("#EXTM3U\nx.mp3\n", new CountDownLatch[] {asked, release});
        try {
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio306093/playlist_0", "");
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u";
            // addTracks blocks on the HTTP fetch, so it runs on its own thread while the test
            // thread cancels it.
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    expander.addTracks(new String[] {url}, null, null, new String[] {"playlist"});
                }
            });
            worker.start();
            // Waiting on asked makes sure the expander is inside the request before cancel is
            // called.
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            assertTrue(expander.isExpanding());

            expander.cancel();
            // release lets the server answer so the worker returns; build then yields null because
            // of the cancel.
            release.countDown();
            worker.join(5000);

            assertFalse(worker.isAlive());
            assertTrue(expander.isCancelled());
            assertNull(expander.build());
        } finally {
            // Counting down again has no effect if already released, and frees the server thread
            // when an assertion failed earlier.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void sequentialOrderFollowsTheRepeatMode() {
        Playlist playlist = tracks(3);
        // Three tracks at index 2 under the starting repeat mode: a completed last track gives -1
        // and leaves the index at 2, while a manual next wraps to 0.
        playlist.setCurrentIndex(2);

        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
        // With ONE_TRACK, a completion replays index 0, but a manual next still moves on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));
        // ALL_TRACKS at index 2: a completion wraps to 0, then playPrevious from 0 wraps back to 2
        // and then goes to 1.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.playPrevious());
        assertEquals(1, playlist.playPrevious());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeAnyRepeats() {
        // Six tracks; in each round the current track plus five completions must give six distinct
        // indices, and the sixth completion starts a new order whose first track differs from the
        // previous round's last.
        Playlist playlist = tracks(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        playlist.shuffle();

        for (int round = 0; round < 3; round++) {
            HashSet<Integer> played = new HashSet<>();
            played.add(playlist.getCurrentIndex());
            for (int i = 1; i < 6; i++) {
                assertTrue(played.add(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)));
            }
            int last = playlist.getCurrentIndex();
            int next = playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
            assertTrue(next != last);
        }
        // After a manual next, playPrevious returns to the track that was current before it.
        int current = playlist.getCurrentIndex();
        int next = playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(current, playlist.playPrevious());

        // With repeat off, a new shuffle from next allows five more completions, and the sixth
        // returns -1.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(next);
        playlist.shuffle();
        for (int i = 1; i < 6; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED) >= 0);
        }
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
    }

    // LOAD of a missing file, SAVE with no playlist, and a CANCEL that arrives while EXPAND waits
    private void checkManagerErrors(Class<? extends IntentService> manager, String prefix) throws Exception {
        // Registered first so that every broadcast from the three steps is captured; the final
        // size of 3 means each step sends exactly one.
        listen(prefix);
        Host.handle(manager, managerIntent(prefix + "action.LOAD", "missing.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals("NOT_FOUND", status(broadcasts.get(0)));

        // Nothing in this test has set a current playlist yet, so SAVE reports ERROR_SAVING.
        Host.handle(manager, managerIntent(prefix + "action.SAVE", "saved.json"));
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(1).getAction());
        assertEquals("ERROR_SAVING", status(broadcasts.get(1)));

        setUnexpandedPlaylist(manager);
        // CANCEL goes to this instance's onStartCommand, and EXPAND is then handled on the same
        // instance, so the cancel is already recorded when the expansion runs.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        Host.handle(controller.get(), expandIntent(prefix));
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(2).getAction());
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(2)));
        assertEquals(3, broadcasts.size());
        // The cancelled expansion must leave no saved file behind.
        assertFalse(new File(app.getFilesDir(), JSON).exists());
    }

    // A PLAY waiting for its playlist: a LOAD that a CANCEL stopped does not reach it, while an
    // EXPAND hands it the expanded playlist, where its track is one that the expansion added.
    private void checkWaitingPlay(Class<? extends IntentService> manager, String prefix) throws Exception {
        Host.sixtySecondMedia();
        writeThreeTracks(System.currentTimeMillis());
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio306093/playlist_0")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, prefix)
                .putExtra(AudioService.EXTRA_TITLE, "Al-Kawthar");
        // The play asks for Al-Kawthar from a playlist handled under prefix; the three-track file
        // does not contain that title.
        audioService.onStartCommand(play, 0, 1);
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        // The CANCEL on this manager instance keeps the following LOAD from handing the waiting
        // play anything, so the service still has no track.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        Host.handle(controller.get(), managerIntent(prefix + "action.LOAD", JSON));
        assertFalse(audioService.hasTrack());

        // The play is sent again and then EXPAND runs: the expanded list has five tracks, and
        // Al-Kawthar, one of the added ones, becomes the current item.
        setUnexpandedPlaylist(manager);
        audioService.onStartCommand(play, 0, 1);
        Host.handle(manager, expandIntent(prefix));
        assertEquals(5, audioService.getPlaylist().size());
        assertEquals("Al-Kawthar", audioService.getCurrentItem().title);
    }

    /**
     * Installs a playlist built from an expander that has only its key and no tracks added,
     * through the manager's static setCurrentPlaylist; reflection is used because the parameter is
     * typed only as an IntentService class.
     */
    private void setUnexpandedPlaylist(Class<? extends IntentService> manager) throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.key = "Audio306093/playlist_0";
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, template.build());
    }

    private Intent expandIntent(String prefix) {
        Intent expand = managerIntent(prefix + "action.EXPAND", JSON);
        // Resource ids of the four parallel arrays the manager expands: files, titles,
        // descriptions and track types.
        expand.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio306093_track_files);
        expand.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio306093_track_titles);
        expand.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio306093_track_descriptions);
        expand.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio306093_track_types);
        return expand;
    }

    private void listen(String prefix) {
        // Registers with LocalBroadcastManager for the five result actions under prefix, with the
        // DEFAULT category in the filter.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.STATUS");
    }

    private Intent managerIntent(String action, String filename) {
        // The intent has no component; Host.handle is given the manager class or instance that
        // runs it.
        Intent intent = new Intent(action);
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME", filename);
        return intent;
    }

    /**
     * Starts the screen and runs the playlist manager on what it asks, as the system would.
     */
    private Audio306093 startAudioScreen() {
        Audio306093 activity = Robolectric.buildActivity(Audio306093.class).setup().get();
        Host.run();
        return activity;
    }

    private List<String> rowTitles(Audio306093 activity) {
        // Reads titles from the laid-out child views in order; RecyclerView creates children only
        // for rows that fit, so the comparison with a full list needs every row on screen.
        Host.layOut(activity.recyclerView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            View row = activity.recyclerView.getChildAt(i);
            titles.add(((TextView) row.findViewById(R.id.playlist_item_title)).getText().toString());
        }
        return titles;
    }

    private void writeThreeTracks(long modifiedMillis) throws Exception {
        File file = new File(app.getFilesDir(), JSON);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The third item has no type and a remote URL on port 9, and currentIndex 1 marks Two;
            // the modified time set below is the age the screen judges between loading and
            // expanding.
            out.write(("{\"id\": \"Audio306093/playlist_0\", \"currentIndex\": 1, \"items\": ["
                    + "{\"title\": \"One\", \"url\": \"al_fatiha.wav\", \"type\": \"asset\"},"
                    + "{\"title\": \"Two\", \"url\": \"an_nas.wav\", \"type\": \"asset\"},"
                    + "{\"title\": \"Three\", \"url\": \"http://127.0.0.1:9/three.mp3\"}]}").getBytes("UTF-8"));
        }
        assertTrue(file.setLastModified(modifiedMillis));
    }

    private static Playlist playlist(String id, AudioItem... items) {
        // Builds the Playlist from an expander given only an id, then adds items straight to its
        // items list without any expansion.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "");
        Playlist playlist = expander.build();
        playlist.items.addAll(Arrays.asList(items));
        return playlist;
    }

    private static Playlist tracks(int count) {
        AudioItem[] items = new AudioItem[count];
        for (int i = 0; i < count; i++) {
            // Titles T0 to T(count-1) with URLs on port 9; only the indices matter to the advance
            // tests.
            items[i] = new AudioItem(AudioItem.Source.REMOTE, "http://127.0.0.1:9/" + i + ".mp3", "T" + i, "");
        }
        return playlist("T/playlist_0", items);
    }

    // Serves body at every path; with latches, counts down the first and waits on the second first.
    private static HttpServer serve(final String body, final CountDownLatch[] latches) throws Exception {
        // Port 0 picks a free port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                if (latches != null) {
                    latches[0].countDown();
                    latches[1].await(10, TimeUnit.SECONDS);
                }
                byte[] bytes = body.getBytes("UTF-8");
                // The length is the byte count of the UTF-8 body, not its character count.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (Exception ignored) {
                // The client went away.
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
