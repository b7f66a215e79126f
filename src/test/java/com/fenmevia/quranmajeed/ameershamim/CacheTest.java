/*
 * Drives the Podcast31615_Episode screen end to end in the Download play mode. openEpisode writes
 * a two-episode playlist, loads it through the playlist manager, creates and binds fresh cache and
 * audio services, and starts the screen. drain passes each intent the app started to
 * FileDownloader, which it creates when needed, or to Host.deliver. Downloads run on other
 * threads, so tests poll with await, which sleeps and drains until a condition holds. /slow.mp3
 * blocks on release so a download can be cancelled halfway. tearDown counts release down so no
 * server handler stays blocked. stopApp followed by openEpisode stands for a process restart.
 */
package com.fenmevia.quranmajeed.ameershamim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.widget.SeekBar;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The episode screen in the Download play mode against an HTTP server on 127.0.0.1 serving a
 * 300 KB episode (/episode.mp3), an HTML page (/page.mp3), and the episode held back after its
 * first 1000 bytes until the test lets it go (/slow.mp3). Started services are run as a device
 * would run them (drain).
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * The file name in the app's files directory that openEpisode writes and the playlist manager
	 * loads.
	 */
	private static final String PLAYLIST_FILE = "Podcast31615_playlist.json";
	// The episode screen's context menu entries
	private static final int ID_CANCEL_DOWNLOAD = 13;
	private static final int ID_DELETE = 19;

	/**
	 * 300 * 1024 = 307200 bytes, which the screen shows as "307 kB".
	 */
	private final byte[] audio = new byte[300 * 1024];
	/**
	 * One latch serves every /slow.mp3 request. Counting it down more than once, as both the tests
	 * and tearDown do, has no further effect.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private Application app;
	private String url;
	/**
	 * Filled by sixtySecondMedia with each data source a MediaPlayer opens, in order.
	 */
	private List<DataSource> played;
	/**
	 * The status text at the latest progress broadcast, kept so the test can check it after the
	 * download has ended.
	 */
	private String progressText;

	private AudioCacheService cacheService;
	private AudioService audioService;
	private FileDownloader downloader;
	private ActivityController<Podcast31615_Episode> controller;

	@Before
	public void setUp() throws Exception {
		// Clears static state left behind by an earlier test.
		Host.newProcess();
		// A fixed seed gives the same bytes each run; the cached file is compared against this
		// array.
		new Random(7).nextBytes(audio);
		// Port 0 lets the system pick a free port; url is built later from getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean page = exchange.getRequestURI().getPath().equals("/page.mp3");
			byte[] body = page ? "<html><body>Not found</body></html>".getBytes("UTF-8") : audio;
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			// Announces the full length before any body bytes, so even the slow path gives the
			// client the total size at once.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				int first = 0;
				if (exchange.getRequestURI().getPath().equals("/slow.mp3")) {
					first = 1000;
					out.write(body, 0, first);
					out.flush();
					// If nothing releases the latch within 20 s, the handler goes on and sends the
					// rest anyway.
					release.await(20, TimeUnit.SECONDS);
				}
				out.write(body, first, body.length - first);
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();

		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the screen sees the play mode when it starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		// Installed before any player opens a source, so every source is recorded and given 60 s.
		played = Host.sixtySecondMedia();
	}

	@After
	public void tearDown() {
		// Frees a handler still blocked in /slow.mp3 before the server is stopped.
		release.countDown();
		if (controller != null) {
			stopApp();
		}
		server.stop(0);
	}

	@Test
	public void playInDownloadModeDownloadsTheEpisodeThenPlaysItFromTheCache() throws Exception {
		openEpisode("/episode.mp3");
		// Listens on the action of FileDownloader's progress broadcasts, so progressText follows
		// the screen through each progress step.
		IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progressText = statusText();
			}
		}, filter);

		tap(R.id.play);
		await(() -> "Downloaded".equals(statusText()));

		// Both counts are 307200 bytes, so the last progress step shows the whole file.
		assertEquals("Downloading 307 kB of 307 kB", progressText);
		File cached = new File(cacheService.getFilePath(url));
		assertArrayEquals(audio, Files.readAllBytes(cached.toPath()));

		// The second tap plays the episode; the last source opened must be the cached file's path,
		// not the URL.
		tap(R.id.play);
		assertEquals(DataSource.toDataSource(cached.getPath()), played.get(played.size() - 1));
	}

	@Test
	public void anHtmlAnswerEndsInAnErrorStatus() throws Exception {
		openEpisode("/page.mp3");

		tap(R.id.play);
		// Polls the cache's status rather than the text, then checks that the screen shows the
		// same outcome.
		await(() -> cacheService.getStatus(url) == CacheItem.CacheItemStatus.ERROR);

		assertEquals("Error", statusText());
		assertFalse(cacheService.isCached(url));
	}

	@Test
	public void cancellingMidwayLeavesTheEpisodeNotCached() throws Exception {
		openEpisode("/slow.mp3");
		tap(R.id.play);
		await(() -> "Downloading".equals(statusText()));

		// Cancels from the context menu while the server is still holding back everything after
		// the first 1000 bytes.
		controller.get().onContextItemSelected(new RoboMenuItem(ID_CANCEL_DOWNLOAD));
		drain();
		// Lets the server finish only after the cancel has been delivered, so the transfer is
		// stopped mid-body.
		release.countDown();
		// An empty cache directory means the partial file was removed.
		await(() -> new File(cacheService.getCacheDirectory()).list().length == 0);

		assertEquals("Cancelled", statusText());
		assertFalse(cacheService.isCached(url));
	}

	@Test
	public void aCancelWithNoExtrasStopsTheRunningDownload() throws Exception {
		openEpisode("/slow.mp3");
		tap(R.id.play);
		await(() -> "Downloading".equals(statusText()));

		// The bare CANCEL intent goes straight to the running downloader with startId 2, which
		// isn't the startId drain uses.
		downloader.onStartCommand(new Intent("com.fenmevia.quranmajeed.ameershamim.FileDownloader.action.CANCEL"), 0, 2);
		drain();
		release.countDown();
		await(() -> cacheService.getStatus(url) == CacheItem.CacheItemStatus.CANCELLED);

		assertEquals("Cancelled", statusText());
		assertFalse(cacheService.isCached(url));
	}

	@Test
	public void aDownloadAskedForACachedEpisodeLeavesNoDownloadNotification() throws Exception {
		openEpisode("/episode.mp3");
		tap(R.id.play);
		await(() -> cacheService.isCached(url));
		// Once the download is finished, the cache service must have left the foreground.
		assertTrue(shadowOf(cacheService).isForegroundStopped());

		// Asking again for an episode that is already cached still returns true, and must not
		// bring a download notification back.
		assertTrue(cacheService.download(url, false));
		drain();

		assertTrue(shadowOf(cacheService).isForegroundStopped());
	}

	@Test
	public void aDownloadEndingWhileAnotherEpisodePlaysKeepsThisEpisodesPosition() throws Exception {
		openEpisode("/episode.mp3");
		// While the screen is away, the service starts the other episode; back, the screen still shows the first.
		controller.pause().stop();
		audioService.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
		// Five seconds of looper time lets the service's delayed work for the new track run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		controller.restart().resume();
		drain();
		// The service now plays track 1 while the screen still shows track 0.
		assertEquals(1, audioService.trackIndex);

		tap(R.id.play);
		await(() -> "Downloaded".equals(statusText()));

		// The download's end must not save the other episode's playing position under this
		// episode's url.
		assertEquals(0, cacheService.getSavedProgress(url));
	}

	@Test
	public void deleteRemovesTheCachedFileEvenOffline() throws Exception {
		openEpisode("/episode.mp3");
		tap(R.id.play);
		await(() -> cacheService.isCached(url));
		File cached = new File(cacheService.getFilePath(url));
		ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the device counts as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		controller.get().onContextItemSelected(new RoboMenuItem(ID_DELETE));
		await(() -> "Deleted".equals(statusText()));

		assertFalse(cached.exists());
		assertFalse(cacheService.isCached(url));
	}

	@Test
	public void afterARestartTheEpisodeIsStillCachedWithItsSavedPosition() throws Exception {
		openEpisode("/episode.mp3");
		tap(R.id.play);
		await(() -> "Downloaded".equals(statusText()));
		SeekBar seekBar = (SeekBar)controller.get().findViewById(R.id.seekbar);
		// fromUser true makes this count as a user's seek to 42000 ms, which formatTime shows as
		// "0:42".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42000, true);

		// stopApp followed by openEpisode is a restart, so the status and the position below come
		// from what was saved.
		stopApp();
		openEpisode("/episode.mp3");

		assertEquals("Downloaded", statusText());
		assertEquals("0:42", ((TextView)controller.get().findViewById(R.id.time_current)).getText().toString());
		assertTrue(cacheService.isCached(url));
	}

	@Test
	public void aPositionInTheSharedIndexIsMergedIntoTheEpisodeIndex() throws Exception {
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";
		// A shared index file written before the screen opens, holding a position of 30000 ms
		// ("0:30") for this url.
		String shared = "{\"items\":[{\"url\":\"" + url + "\",\"key\":\"episode.mp3\",\"progress\":30000}]}";
		Files.write(app.getFileStreamPath("audio_cache.dat").toPath(), shared.getBytes("UTF-8"));

		openEpisode("/episode.mp3");
		assertEquals("0:30", ((TextView)controller.get().findViewById(R.id.time_current)).getText().toString());
		stopApp();

		// After the stop, the shared file is gone and the podcast's own index holds the position.
		assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
		assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("Podcast31615_cache.dat").toPath()), "UTF-8").contains("\"progress\":30000"));
	}

	/**
	 * Writes a playlist with the episode at path and another after it, loads it as the podcast
	 * screen does, and opens the first episode with fresh services.
	 */
	private void openEpisode(String path) throws Exception {
		url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		// The second episode's url differs only by "?another", so the two are separate items on
		// the same server.
		String playlist = "{\"id\":\"Podcast31615/playlist_0\",\"items\":[{\"title\":\"Episode\",\"duration\":60,\"url\":\"" + url + "\",\"type\":\"remote\"},"
				+ "{\"title\":\"Another\",\"duration\":60,\"url\":\"" + url + "?another\",\"type\":\"remote\"}]}";
		Files.write(new File(app.getFilesDir(), PLAYLIST_FILE).toPath(), playlist.getBytes("UTF-8"));
		// Runs the manager's load on this thread, so the playlist is the current one before the
		// screen starts.
		Robolectric.setupService(Podcast31615_PlaylistManager.class).onHandleIntent(Podcast31615_PlaylistManager.createLoadIntent(app, PLAYLIST_FILE));

		// The cache service is bound before the audio service, the same order as
		// Host.bindServices. Host.bind lets the app's bindService calls reach these very
		// instances.
		cacheService = Host.bind(Robolectric.setupService(AudioCacheService.class));
		audioService = Host.bind(Robolectric.setupService(AudioService.class));
		// setup runs create, start and resume, with the screen on the first episode.
		controller = Robolectric.buildActivity(Podcast31615_Episode.class, new Intent(app, Podcast31615_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
		drain();
	}

	/**
	 * The screen and the services end, and the process with them.
	 */
	private void stopApp() {
		// The screen is destroyed first, and the drain runs whatever service intents its teardown
		// started.
		controller.pause().stop().destroy();
		drain();
		cacheService.onDestroy();
		audioService.onDestroy();
		drain();
		Host.newProcess();
		// Cleared so that tearDown doesn't stop the app a second time.
		controller = null;
	}

	private void tap(int id) {
		controller.get().findViewById(id).performClick();
		// Runs whatever services the click started.
		drain();
	}

	private String statusText() {
		return ((TextView)controller.get().findViewById(R.id.status_text)).getText().toString();
	}

	/**
	 * Runs the services started so far. A FileDownloader that stopped itself is destroyed, as on a
	 * device, and with it the requests still queued in it.
	 */
	private void drain() {
		// The loop's update step checks the downloader after every intent, so a downloader that
		// stopped itself is destroyed before the next intent, and a later FileDownloader intent
		// gets a new instance.
		for (Intent intent; (intent = Host.next()) != null; destroyStoppedDownloader()) {
			if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
				if (downloader == null) {
					// Created only when needed and kept while it runs, so further requests reach
					// the same instance.
					downloader = Robolectric.setupService(FileDownloader.class);
				}
				downloader.onStartCommand(intent, 0, 1);
			} else {
				// Any other intent goes to the two bound services, or to a new IntentService
				// instance.
				Host.deliver(intent, audioService, cacheService);
			}
		}
		// Catches a downloader that stopped itself while the last call to Host.next ran the
		// looper.
		destroyStoppedDownloader();
	}

	private void destroyStoppedDownloader() {
		// isStoppedBySelf reports a stopSelf call on the service.
		if (downloader != null && shadowOf(downloader).isStoppedBySelf()) {
			downloader.onDestroy();
			downloader = null;
		}
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// Polling gives up after 10 s of wall-clock time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep lets the download threads move on; the drain then delivers whatever
			// intents they caused.
			Thread.sleep(10);
			drain();
		}
	}
}
