/*
 * Shows one podcast episode from the current playlist and controls its playback and offline copy
 * through two bound services. The audio service plays tracks, and the audio cache service
 * downloads files and keeps a status and saved position for each one. Both services are bound in
 * onStart and unbound in onStop. Between those calls, local broadcasts from the audio service, the
 * file downloader and the cache keep the status text, seek bar, play/pause buttons and menus in
 * step. The shown episode is identified by playlist plus trackIndex, and most actions first
 * compare that pair with the service's playlist and track. Buttons and menus call the bound
 * services directly, or send started-service intents when a service is not bound.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast31615_Episode extends AndromoActivity {
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether up
     * navigation to a parent screen is possible.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	// context menu item ids
	private static final int ID_DOWNLOAD_AND_PLAY = 11;
	/**
	 * onContextItemSelected switches on these ids, and addMenuItem skips any id already in the
	 * menu, so each value must stay distinct.
	 */
	private static final int ID_DOWNLOAD = 12;
	private static final int ID_CANCEL_DOWNLOAD = 13;
	private static final int ID_STREAM = 14;
	private static final int ID_PLAY = 15;
	private static final int ID_PAUSE = 16;
	private static final int ID_STOP = 17;
	private static final int ID_REWIND = 18;
	private static final int ID_DELETE = 19;

	/**
	 * Views are looked up lazily with findViewById on first use; onStop clears statusTextView and
	 * seekBar so the next use looks them up again.
	 */
	private TextView statusTextView = null;
	private ProgressBar downloadProgress = null;
	private SeekBar seekBar = null;
	private TextView currentTimeView = null;
	private TextView totalTimeView = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private View buttonsView = null;

	/**
	 * trackIndex is -1 until an episode is shown; loadTrack sets it only after the playlist
	 * returns an item for the index.
	 */
	private Playlist playlist = null;
	private int trackIndex = -1;
	/**
	 * onStart replaces this with the preferred play mode; playTrack checks it only for remote
	 * files the cache does not hold.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBindRequested is set just before bindService, so onStart does not bind again while a
	 * connection is pending; serviceBound turns true in onServiceConnected, and onStop resets both
	 * flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService = null;
	private AudioServiceReceiver audioServiceReceiver = null;

	/**
	 * The same pair of flags for the cache service, with cacheService holding the bound instance
	 * while connected.
	 */
	private boolean cacheServiceBound = false;
	private boolean cacheServiceBindRequested = false;
	private AudioCacheService cacheService = null;
	private FileDownloaderReceiver fileDownloaderReceiver = null;
	private AudioCacheServiceReceiver audioCacheServiceReceiver = null;

	/**
	 * These are captured in onCreateOptionsMenu and stay null until the menu exists, so every
	 * visibility update checks them first.
	 */
	private MenuItem goToTrackItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;

	private static boolean downloadsEnabled = false;

	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * On each timer tick the task shows or hides the current-time label, and blinkVisible flips to
	 * record which state comes next.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Index of this screen's parent entry in activity_000_classes, searched once in onCreate and
	 * -1 until found; loadTrack passes it to ActivityNames.
	 */
	int parentClassIndex = -1;

	private boolean showShareItem = false;

	/**
	 * Color used to tint the play/pause icons and the time, status, track and date labels;
	 * applyToolbarColor replaces it.
	 */
	private int themeColor = ThemeUtils.DEFAULT_COLOR;
	private int toolbarColor;

	/**
	 * A single instance of each listener, so updatePlayPauseButtons can swap the buttons container
	 * between them on every state change.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Prefers the cache service's status for the file and uses the fallback only when the service
	 * is unbound or reports NONE. For example, a file the cache marks DOWNLOADED still shows
	 * DOWNLOADED while playing, but a file with status NONE and fallback PLAYING shows PLAYING.
	 */
	private CacheItem.CacheItemStatus resolveCacheState(String fileName, CacheItem.CacheItemStatus fallback) {
		CacheItem.CacheItemStatus status = (cacheService != null)
				? cacheService.getStatus(fileName) : CacheItem.CacheItemStatus.NONE;
		if (status != CacheItem.CacheItemStatus.NONE) {
			return status;
		}
		return fallback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The audio, downloader and cache receivers are registered through this in-process
		// broadcast manager in onStart and unregistered through it in onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31615_activity_title);

		// The controls stub is inflated from episode_controls; NO_ID lets the inflated root keep
		// its own id, and a stub that inflates to nothing is hidden.
		ViewStub playerLayout = (ViewStub)findViewById(R.id.music_controls);
		if (playerLayout != null) {
			playerLayout.setLayoutResource(R.layout.episode_controls);
			playerLayout.setInflatedId(View.NO_ID);
			if (playerLayout.inflate() == null) {
				playerLayout.setVisibility(View.GONE);
			}
		}

		// Each control gets its click listener and is registered for the context menu, so a long
		// press opens the menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Finds the parent entry by prefixing each array entry with the package name and comparing
		// the result with the parent class's full name; the first match wins, and both loops stop.
		if (parentClassIndex == -1) {
			int arraysResIds[] = {R.array.activity_000_classes};
			String classesArray[];
			for (int parentResId : arraysResIds) {
				classesArray = getResources().getStringArray(parentResId);
				String packagePrefix = getPackageName() + ".";
				boolean found = false;
				for(int i = 0, n = classesArray.length; i < n; i++) {
					if ("com.fenmevia.quranmajeed.ameershamim.Podcast31615".equals(packagePrefix + classesArray[i])) {
						parentClassIndex = i;
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}
		}

		// After recreation, the saved index is restored here; onStart loads it once a playlist is
		// available.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		// The local trackIndex shadows the field; loadTrack updates the field only when the index
		// names an item.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31615_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		// Loads the content ad once here; onDelayedAdLoad repeats the load later.
		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White tells applyToolbarColor to use the toolbar theme's swatch color until
        // onToolbarSwatchReady supplies the real text color.
        applyToolbarColor(0xffffffff);
	}

	/**
	 * Both analytics values are fixed: the screen's title string and the type label for a podcast
	 * episode.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31615_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-track appears only when the service holds this same playlist on a valid track
		// other than the shown one. Example: the service on track 3 while this screen shows track
		// 5 makes it visible; on track 5 it is hidden.
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				int playlistTrack = playlist.getCurrentIndex();
				goToTrackItem.setVisible(isSamePlaylist && playlistTrack != -1 && playlistTrack != trackIndex);
			}
			else {
				goToTrackItem.setVisible(false);
			}
		}

		// Download entries require a remote file the cache does not hold yet. Download then also
		// needs a status that allows downloading, and Cancel needs a queued or downloading file.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String currentName = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() && !cacheService.isCached(currentName);

			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(currentName));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentName));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(downloadable && cacheService.isCached(getCurrentFileName()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled it becomes an always-shown toolbar icon; otherwise the item is
		// removed from the menu.
		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Context context = getApplicationContext();

		Intent intent = null;

		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			// Builds the title, then an optional parenthesised artist, narrator and short date,
			// then the episode URL. Example: title "Ep 1", artist "A", no narrator and a parseable
			// date give "Ep 1 (A, <date>) <url>". A date that fails to parse is left out. When a
			// playlist exists, this text replaces the screen title as the argument to
			// listening_to.
			case R.id.share: {
				String shareText = "";
				String intentTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null) {
						String intentText = episode.title;
						String artist = episode.author;
						String narrator = episode.narrator;
						String date = episode.date;
						boolean haveArtist = (artist != null && artist.length() > 0);
						boolean haveNarrator = (narrator != null && narrator.length() > 0);
						boolean haveDate = (date != null && date.length() > 0);

						if (haveArtist || haveNarrator || haveDate) {
							intentText += " (";

							if (haveArtist) {
								intentText += artist;
								if (haveNarrator) {
									intentText += ", " + narrator;
								}
								if (haveDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										intentText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveNarrator) {
								intentText += narrator;
								if (haveDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										intentText += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									intentText += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							intentText += ")";
						}
						intentText += " ";
						intentText += episode.url;

						shareText = intentText;
					}
					intentTitle = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, intentTitle));
				startActivity(intent);
				return true;
			}

			// Rewind seeks the service to 0 and clears the saved progress of the playlist's
			// current item, which may not be the shown episode. The seek bar is reset only when
			// the service is on the shown track.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							String fileName = playlistItem.url;
							cacheService.setProgress(fileName, 0);
						}
					}

					if (getSeekBar() != null && isServiceOnCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			// Stop is sent as a started-service intent, and only when the service holds this
			// playlist.
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.fenmevia.quranmajeed.ameershamim.audio.action.STOP", null, context, AudioService.class);
					startService(intent);
				}
				return true;

			// Jumps the screen to the playlist's current track; a playlist with no current track,
			// or no playlist, gives a toast instead.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			// A bound cache service takes the download directly; otherwise a DOWNLOAD intent
			// starts it with the file URL and autoplay off.
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentFileName(), false);
				}
				else {
					intent = new Intent("com.fenmevia.quranmajeed.ameershamim.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
					intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			// Cancel has no intent fallback, so it does nothing while the cache service is
			// unbound.
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancel(getCurrentFileName());
				}
				return true;

			// Delete follows the same pattern as download: a direct call when bound, a DELETE
			// intent carrying the URL otherwise.
			case R.id.delete:
				if (cacheService != null) {
					cacheService.delete(getCurrentFileName());
				}
				else {
					intent = new Intent("com.fenmevia.quranmajeed.ameershamim.AudioCache.action.DELETE", null, context, AudioCacheService.class);
					intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;

			default:
				// pass to the next handler
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		// Beyond the header, items are added only when both the cache service and the playlist are
		// present.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// For a remote file not yet cached, the menu can offer download options, Cancel,
			// Stream, and Pause and Stop when the service is on this track.
			if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFileName())) {
				if (downloadsEnabled && isDownloadable(getCurrentFileName())) {
					addMenuItem(menu, ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, ID_DOWNLOAD, R.string.audio_context_menu_download);
				}

				// Cancel is offered for queued downloads as well as running ones.
				if (isQueuedOrDownloading(getCurrentFileName())) {
					addMenuItem(menu, ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				// streaming is offered only while the file is not streaming, downloading, downloaded, playing or paused
				String fileName = getCurrentFileName();
				boolean streamable = false;
				if (cacheService != null) {
					CacheItem.CacheItemStatus status = cacheService.getStatus(fileName);
					streamable = status != CacheItem.CacheItemStatus.STREAMING
							&& status != CacheItem.CacheItemStatus.DOWNLOADING
							&& status != CacheItem.CacheItemStatus.DOWNLOADED
							&& status != CacheItem.CacheItemStatus.PLAYING
							&& status != CacheItem.CacheItemStatus.PAUSED;
				}
				if (streamable) {
					addMenuItem(menu, ID_STREAM, R.string.audio_context_menu_stream);
				}

				// Pause appears only while the service plays the shown track, and Stop while that
				// track is playing or paused.
				if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null) {
				// With no audio service bound, isServiceOnCurrentTrack returns false, so this
				// branch always adds Play.
				if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
				}
			}
			else {
				// For a local or cached file with the service bound, Play appears unless this
				// track is already playing, Pause while it plays, and Stop while it plays or is
				// paused.
				if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, ID_PLAY, R.string.audio_context_menu_play);
				}

				if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, ID_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, ID_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears once the seek bar has moved past 0.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, ID_REWIND, R.string.audio_context_menu_rewind);
				}
			}

			// Delete is offered for any cached file, whichever branch ran above.
			if (cacheService.isCached(getCurrentFileName())) {
				addMenuItem(menu, ID_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Context context = getApplicationContext();

		AudioItem playlistItem = null;
		int autoplayRequestCode = 0;
		PendingIntent autoplayIntent = null;
		Intent intent = null;

		switch (item.getItemId()) {
			// A fresh request code from RequestCodes.nextRequestCode() keeps this autoplay PendingIntent
			// distinct from earlier ones. If it matched an earlier one, Android would treat it as
			// the same PendingIntent.
			case ID_DOWNLOAD_AND_PLAY:
				// The pending intent travels with the download request, either in the direct call
				// or in the AUTOPLAY_INTENT extra. When an item exists, break leaves the switch
				// and the method returns true after the switch; without an item it returns true
				// here.
				if (playlist != null) {
					playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						autoplayRequestCode = RequestCodes.nextRequestCode();
						autoplayIntent = Podcast31615.createDownloadIntent(Podcast31615_Episode.this, playlist, trackIndex, playlistItem.title, autoplayRequestCode);
						if (cacheService != null) {
							cacheService.download(getCurrentFileName(), false, true, autoplayIntent);
						}
						else {
							intent = new Intent("com.fenmevia.quranmajeed.ameershamim.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
							intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI", getCurrentFileName());
							intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.AUTOPLAY", true);
							intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;

			case ID_DOWNLOAD:
				if (cacheService != null) {
					cacheService.download(getCurrentFileName(), false);
				}
				else {
					intent = new Intent("com.fenmevia.quranmajeed.ameershamim.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
					intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case ID_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancel(getCurrentFileName());
				}
				return true;

			// Stream forces stream mode whatever the preference, while Play uses the preferred
			// mode loaded in onStart.
			case ID_STREAM:
				playTrack(PlayerType.STREAM);
				break;

			case ID_PLAY:
				playTrack(this.playerType);
				break;

			// Pause acts only on the shown track, so a different track playing in the service is
			// left running.
			case ID_PAUSE:
				if (isServiceOnCurrentTrack()) {
					pausePlayback();
				}
				return true;

			case ID_STOP:
				if (isPlaylistActive()) {
					intent = new Intent("com.fenmevia.quranmajeed.ameershamim.audio.action.STOP", null, context, AudioService.class);
					startService(intent);
				}
				return true;

			case ID_REWIND:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							String fileName = playlistItem.url;
							cacheService.setProgress(fileName, 0);
						}
					}

					if (getSeekBar() != null && isServiceOnCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case ID_DELETE:
				if (cacheService != null) {
					cacheService.delete(getCurrentFileName());
				}
				else {
					intent = new Intent("com.fenmevia.quranmajeed.ameershamim.AudioCache.action.DELETE", null, context, AudioCacheService.class);
					intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;

			default:
				// pass to the next handler
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Adds the item only if its id is not yet in the menu, so overlapping branches leave one entry
	 * per action.
	 */
	static private void addMenuItem(ContextMenu menu, int id, int resId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, resId);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.canNavigateUp(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The shown index is saved under "Track", the key onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * finish() runs before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, including the one in onStart, see the new
		// TRACK_INDEX. The playlist is replaced only when the manager has one, so a null result
		// keeps the old playlist.
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast31615_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// If no playlist is held, one is fetched from the manager. Then the restored index is
		// loaded if set, or else the intent's TRACK_INDEX if it is present.
		if (playlist == null) {
			playlist = Podcast31615_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (this.trackIndex != -1) {
				loadTrack(this.trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// The preferred play mode is reread on every start, so a change made in PodcastPreferences
		// applies when the user returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding with the START action and player type 2 creates the audio service if needed; the
		// result arrives in audioServiceConnection.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.fenmevia.quranmajeed.ameershamim.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound. A started service keeps running after
		// onStop unbinds it, and BIND_IMPORTANT raises its priority while bound.
		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			Intent startIntent = new Intent("com.fenmevia.quranmajeed.ameershamim.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound) {
			if (cacheService != null) {
				cacheService.mergeAndDelete("audio_cache.dat");
				cacheService.selectFile("Podcast31615_cache.dat");
			}
		}

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// clears it, so each start/stop cycle has one registration per receiver.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.ameershamim.broadcast.STATE_CHANGED");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.DELETED");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.ERROR");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.LOADED");
			filter.addAction("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Until the audio service connects this only finds the seek bar; onServiceConnected calls
		// it again with the service present.
		updateSeekBar();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache state is saved while cacheService is still set; the unbind below clears it.
		AudioCacheService.requestSave(this, cacheService);

		// Clearing the flags and reference lets the next onStart bind again and sends every
		// service check to its unbound branch.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// These views are looked up again on next use.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		// Removing all handler callbacks also drops a pending status restore posted by the DELETED
		// broadcast.
		stopBlinking();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * The shown item's URL is the key for every cache and broadcast lookup; with no playlist or
	 * item, the empty string returned never passes isCurrentFile.
	 */
	private String getCurrentFileName() {
		String fileUri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				fileUri = item.url;
			}
		}
		return fileUri;
	}

	/**
	 * Does nothing while the cache service is unbound; the connection callback calls it again once
	 * bound.
	 */
	private void updateCacheStatus(String filename) {
		if (cacheService != null) {
			showCacheStatus(cacheService.getStatus(filename));
		}
	}

	/**
	 * STOPPED and READY clear the label, and every other status shows its own label.
	 */
	private void showCacheStatus(CacheItem.CacheItemStatus status) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (status == CacheItem.CacheItemStatus.STOPPED || status == CacheItem.CacheItemStatus.READY) {
				statusTextView.setText("");
			}
			else {
				statusTextView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * A file can be downloaded unless it is queued, downloading, downloaded or playing; an unbound
	 * cache service makes every file count as not downloadable.
	 */
	private boolean isDownloadable(String filename) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheItemStatus status = cacheService.getStatus(filename);

		if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING || status == CacheItem.CacheItemStatus.DOWNLOADED) {
			return false;
		}
		else if (status == CacheItem.CacheItemStatus.PLAYING) {
			return false;
		}

		return true;
	}

	/**
	 * Only the DOWNLOADING status counts; updateMenuItems uses this for the Cancel item.
	 */
	private boolean isDownloading(String filename) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheItemStatus status = cacheService.getStatus(filename);
		return status == CacheItem.CacheItemStatus.DOWNLOADING;
	}

	/**
	 * Cancel is offered in both the queued and the downloading states.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheItemStatus status = cacheService.getStatus(filename);
		return status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING;
	}

	/**
	 * Broadcasts that name a null or empty file never match the shown episode.
	 */
	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName()));
	}

	private CacheItem.CacheItemStatus getCacheState(String filename) {
		CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(filename);
		}
		return status;
	}

	/**
	 * Compares only the playlist's own current index with the shown one; it says nothing about
	 * what the service is playing.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * isPlaylistActive requires the service to hold this playlist; isServiceOnCurrentTrack also
	 * requires the service's track index to equal the shown one.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean isServiceOnCurrentTrack() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	/**
	 * Looks up the seek bar when it is not cached; callers then read the seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the seek bar position, or 0 when the bar is missing; playTrack uses it as the start
	 * point.
	 */
	private int getSeekPosition() {
		int progress = 0;
		if (getSeekBar() != null) {
			progress = seekBar.getProgress();
		}
		return progress;
	}

	/**
	 * Sets the status line to free text, such as buffering or a download message; showCacheStatus
	 * uses the same view.
	 */
	private void setStatusText(String status) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(status);
		}
	}

	/**
	 * Plays the shown episode. The service first receives this playlist, marked with player type 2
	 * and active. The next step depends on the file: local or downloaded, cached, streamable, or
	 * downloadable.
	 */
	private void playTrack(PlayerType playerType) {
		Context context = getApplicationContext();
		if (playlist != null) {
			// Invalid indexes and items marked invalid do nothing.
			if (playlist.isValidIndex(trackIndex)) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				AudioItem playlistItem = playlist.getItem(trackIndex);
				if (playlistItem != null) {
					String fileName = playlistItem.url;
					Intent intent = null;
					// Local or downloaded files play from the seek bar position, which is also
					// saved as progress. Example: a bar at 30000 sends SEEK_TO 30000 and stores
					// 30000 for the file.
					if (playlistItem.isLocal() || playlistItem.isDownloaded()) {
						int seekPosition = 0;
						intent = new Intent("com.fenmevia.quranmajeed.ameershamim.audio.action.PLAY", null, context, AudioService.class);
						intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYER_TYPE", 2);
						seekPosition = getSeekPosition();
						intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.SEEK_TO", seekPosition);
						if (cacheService != null) {
							cacheService.setProgress(fileName, seekPosition);
						}
						showCacheStatus(CacheItem.CacheItemStatus.PLAYING);
						startAudioService(intent);
					}
					else if (!playlistItem.isInvalid()) {
						if (playlistItem.isRemote()) {
							if (cacheService != null) {
								if (cacheService.isCached(fileName)) {
									// A cached remote file is played. The label says PLAYING, or
									// STREAMING if the service is already streaming this same
									// file.
									CacheItem.CacheItemStatus cacheState = CacheItem.CacheItemStatus.PLAYING;
									int seekPosition = 0;
									intent = new Intent("com.fenmevia.quranmajeed.ameershamim.audio.action.PLAY", null, context, AudioService.class);
									intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYER_TYPE", 2);
									seekPosition = getSeekPosition();
									intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.SEEK_TO", seekPosition);
									cacheService.setProgress(fileName, seekPosition);
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()) {
										cacheState = CacheItem.CacheItemStatus.STREAMING;
									}
									showCacheStatus(cacheState);
									startAudioService(intent);
								}
								else if (playerType == PlayerType.STREAM) {
									CacheItem.CacheItemStatus cacheState = CacheItem.CacheItemStatus.STREAMING;
									int seekPosition = 0;
									intent = new Intent("com.fenmevia.quranmajeed.ameershamim.audio.action.PLAY", null, context, AudioService.class);
									intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYER_TYPE", 2);
									seekPosition = getSeekPosition();
									intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.SEEK_TO", seekPosition);
									cacheService.setProgress(fileName, seekPosition);
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCacheLoaded()) {
										cacheState = CacheItem.CacheItemStatus.PLAYING;
									}
									showCacheStatus(cacheState);
									startAudioService(intent);
								}
								else if (isDownloadable(fileName)) {
									if (fileName != null && fileName.length() > 0) {
										if (NetworkState.isAvailable()) {
											int seekPosition = getSeekPosition();
											cacheService.setProgress(fileName, seekPosition);
											if (!cacheService.download(fileName, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The cache entry is marked PAUSED before the PAUSE intent goes out, and only when the service
	 * is on the shown track.
	 */
	private void pausePlayback() {
		Context context = getApplicationContext();

		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFileName(), CacheItem.CacheItemStatus.PAUSED);
			}
			Intent intent = new Intent("com.fenmevia.quranmajeed.ameershamim.audio.action.PAUSE", null, context, AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Sets the seek bar to 0 and the current-time label to "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Both time setters look up their label on first use and skip it when the layout has none.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The seek bar is looked up again on every call. If the service is ready on this track, the
	 * bar takes the service's duration and position, and the one-second updater starts while
	 * playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrent = false;
			if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
				isCurrent = true;
			}
			if (audioService.isReady() && isCurrent) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// Otherwise the bar shows the cache's saved progress for the shown episode.
				// Example: a saved 45000 sets the progress to 45000 and the label to that time,
				// while 0 or no entry resets both.
				int seekPosition = 0;
				AudioItem playlistItem = null;
				if (playlist != null) {
					playlistItem = playlist.getItem(trackIndex);
				}
				if (cacheService != null && playlistItem != null) {
					seekPosition = cacheService.getSavedProgress(playlistItem.url);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// Only moves made by the user act here. They seek the service when it is on this
			// track, and always update the label and saved progress. A drag while another track
			// plays therefore sets the start point for the next play.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				/** Called when the progress level has changed, e.g. when the knob is moved. */
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrent = false;
						if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
							isCurrent = true;
						}
						if (isCurrent) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFileName(), progress);
						}
					}
				}

				/** Called when the user starts dragging the knob. */
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				/** Called when the user stops dragging the knob. */
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Pause is shown only while the service is playing the shown track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
		}
	}

	/**
	 * Updates the seek bar and label once a second. It posts itself again only while playing, so a
	 * pause or stop ends the loop after one more update.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrent = false;
					if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
						isCurrent = true;
					}
					if (isCurrent) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Shows the item at the given index and makes that index current. An index for which getItem
	 * returns null changes nothing.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;

				String title = item.title;
				String summary = item.description;
				String date = "";
				// A date that parses becomes an abbreviated relative span counted in minutes or
				// more. A date that does not parse is shown as given, and an empty one hides the
				// date line.
				if (item.date != null && item.date.length() > 0) {
					Date parsedDate = DateParser.parse(item.date);
					Date now = new Date();
					if (parsedDate != null) {
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = item.date;
					}
				}

				TextView textView = null;
				View view = null;
				textView = (TextView)findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The index is shown one-based: index 0 in a playlist of 12 reads as 1 of 12.
					String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// A missing description shows the no_description string.
				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null) {
					textView.setText(summary != null ? summary : getString(R.string.no_description));
				}

				TextView headingView = (TextView)findViewById(R.id.artist_heading);
				view = findViewById(R.id.artist_line);
				textView = (TextView)findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Status, download bar and saved position come from the cache, and the download
				// bar stays visible only while the file is DOWNLOADING.
				updateCacheStatus(item.url);
				if (getCacheState(item.url) != CacheItem.CacheItemStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreCachedProgress(item.url);

				// The item's duration sets the total label and the bar maximum, scaled by 1000: a
				// duration of 90 gives a maximum of 90000.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Menu items and playback controls are then aligned with the services for the new
				// track.
				updateGoToTrackItem();
				updateMenuItems();
				syncWithService();

				getActivityTitleForAnalytics();
				String currentFileActivity = "Podcast (" + ActivityNames.getParentClassName(this, parentClassIndex) + ")";
			}
		}
	}

	/**
	 * Changes visibility and invalidates the menu only when the value actually differs, which
	 * avoids needless menu rebuilds.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean visible = goToTrackItem.isVisible();
			boolean setVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
			if (visible != setVisible) {
				goToTrackItem.setVisible(setVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Looks up the download bar on first use, then hides it.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A saved position of 0 or less leaves the seek bar unchanged.
	 */
	private void restoreCachedProgress(String filename) {
		if (cacheService != null) {
			int seekPosition = cacheService.getSavedProgress(filename);
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatTime(seekPosition));
			}
		}
	}

	/**
	 * Applies the same rules as onPrepareOptionsMenu, except that Cancel follows the DOWNLOADING
	 * status alone. The menu is invalidated once, if any item changed.
	 */
	private void updateMenuItems() {
		boolean menusChanged = false;
		if (cacheService != null && playlist != null) {
			String fileUri = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isRemote() && !cacheService.isCached(fileUri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean showMenuItem = (downloadable && isDownloadable(fileUri));
				if (visible != showMenuItem) {
					downloadItem.setVisible(showMenuItem);
					menusChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean showMenuItem = (downloadable && isDownloading(fileUri));
				if (visible != showMenuItem) {
					cancelDownloadItem.setVisible(showMenuItem);
					menusChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean showMenuItem = (downloadable && cacheService.isCached(getCurrentFileName()));
				if (visible != showMenuItem) {
					deleteItem.setVisible(showMenuItem);
					menusChanged = true;
				}
			}
		}
		else {
			// With either the cache service or the playlist missing, all three download items are
			// hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menusChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menusChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menusChanged = true;
			}
		}
		if (menusChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * While playing, Pause is shown and Play hidden, and a tap on the buttons container pauses;
	 * otherwise the container plays.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The label becomes visible at once, then the timer toggles it.
	 */
	private void startBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cancelling leaves the label in whatever visibility the last tick set.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.cancel();
		}
	}

	/**
	 * Applies the service's player state to buttons, blinking and status. Playing refreshes the
	 * seek bar and blinks; paused stops blinking; stopped resets progress and blinks. Preparing a
	 * remote, uncached file shows buffering.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlayerState state = audioService.getPlayerState();
			CacheItem.CacheItemStatus cacheState = CacheItem.CacheItemStatus.NONE;
			if (state == AudioService.PlayerState.Playing) {
				updateSeekBar();
				startBlinking();
				cacheState = resolveCacheState(getCurrentFileName(), CacheItem.CacheItemStatus.PLAYING);
				showCacheStatus(cacheState);
			}
			else if (state == AudioService.PlayerState.Paused) {
				stopBlinking();
				cacheState = CacheItem.CacheItemStatus.PAUSED;
				showCacheStatus(cacheState);
			}
			else if (state == AudioService.PlayerState.Stopped) {
				resetProgress();
				startBlinking();
				cacheState = resolveCacheState(getCurrentFileName(), CacheItem.CacheItemStatus.STOPPED);
				showCacheStatus(cacheState);
			}
			else if (state == AudioService.PlayerState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isRemote() && (cacheService == null || !cacheService.isCached(item.url))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceReference; if get() returns null, the
			// connection is ignored and serviceBound stays false.
			AudioServiceBinder serviceBinder = (AudioServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			updateSeekBar();

			// A service playlist that matches replaces the local object, so both share one
			// instance. A different playlist is replaced only when it is not preparing, playing or
			// paused, and a missing or empty one is replaced outright.
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
					}
					else {
						if (!(serviceList.playerState == AudioService.PlayerState.Preparing || serviceList.playerState == AudioService.PlayerState.Playing || serviceList.playerState == AudioService.PlayerState.Paused)) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();

				// A paused service on this same track stops the blinking started elsewhere.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.playerState == AudioService.PlayerState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
			}
			else {
				// Without a playlist of its own, the screen adopts the service's playlist. The
				// playlist must be non-empty, played with type 2, and name this class either fully
				// or by a fragment. Its current track is then shown.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityClassName = getClass().getName();
					if (activityClassName.equals(currentPlaylist.fullClassName) || activityClassName.contains(currentPlaylist.classNameFragment)) {
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Clearing the reference sends every service check to its unbound branch.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			AudioServiceBinder serviceBinder = (AudioServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheServiceBound = true;

			// mergeAndDelete runs on audio_cache.dat before Podcast31615_cache.dat is selected, in
			// the same order as onStart's already-bound path. Statuses are then read for the shown
			// episode.
			if (cacheService != null) {
				cacheService.mergeAndDelete("audio_cache.dat");
				cacheService.selectFile("Podcast31615_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.url);
						boolean serviceOnThisTrack = (audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
						// Saved progress is restored only when the service is not on this track;
						// otherwise updateSeekBar shows the live position.
						if (!serviceOnThisTrack) {
							restoreCachedProgress(item.url);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * Registered in onStart for state, position, track, now-playing text and error broadcasts from
	 * the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenmevia.quranmajeed.ameershamim.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.STATE");
				int playerType = intent.getIntExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.fenmevia.quranmajeed.ameershamim.extra.CURRENT_ITEM");
				// A state change applies only to a type 2 player whose item is the playlist's
				// current one, shown on this screen. Any other state change resets to not playing
				// with the time label blinking. STATE must name a PlayerState constant, or valueOf
				// throws.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameTrack(playlist.getCurrentItem())) {
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
					updatePlayPauseButtons(state == AudioService.PlayerState.Playing);
					CacheItem.CacheItemStatus cacheState = CacheItem.CacheItemStatus.NONE;
					if (state == AudioService.PlayerState.Playing) {
						updateSeekBar();
						startBlinking();
						cacheState = resolveCacheState(getCurrentFileName(), CacheItem.CacheItemStatus.PLAYING);
						showCacheStatus(cacheState);
					}
					else if (state == AudioService.PlayerState.Paused) {
						stopBlinking();
						cacheState = CacheItem.CacheItemStatus.PAUSED;
						showCacheStatus(cacheState);
					}
					else if (state == AudioService.PlayerState.Stopped) {
						resetProgress();
						startBlinking();
						cacheState = resolveCacheState(getCurrentFileName(), CacheItem.CacheItemStatus.STOPPED);
						showCacheStatus(cacheState);
					}
					else if (state == AudioService.PlayerState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isRemote() && (cacheService == null || !cacheService.isCached(item.url))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					// Entering Playing can change which track is current, so the go-to-track item
					// is rechecked.
					if (state == AudioService.PlayerState.Playing) {
						updateGoToTrackItem();
					}
				}
				else {
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.fenmevia.quranmajeed.ameershamim.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for the shown file move the seek bar and are saved as that file's
				// progress.
				String fileName = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.FILE");
				if (isCurrentFile(fileName)) {
					int position = intent.getIntExtra("com.fenmevia.quranmajeed.ameershamim.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(fileName, position);
					}
				}
			}
			else if ("com.fenmevia.quranmajeed.ameershamim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// the episode screen shows no now-playing text
			}
			else if ("com.fenmevia.quranmajeed.ameershamim.broadcast.TRACK_CHANGED".equals(action)) {
				// A new track index is shown unless it is already on screen.
				int trackIndex = intent.getIntExtra("com.fenmevia.quranmajeed.ameershamim.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast31615_Episode.this.trackIndex) {
					loadTrack(trackIndex);
				}
			}
			else if ("com.fenmevia.quranmajeed.ameershamim.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheItemStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Registered in onStart for downloader progress, cancel, error and completion broadcasts;
	 * every branch handled here acts only when the URI names the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri = "";
			// With a known total, the byte counts are converted by toProgressUnits before setting
			// the bar. Example: 5 of 10 units keeps the bar visible, while 10 of 10 hides it. With
			// a total of 0, only the downloaded size is shown.
			if ("com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						long progress = intent.getLongExtra("com.fenmevia.quranmajeed.ameershamim.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("com.fenmevia.quranmajeed.ameershamim.extra.TOTAL_BYTES", 0);
						if (max > 0) {
							setStatusText(TimeFormatter.formatDownloadProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
							int scaledProgress = TimeFormatter.toProgressUnits(progress);
							int scaledMax = TimeFormatter.toProgressUnits(max);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(scaledMax);
								downloadProgress.setProgress(scaledProgress);
								downloadProgress.setVisibility(scaledProgress < scaledMax ? View.VISIBLE : View.GONE);
							}
						}
						else {
							setStatusText(TimeFormatter.formatDownloadSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancelled download shows CANCELLED, hides the bar and refreshes the menus.
				fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						showCacheStatus(CacheItem.CacheItemStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.ERROR".equals(action)) {
				// The downloader's message is shown when present, or else the generic ERROR label.
				fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						String error = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							setStatusText(context.getString(R.string.error_message, error));
						}
						else {
							showCacheStatus(CacheItem.CacheItemStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the cache service's broadcasts, each handled for the shown file
	 * except LOADED, which matches cache file names.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The status, saved position and menus are refreshed only for the two cache files this
			// screen loads.
			if ("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31615_cache.dat"))) {
					updateCacheStatus(getCurrentFileName());
					restoreCachedProgress(getCurrentFileName());
					updateMenuItems();
				}
			}
			else if ("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						updateMenuItems();
					}
				}
			}
			else if ("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A new download and an already-cached file are treated the same: the bar is
				// hidden, the menus are refreshed and DOWNLOADED is shown.
				String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheItem.CacheItemStatus.DOWNLOADED);
						// When the audio service is on this track, its current position is stored
						// along with the DOWNLOADED status. Otherwise, or with no prepared track
						// (a position of -1), only the status is set.
						if (fromUri != null && cacheService != null && playlist != null) {
							int position = -1;
							if (isServiceOnCurrentTrack()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								cacheService.setProgress(fromUri, position, CacheItem.CacheItemStatus.DOWNLOADED);
							}
							else {
								cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						// "Deleted" stays for 4500 ms. The status is then recomputed as PLAYING or
						// PAUSED from the service, or the cache's status, and the menus are
						// refreshed.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									CacheItem.CacheItemStatus status;
									if (audioService != null) {
										if (audioService.isPlaying()) {
											status = CacheItem.CacheItemStatus.PLAYING;
											showCacheStatus(status);
										}
										else if (audioService.isPaused()) {
											status = CacheItem.CacheItemStatus.PAUSED;
											showCacheStatus(status);
										}
										else if (cacheService != null) {
											status = cacheService.getStatus(getCurrentFileName());
											showCacheStatus(status);
										}
									}
									else if (cacheService != null) {
										status = cacheService.getStatus(getCurrentFileName());
										showCacheStatus(status);
									}
									updateMenuItems();
								}
							}, 4500);
						}
						// The toast appears at once, while the status line waits for the delayed
						// task.
						Toast.makeText(Podcast31615_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						// A cancel from the cache shows CANCELLED and refreshes the menus.
						showCacheStatus(CacheItem.CacheItemStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileName())) {
						String error = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							setStatusText(context.getString(R.string.error_message, error));
						}
						else {
							showCacheStatus(CacheItem.CacheItemStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFileName())) {
						String statusName = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.STATUS");
						if (statusName != null) {
							// STATUS must name a CacheItemStatus constant, or valueOf throws.
							CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.valueOf(statusName);
							showCacheStatus(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Play uses the preferred play mode loaded in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pause goes through pausePlayback, which acts only when the service is on the shown track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * These overrides tell the base activity that this is a detail screen with a toolbar and that
	 * it does not handle custom window color.
	 */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A white primary color is ignored, so the controls and header keep their backgrounds; any
        // other color is copied onto both.
        if (primaryColor != 0xffffffff) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout title = (LinearLayout)findViewById(R.id.episode_header);
            if (title != null) {
                title.setBackgroundColor(toolbarColor);
            }
        }

        // The text color then tints the controls; white falls back to the theme swatch.
        applyToolbarColor(textColor);
    }

    /**
     * A text color of 0xffffffff falls back to the toolbar theme's swatch color. If the theme
     * attribute is missing, the last themeColor stays, starting at ThemeUtils.DEFAULT_COLOR.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == 0xffffffff) {
            int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                int styleId = ThemeUtils.getStyleResource(this, toolbarThemeAttr);
                themeColor = ThemeUtils.getSwatchColor(styleId);
            }
        }
        else {
            themeColor = toolbarTextColor;
        }

        // SRC_IN keeps each icon's shape from its alpha and fills it with themeColor.
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

	/**
	 * Starting the service before binding keeps it running after onStop unbinds. When already
	 * bound, the seek bar refreshes at once; otherwise onServiceConnected refreshes it.
	 */
	private void startAudioService(Intent startIntent) {
		startService(startIntent);

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * A delayed ad load fills the same content ad layout that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
