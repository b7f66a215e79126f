/*
 * Drives the podcast list, episode and preferences screens under Robolectric against a local HTTP
 * server, and checks the date parser. setUp starts a server that answers every path with 4096 zero
 * bytes typed audio/mpeg. It then writes a three-episode playlist JSON into the app's files
 * directory before any screen is built, so each test starts from that saved playlist unless it
 * deletes or replaces the file first. showList builds the list and lays its rows out, and
 * openEpisode taps a row and builds the episode screen from the intent that tap started. click,
 * menu, text and shown then act on that episode screen, so they need openEpisode to have run.
 */
package com.fenmevia.quranmajeed.ameershamim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The podcast screens: the episode list Podcast31615, one episode on Podcast31615_Episode and the
 * podcast preferences. The saved playlist names three episodes on a server on this machine; the
 * host's MediaPlayer is given 60 s of media for any source.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private HttpServer server;
    private Application app;
    private String episodeUrl;
    /**
     * The list answered by Host.sixtySecondMedia; the play test expects the second episode's data
     * source to be in it after Play.
     */
    private List<DataSource> played;
    /**
     * Set by openEpisode and null until then, so click and menu, which hand it to Host.run, need
     * an episode open.
     */
    private AudioService audioService;
    private Podcast31615 list;
    private Podcast31615_Episode episode;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back from getAddress when
        // base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request path gets the same 4096 zero bytes, so all three episode URLs answer
            // alike.
            byte[] body = new byte[4096];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // episode() appends n + ".mp3" to base, so for n = 2 it writes the same URL as episodeUrl,
        // which the play test looks for.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode_";
        episodeUrl = base + "2.mp3";

        app = RuntimeEnvironment.getApplication();
        Host.newProcess();
        played = Host.sixtySecondMedia();
        // Three episodes of 1800, 125 and 3725 seconds; the first two dates are RFC 822 strings
        // and the third is ISO 8601.
        String json = "{\"id\": \"Podcast31615/playlist_0\", \"title\": \"Recitations\", \"items\": ["
                + episode(base, 1, "Mon, 04 Mar 2024 10:00:00 GMT", 1800) + ","
                + episode(base, 2, "Tue, 05 Mar 2024 10:00:00 GMT", 125) + ","
                + episode(base, 3, "2024-03-06T10:00:00Z", 3725) + "]}";
        // Written after the server starts so the stored URLs carry its port; tests that need
        // another playlist overwrite or delete this file before showList.
        Files.write(new File(app.getFilesDir(), "Podcast31615_playlist.json").toPath(), json.getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void listShowsTheEpisodesAndTheTappedOneOpensWithItsDetails() throws Exception {
        RecyclerView rows = showList();

        // Rows are children of the RecyclerView only after Host.layOut in showList; index 1 is the
        // second episode.
        assertEquals(3, rows.getChildCount());
        assertEquals("Episode 2", ((TextView) rows.getChildAt(1).findViewById(R.id.playlist_item_title)).getText().toString());

        openEpisode(rows, 1);

        assertEquals("Episode 2", text(R.id.title_text));
        // TRACK_INDEX 1 is zero-based, so the text shows it plus one out of the three items.
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("Mar 5, 2024", text(R.id.date_text));
        assertEquals("Recitation number 2", text(R.id.description_text));
        // 125 seconds is 2 minutes and 5 seconds, shown as m:ss.
        assertEquals("2:05", text(R.id.time_total));
    }

    @Test
    public void withNoSavedPlaylistTheListIsExpandedFromTheArraysAndSaved() throws Exception {
        // Without the saved file the list is built from its arrays, and the test expects that list
        // to be written back to the same file.
        new File(app.getFilesDir(), "Podcast31615_playlist.json").delete();

        RecyclerView rows = showList();

        assertEquals(3, rows.getChildCount());
        assertEquals("The third episode", ((TextView) rows.getChildAt(2).findViewById(R.id.playlist_item_description)).getText().toString());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "Podcast31615_playlist.json").toPath()), "UTF-8"));
        // The saved URL comes from the arrays, not from the local server.
        assertEquals("https://podcast.example.com/episodes/episode_3.mp3", saved.getJSONArray("items").getJSONObject(2).getString("url"));
    }

    @Test
    public void playStreamsTheEpisodeThenPauseRewindAndStop() throws Exception {
        openEpisode(showList(), 1);

        click(R.id.play);

        // Compared as a DataSource built from the URL, so the player must have been given this
        // remote URL.
        assertTrue(played.contains(DataSource.toDataSource(episodeUrl)));
        assertEquals(AudioService.PlayerState.Playing, audioService.getPlayerState());
        assertTrue(audioService.isStreaming());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        // Advances the main looper clock by 5 s of the 60 s media, so the paused position reads
        // 0:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        click(R.id.pause);

        assertEquals(AudioService.PlayerState.Paused, audioService.getPlayerState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:05", text(R.id.time_current));

        // Rewind from the options menu puts the position back to 0 while paused.
        menu(R.id.rewind);

        assertEquals(0, audioService.getPosition());
        assertEquals("0:00", text(R.id.time_current));

        menu(R.id.stop);

        assertEquals(AudioService.PlayerState.Stopped, audioService.getPlayerState());
        // After Stop the Play button is visible again.
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aBundledEpisodePlaysWhileTheCacheServiceIsNotBound() throws Exception {
        // Replaces the playlist with one asset item whose url is a bare file name rather than a
        // server URL.
        Files.write(new File(app.getFilesDir(), "Podcast31615_playlist.json").toPath(), ("{\"id\": \"Podcast31615/playlist_0\", \"items\": ["
                + "{\"title\": \"Al-Fatiha\", \"url\": \"al_fatiha.wav\", \"type\": \"asset\"}]}").getBytes("UTF-8"));
        // Binding to AudioCacheService now fails, so play must still start with that service
        // missing.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        openEpisode(showList(), 0);

        click(R.id.play);

        assertEquals(AudioService.PlayerState.Playing, audioService.getPlayerState());
        assertEquals("Al-Fatiha", audioService.getCurrentItem().title);
    }

    @Test
    public void choosingDownloadInThePreferencesStoresItAndShowsItAsTheSummary() {
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        Toolbar toolbar = (Toolbar) preferences.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Before any choice the summary shows Stream, the mode the preference starts from.
        assertEquals("Stream", mode.getSummary().toString());

        // performClick opens the list dialog; idling lets it show before getLatestDialog reads it.
        mode.performClick();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the dialog list is Download; the asserts below check both the stored mode and
        // the refreshed summary.
        shadowOf(dialog.getListView()).performItemClick(1);
        Host.idle();

        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
        assertEquals("Download", mode.getSummary().toString());
    }

    @Test
    public void dateParserReadsRfc822AndIso8601Dates() {
        long expected = 1709632800000L; // 2024-03-05 10:00:00 UTC

        assertEquals(expected, DateParser.parse("Tue, 05 Mar 2024 10:00:00 GMT").getTime());
        // EST is five hours behind UTC, so 05:00 EST is the same instant; the seconds and weekday
        // may be left out.
        assertEquals(expected, DateParser.parse("5 Mar 2024 05:00 EST").getTime());
        // 12:30 at an offset of +02:30 is 10:00 UTC.
        assertEquals(expected, DateParser.parse("2024-03-05T12:30:00+02:30").getTime());
        // The fraction .250 adds 250 ms.
        assertEquals(expected + 250, DateParser.parse("2024-03-05T10:00:00.250Z").getTime());
        // A day that doesn't exist gives null rather than rolling over into the next month.
        assertNull(DateParser.parse("30 Feb 2024 10:00:00 GMT"));
        assertNull(DateParser.parse("yesterday"));
    }

    /**
     * Builds one item's JSON by concatenation with no escaping, so base and date must hold no
     * quotes or backslashes; n sets the title, the description and the URL suffix, e.g. n = 3
     * gives base + "3.mp3".
     */
    private static String episode(String base, int n, String date, int seconds) {
        return "{\"title\": \"Episode " + n + "\", \"description\": \"Recitation number " + n + "\", \"author\": \"Ameer Shamim\", "
                + "\"date\": \"" + date + "\", \"duration\": " + seconds + ", \"url\": \"" + base + n + ".mp3\", \"type\": \"remote\"}";
    }

    /** Starts the episode list, lets its playlist manager answer, and lays the rows out. */
    private RecyclerView showList() throws Exception {
        list = Robolectric.buildActivity(Podcast31615.class).setup().get();
        Host.run();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        Host.layOut(rows);
        return rows;
    }

    /** Taps the row, then starts the screen it asked for, with the services it binds to. */
    private void openEpisode(RecyclerView rows, int row) throws Exception {
        // The row's click must start Podcast31615_Episode with TRACK_INDEX equal to the row; that
        // intent is reused below to build the episode screen.
        rows.getChildAt(row).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast31615_Episode.class.getName(), open.getComponent().getClassName());
        assertEquals(row, open.getIntExtra("TRACK_INDEX", -1));

        // The services are set up before the episode activity is created, and the AudioService
        // answered here is the one the tests read state and position from.
        audioService = Host.bindServices();
        episode = Robolectric.buildActivity(Podcast31615_Episode.class, open).setup().get();
        Host.run(audioService);
    }

    private void click(int id) {
        // Needs openEpisode first: episode and audioService are null until then.
        episode.findViewById(id).performClick();
        Host.run(audioService);
    }

    private void menu(int id) {
        // Rewind and stop are reached through the options menu via the activity shadow, not by
        // clicking a view.
        shadowOf(episode).clickMenuItem(id);
        Host.run(audioService);
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private boolean shown(int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
