/*
 * Checks the Track info dialog reached from a track's context menu, and provides the static
 * helpers startScreen, openContextMenu, entries and chooseFromContextMenu that RingtoneTest also
 * uses. Each test gets its own local server whose /7.html handler blocks on the release latch, so
 * the test decides when the live stream's figures arrive; the handler counts down served once the
 * exchange ends. The live URL names /stream, but the figures come from /7.html on the same host
 * and port. Tests then poll the main looper until the info dialog replaces the progress dialog.
 */
package com.fenmevia.quranmajeed.ameershamim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Track info from a track's context menu on Audio306093: a bundled clip, and a live stream whose
 * SHOUTcast server on this machine serves 7.html.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Comma-separated figures; the live test expects 12 listeners, 40 peak, 100 max, 9 unique, 128
     * kbps and the last field as the song title. The text is ASCII, so PAGE.length() equals the
     * UTF-8 byte count sent as the length.
     */
    private static final String PAGE = "<html><head></head><body>12,1,40,100,9,128,Surah Yasin</body></html>";

    private Application app;
    private ActivityController<Audio306093> screen;
    private HttpServer server;
    /**
     * Opened by a test to let the server answer; a test that never counts it down leaves any live
     * request waiting up to 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down when an exchange ends, answered or not, so a test can wait for the server to
     * have served.
     */
    private final CountDownLatch served = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                // The wait's result is ignored: after 10 s without release the page is sent
                // anyway.
                release.await(10, TimeUnit.SECONDS);
                exchange.sendResponseHeaders(200, PAGE.length());
                out.write(PAGE.getBytes("UTF-8"));
            } catch (InterruptedException e) {
                // An interrupt aborts the exchange as an IOException, which the handler may throw.
                throw new IOException(e);
            } finally {
                served.countDown();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // screen stays null if a test failed before startScreen returned, hence the check.
        if (screen != null) screen.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void bundledClipShowsTitleAndDescription() throws Exception {
        screen = startScreen(app, liveUrl());

        Dialog info = trackInfo(0);

        assertEquals("Al-Fatiha", text(info, R.id.title_text));
        assertEquals("Surah 1, The Opening", text(info, R.id.description_text));
        // The asset row has no server figures, so the shoutcast text is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws Exception {
        screen = startScreen(app, liveUrl());
        // Released before the dialog is asked for, so the page is sent as soon as it is requested.
        release.countDown();

        Dialog info = trackInfo(1);

        // The song title from the last field follows the track title after a blank line.
        assertEquals("Radio\n\nSurah Yasin", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamWhoseServerIsDownShowsTheTitleAlone() throws Exception {
        String url = liveUrl();
        // The URL is taken while the server runs, so it still names that port, which then no
        // longer answers.
        server.stop(0);
        screen = startScreen(app, url);

        Dialog info = trackInfo(1);

        // Without figures the title carries no song line.
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogLeavesNoDialog() throws Exception {
        screen = startScreen(app, liveUrl());

        chooseFromContextMenu(screen.get(), 1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Cancelled while the request is still held by the release latch, which is opened only
        // afterwards.
        progress.cancel();
        Host.idle();
        release.countDown();
        // served only proves the server side ended; the loop below gives the app about 500 ms of
        // main-looper runs to deliver any late result.
        assertTrue(served.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < 25; i++) {
            Host.idle();
            Thread.sleep(20);
        }

        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }

    private String liveUrl() {
        // The path is ignored by the server, which answers only /7.html.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Writes a saved playlist of a bundled clip and a live stream, starts the screen and runs the
     * playlist manager on what it asks, as the system would.
     */
    static ActivityController<Audio306093> startScreen(Application app, String liveUrl) throws Exception {
        // Declared before the screen is built, so its bindings to AudioService and
        // AudioCacheService fail.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        Host.newProcess();
        // Row 0 is an asset from the audio folder and row 1 the live URL; callers pick rows by
        // these indexes.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Audio306093_playlist.json"))) {
            out.write(("{\"id\": \"Audio306093/playlist_0\", \"folder\": \"audio\", \"items\": ["
                    + "{\"title\": \"Al-Fatiha\", \"description\": \"Surah 1, The Opening\", \"url\": \"al_fatiha.wav\", \"type\": \"asset\"},"
                    + "{\"title\": \"Radio\", \"url\": \"" + liveUrl + "\", \"type\": \"live\"}]}").getBytes("UTF-8"));
        }
        ActivityController<Audio306093> screen = Robolectric.buildActivity(Audio306093.class).setup();
        Host.run();
        // Laying out makes the rows children of recyclerView, which the long-press helpers need.
        Host.layOut(screen.get().recyclerView);
        return screen;
    }

    /** Long-presses the row; answers the list of the context menu that opens. */
    static ListView openContextMenu(Audio306093 activity, int row) {
        // performLongClick must report the press as handled.
        assertTrue(activity.recyclerView.getChildAt(row).performLongClick());
        Host.idle();
        // The menu must be the newest dialog and an android.app.AlertDialog.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static List<String> entries(ListView menu) {
        List<String> entries = new ArrayList<>();
        // Each adapter item's toString is the text that chooseFromContextMenu matches.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) entries.add(menu.getAdapter().getItem(i).toString());
        return entries;
    }

    static void chooseFromContextMenu(Audio306093 activity, int row, String entry) {
        ListView menu = openContextMenu(activity, row);
        // An exact, case-sensitive match; a missing entry fails with its text as the message.
        int index = entries(menu).indexOf(entry);
        assertTrue(entry, index >= 0);
        shadowOf(menu).performItemClick(index);
        Host.idle();
    }

    /** Chooses Track info for the row and waits for the info dialog. */
    private Dialog trackInfo(int row) throws InterruptedException {
        chooseFromContextMenu(screen.get(), row, "Track info");
        // Up to 250 rounds of 20 ms, about 5 s; the progress dialog lacks title_text, so only the
        // info dialog ends the loop.
        for (int i = 0; i < 250; i++) {
            Host.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) return dialog;
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
