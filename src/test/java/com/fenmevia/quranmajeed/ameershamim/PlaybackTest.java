/*
 * Drives the playback screen through Robolectric against a live AudioService, checking that taps,
 * menu items and seek-bar drags reach the service and that the screen shows the service's state.
 * setUp prepares a new Host process with 60-second media, blocks binding to AudioCacheService and
 * creates the service before any screen exists. Tests then call startScreen and act through
 * tapRow, click or the menu. Every action is followed by pump, so the queued service intents run
 * before the assertions read the service's state, track index and position, or the screen's views.
 * tearDown takes the activity down before the service.
 */
package com.fenmevia.quranmajeed.ameershamim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The music controls of Audio306093 and the AudioService behind them. Every clip plays 60 s here
 * (the host's MediaPlayer is given that media info); the services run what the screen sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the extra keys that downloadPlay writes into a play intent; each key is this
     * prefix plus a suffix such as TRACK_INDEX.
     */
    private static final String EXTRA = "com.fenmevia.quranmajeed.ameershamim.extra.";

    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Audio306093> controller;
    private Audio306093 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The Host process and its media info are set up before the service is created, because
        // startAudioService binds the new service to Host.
        Host.newProcess();
        Host.sixtySecondMedia();
        // No download cache here: remote tracks would stream.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        // The service exists before any screen, so the activity that startScreen builds binds to
        // this instance and tests can read its state directly.
        startAudioService();
    }

    @After
    public void tearDown() {
        // controller is null in tests that never call startScreen; the activity goes before the
        // service it is bound to.
        if (controller != null) controller.pause().stop().destroy();
        serviceController.destroy();
    }

    @Test
    public void tappedRowPlaysInTheForeground() throws Exception {
        startScreen();

        // Row 1 is the second entry of the list, Al-Ikhlas, as the title assertion shows.
        tapRow(1);

        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Al-Ikhlas", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // A 60 000 ms clip is formatted as 1:00.
        assertEquals("1:00", text(R.id.time_total));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent must reopen Audio306093 and mark that it
        // came from the notification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio306093.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseShowsThePlayButtonAndPlayGoesOn() throws Exception {
        startScreen();
        tapRow(1);
        // Moves the main looper clock on 5 s, so the paused position should read about 5000 ms,
        // within the 100 ms tolerance below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        click(R.id.pause);

        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        int position = service.getPosition();
        assertEquals(5000, position, 100);

        click(R.id.play);

        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // Play resumes the same track at index 1 rather than starting another one.
        assertEquals(1, service.trackIndex);
        assertEquals("goes on where it paused", position, service.getPosition(), 100);
    }

    @Test
    public void nextAndPreviousMoveThroughTheListAndStopEnds() throws Exception {
        startScreen();
        tapRow(1);

        // Next from index 1 goes to index 2 (An-Nas); prev then returns to index 1.
        click(R.id.next);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("An-Nas", text(R.id.track_title));
        assertEquals(2, service.trackIndex);

        click(R.id.prev);
        assertEquals("Al-Ikhlas", text(R.id.track_title));
        assertEquals(1, service.trackIndex);

        // Stop is a menu item rather than a view, so it goes through clickMenuItem, and pump still
        // has to run the intent it queued.
        shadowOf(activity).clickMenuItem(R.id.stop);
        pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(shown(R.id.play));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() throws Exception {
        startScreen();
        tapRow(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);

        // Calls the listener directly with fromUser true, as a drag would, asking for 30 000 ms,
        // halfway into the 60 s clip.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();

        assertEquals(30000, service.getPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, seekBar.getProgress(), 100);
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception {
        startScreen();

        // Each tap on the repeat indicator moves to the next mode; the assertions fix the order
        // from the starting mode: first tap repeat one, second repeat all, third off.
        click(R.id.indicator_repeat);
        tapRow(1);
        playToEnd();
        assertEquals("repeat one plays it again", 1, service.trackIndex);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // Repeat one restarts the same track, so after 60.1 s the position is back near the start.
        assertTrue(service.getPosition() < 1000);

        click(R.id.indicator_repeat);
        // Row 4 is the last of the five tracks, so its end tests the wrap to index 0.
        tapRow(4);
        playToEnd();
        assertEquals("repeat all goes from the last to the first", "Al-Fatiha", text(R.id.track_title));
        assertEquals(0, service.trackIndex);

        click(R.id.indicator_repeat);
        tapRow(4);
        playToEnd();
        assertEquals("repeat off stops after the last", AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(shown(R.id.play));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeAnyRepeats() throws Exception {
        startScreen();
        click(R.id.indicator_shuffle);
        tapRow(2);
        Set<Integer> played = new HashSet<>();
        played.add(service.trackIndex);

        // Five tracks, starting on row 2: each of the four track ends must land on an index not
        // yet in the set, and the fifth end finds none left and stops.
        for (int i = 1; i < 5; i++) {
            playToEnd();
            assertTrue("played twice: " + service.getTrackTitle(), played.add(service.trackIndex));
        }
        playToEnd();

        assertEquals(5, played.size());
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        startScreen();
        // Both modes are set through menu items, then the screen and service are destroyed and
        // pump drains what is left, so the next start must read the modes back instead of keeping
        // them in the destroyed objects.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        serviceController.destroy();
        pump();

        startAudioService();
        startScreen();

        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Inflates the options menu into a fresh MenuBuilder and runs onPrepareOptionsMenu, where
        // the check marks for the restored modes must be set.
        Menu menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void playAfterADownloadLoadsItsPlaylistFirst() throws Exception {
        // No screen has been started in this test, so the service must load this three-track file
        // through the load intent it is handed.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Audio306093_playlist.json"))) {
            out.write(("{\"id\": \"Audio306093/playlist_0\", \"items\": ["
                    + "{\"title\": \"One\", \"url\": \"al_fatiha.wav\", \"type\": \"asset\"},"
                    + "{\"title\": \"Two\", \"url\": \"an_nas.wav\", \"type\": \"asset\"},"
                    + "{\"title\": \"Three\", \"url\": \"al_falaq.wav\", \"type\": \"asset\"}]}").getBytes("UTF-8"));
        }
        Intent load = Audio306093_PlaylistManager.createLoadIntent(app, "Audio306093_playlist.json");

        // As Audio306093 builds it for "download and play"; the index is stale, the title is not.
        service.onStartCommand(downloadPlay("Audio306093/playlist_0", "Three", load), 0, 1);
        pump();

        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Three", service.getTrackTitle());
        // Index 2 is where Three sits in the written file, so the track is matched by its title.
        assertEquals(2, service.trackIndex);
        assertEquals("Audio306093/playlist_0", service.getPlaylist().id);
    }

    @Test
    public void playAfterADownloadWhosePlaylistIsGoneReportsAnError() throws Exception {
        startScreen();
        Intent load = Audio306093_PlaylistManager.createLoadIntent(app, "missing.json");

        // The load intent names a file that does not exist, so the service stops, shows the error
        // string as the track title and keeps the playlist the screen had already loaded.
        service.onStartCommand(downloadPlay("Other/playlist_0", "Three", load), 0, 1);
        pump();

        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(app.getString(R.string.error_no_playlist), text(R.id.track_title));
        assertEquals("Audio306093/playlist_0", service.getPlaylist().id);
    }

    /**
     * Builds the play intent the service receives for a download-and-play. TRACK_INDEX and
     * PLAYER_TYPE are both 0, and PLAYLIST_LOAD_INTENT carries the load intent as a service
     * PendingIntent with request code 1.
     */
    private Intent downloadPlay(String playlistId, String title, Intent load) {
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 0);
        play.putExtra(EXTRA + "PLAYER_TYPE", 0);
        play.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio306093_PlaylistManager.getPackagePrefix());
        play.putExtra(EXTRA + "TITLE", title);
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        return play;
    }

    private void startAudioService() {
        // The service is only created here, not started; tests feed it intents through the screen
        // or through onStartCommand.
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        Host.bind(service);
    }

    // The screen binds to the service, and its playlist manager expands (or loads) the playlist.
    private void startScreen() throws Exception {
        controller = Robolectric.buildActivity(Audio306093.class).setup();
        activity = controller.get();
        pump();
    }

    /** Runs what the app queued, AudioService's intents in the service, as the system would. */
    private void pump() {
        Host.run(service);
    }

    private void tapRow(int index) throws Exception {
        // Lays out the RecyclerView first so that the row at index exists as a child view before
        // it is clicked.
        Host.layOut(activity.recyclerView);
        activity.recyclerView.getChildAt(index).performClick();
        pump();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        pump();
    }

    // A little past the end of a 60 s clip, and the next track's start.
    private void playToEnd() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60100));
        // pump then runs whatever the track completion queued, such as the next track's play or
        // the stop.
        pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
