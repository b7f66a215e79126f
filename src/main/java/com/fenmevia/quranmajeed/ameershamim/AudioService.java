/*
 * Commands arrive in onStartCommand and lead to play, pause, stop or a playlist move. play either
 * resumes the loaded track or calls startTrack, which releases the old player, builds a new one,
 * picks an asset, a cache file or a URL, and calls prepareAsync. The MediaPlayer callbacks carry
 * it on: onPrepared applies any pending seek and startPlayer takes audio focus and the foreground,
 * onCompletion advances or stops, and onError fails. Every state change goes through setState,
 * which mirrors it into the playlist and broadcasts it. A PLAY for a playlist not held waits in
 * the pending fields until the static onPlaylistLoaded or onPlaylistExpanded, posted to the main
 * thread, finds it through instance.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.fenmevia.quranmajeed.ameershamim.Playlist.AdvanceReason;
import com.fenmevia.quranmajeed.ameershamim.Playlist.RepeatMode;
import com.fenmevia.quranmajeed.ameershamim.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: a bundled track from the playlist's asset
 * folder, a remote track from the download cache when AudioCacheService holds it, else from its
 * URL (streaming). The screens bind to it (AudioServiceBinder) to read its state, and send it
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT as startService intents; it answers with local broadcasts.
 * At a track's end the playlist advances by its repeat and shuffle modes. While playing, the
 * service is in the foreground with a notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Stopped is the only state in which mediaPlayer is null: setState(Stopped) follows
     * releasePlayer in stop, and startTrack sets Preparing only after a new player is built.
     * Playing and Paused are the states in which the player may be queried, which is why isReady
     * gates getPosition and getDuration.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.fenmevia.quranmajeed.ameershamim.audio.action.";
    // Binds only: the screens bind with it and onStartCommand ignores it
    public static final String ACTION_START = ACTION_PREFIX + "START";
    /**
     * onStartCommand matches these with equals, and the get...Action methods hand the same strings
     * to the screens.
     */
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.fenmevia.quranmajeed.ameershamim.extra.";
    /**
     * On PLAY, a playlist index, where -1 or an absent extra lets play choose the track. On
     * TRACK_CHANGED, it is the index now loaded.
     */
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    // 0 the audio screen, 2 the podcast screens
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    // Milliseconds into the track
    public static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    // A PLAY fired after a download names its playlist, and how to load it when the service holds another
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    /**
     * Carries PlayerState.name(), so a receiver gets the value back with PlayerState.valueOf.
     */
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    /**
     * Milliseconds from mediaPlayer.getCurrentPosition. It is sent together with EXTRA_FILE, the
     * item's url, so the position can be matched to its track.
     */
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.fenmevia.quranmajeed.ameershamim.broadcast.";
    /**
     * All of these go out through LocalBroadcastManager, so they reach only receivers registered
     * with it inside this app's process.
     */
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The action of the bind intent that onCreate sends to AudioCacheService.
     */
    private static final String CACHE_ACTION_START = "com.fenmevia.quranmajeed.ameershamim.AudioCache.action.START";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    /**
     * Used both as the foreground notification's id and as the request code of its content
     * PendingIntent.
     */
    private static final int NOTIFICATION_ID = 306093;

    /**
     * The running service, for the playlist managers' static callbacks. Set in onCreate, cleared
     * in onDestroy, both on the main thread.
     */
    private static AudioService instance;

    /**
     * The track a PLAY without a track index starts at, when the playlist has no current track.
     */
    public int startIndex;
    /**
     * The playlist index of the track loaded in the player; -1 before the first track.
     */
    public int trackIndex = -1;
    /**
     * Taken from each PLAY's EXTRA_PLAYER_TYPE, with 0 when the extra is absent, and sent with
     * every STATE_CHANGED broadcast.
     */
    public int playerType;
    /**
     * Written only by setState, which copies it into the playlist and broadcasts it.
     */
    public PlayerState playerState = PlayerState.Stopped;

    /**
     * Set by a screen through setPlaylist or by playPending. While it is null, PLAY only
     * broadcasts the no-playlist error.
     */
    private Playlist playlist;
    /**
     * Kept so that getRepeatMode and getShuffleMode have an answer while no playlist is set. Once
     * one is set, the playlist's own modes are reported.
     */
    private RepeatMode repeatMode = RepeatMode.OFF;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private AudioItem currentItem = AudioItem.empty();
    /**
     * A new player is built for each track in startTrack and let go in releasePlayer.
     */
    private MediaPlayer mediaPlayer;
    // Where the player is to go once prepared (SEEK_TO, or a seekTo while preparing)
    private int pendingSeek;
    /**
     * Set in startTrack when the data source is the item's remote URL. isStreaming reports it only
     * while a track is loaded.
     */
    private boolean streaming;
    /**
     * Set as soon as startTrack plays a cache file, or when a stream's buffering reaches 100
     * percent. Reset for every track.
     */
    private boolean cacheLoaded;
    /**
     * Whether playback paused by a passing loss of audio focus (a call, a notification sound)
     * starts again when the focus comes back. A screen clears it when the user takes over.
     */
    private boolean resumePlayback;
    /**
     * True while the service has playback to keep; false once stopped, when it stops itself as
     * soon as no screen is bound.
     */
    private boolean active;

    // A PLAY waiting for its playlist to be loaded (see onPlaylistLoaded)
    private String pendingPlaylistId;
    /**
     * clearPending leaves these ints as they are. They are read only in playPending, which runs
     * only while pendingPlaylistId is set, and waitForPlaylist writes them first.
     */
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private String pendingTitle;
    private PendingIntent pendingLoadIntent;
    /**
     * Registered in waitForPlaylist and unregistered in clearPending, so at most one is registered
     * at a time.
     */
    private BroadcastReceiver playlistNotLoadedReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private AudioCacheService cacheService;

    /**
     * cacheService is null until the bind completes and after a disconnect. serviceReference.get()
     * may also give null. In all of these cases startTrack plays remote tracks from their URL.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A transient loss, ducking included, pauses the track and marks resumePlayback so that the
     * matching gain resumes it. A permanent loss pauses without that mark, so playback comes back
     * only through a new command.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (playerState == PlayerState.Playing) {
                        pause();
                        resumePlayback = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume(-1) keeps the paused position. A gain with no earlier transient pause
                    // only clears the flag.
                    if (resumePlayback && playerState == PlayerState.Paused) resume(-1);
                    resumePlayback = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    resumePlayback = false;
                    if (playerState == PlayerState.Playing) pause();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called by the playlist managers, on their worker thread, with a playlist read from its file.
     * A PLAY waiting for that playlist plays it now.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posting to the main looper runs the check on the same thread as onCreate and onDestroy,
        // which set and clear instance. It also runs on the same thread as the commands that write
        // the pending fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A playlist nobody waits for is ignored: only a PLAY parked by waitForPlaylist is
                // played. instance is null if the service ended before the post ran.
                if (instance != null && playlist != null && instance.isWaitingFor(playlist)) instance.playPending(playlist);
            }
        });
    }

    /**
     * Called by the playlist managers, on their worker thread, with a playlist expanded again. A
     * PLAY waiting for that playlist plays the expanded one now.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && playlist != null && instance.isWaitingFor(playlist)) instance.playPending(playlist);
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return playerState == PlayerState.Preparing;
    }

    /**
     * The player holds a prepared track: playing or paused.
     */
    public boolean isReady() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    /**
     * A track is loaded, prepared or still preparing.
     */
    public boolean hasTrack() {
        return playerState != PlayerState.Stopped;
    }

    /**
     * The track plays from its URL over the network.
     */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    /**
     * The track's whole data is here: it plays from the cache file, or its stream is fully
     * buffered.
     */
    public boolean isCacheLoaded() {
        return hasTrack() && cacheLoaded;
    }

    /**
     * Milliseconds into the track, or -1 when no track is prepared.
     */
    public int getPosition() {
        return isReady() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 when no track is prepared.
     */
    public int getDuration() {
        return isReady() ? mediaPlayer.getDuration() : -1;
    }

    public String getTrackTitle() {
        String title = currentItem.title;

        if (title == null || title.length() == 0) title = currentItem.url;

        return title;
    }

    /**
     * The loaded track, AudioItem.empty() before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves the prepared track; a track still preparing starts there. The new position is
     * broadcast once the player has moved.
     */
    public void seekTo(int position) {
        if (isReady()) mediaPlayer.seekTo(position);
        else if (isPreparing()) pendingSeek = position;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;

        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : shuffleMode;
    }

    public void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // shuffle is called only when SHUFFLE is turned on, with a playlist set. Turning it
            // off only changes the mode.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Notification channels exist only from API 26 (O). On older versions the channel id given
        // to NotificationCompat.Builder is not used. IMPORTANCE_LOW keeps the player notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The cache service tells which remote tracks have a downloaded file to play instead.
        bindService(new Intent(CACHE_ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service weakly. Clients reach the service
        // through serviceReference.get().
        return new AudioServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // An inactive service has nothing to keep, either because it never played or because it
        // was stopped, so it ends when the last screen unbinds. Returning false means a later bind
        // goes through onBind again, not onRebind.
        if (!active) stopSelf();

        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

            // -1 marks an absent index or seek: play then chooses the track, and a new track
            // starts at 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // A PLAY that names the playlist already held, or names none, plays from the current
            // playlist at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Fired after a download while the service holds another playlist (or none): the
                // playlist is loaded first, and onPlaylistLoaded plays the track.
                waitForPlaylist(playlistId, index, seekTo, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else
                play(index, seekTo);
        } else if (ACTION_PAUSE.equals(action)) {
            if (playerState == PlayerState.Playing) pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT start the chosen track from 0, even while paused. With no playlist
            // or an empty one they do nothing.
            if (playlist != null && playlist.size() > 0) startTrack(playlist.playPrevious(), 0);
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) startTrack(playlist.advance(AdvanceReason.MANUAL), 0);
        }

        // The system does not recreate the service after killing it. Playback restarts only with a
        // new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player and the pending receiver are let go before the cache connection is unbound
        // and the audio focus is returned. instance is cleared only while it still points at this
        // service.
        releasePlayer();
        clearPending();
        unbindService(cacheConnection);
        audioManager.abandonAudioFocus(focusListener);

        if (instance == this) instance = null;

        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // pendingSeek holds startTrack's start position or a seek asked for while preparing. 0
        // means the start of the track, so no seek is made. It is then cleared so it is not
        // applied twice.
        if (pendingSeek > 0) player.seekTo(pendingSeek);

        pendingSeek = 0;

        startPlayer();
    }

    /**
     * At a track's end the playlist's repeat and shuffle modes pick the next track; with none
     * (repeat off after the last track) playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // No playlist, or -1 from advance, ends playback through stop. stop also stops the service
        // once no screen is bound.
        int next = playlist != null ? playlist.advance(AdvanceReason.TRACK_COMPLETED) : -1;

        // startTrack with the index that just ended, for example 4 after 4, sends no
        // TRACK_CHANGED, only the now-playing text.
        if (next != -1) startTrack(next, 0);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // fail calls stop first, so the screens receive Stopped before the error, whose message
        // embeds "what, extra".
        fail(what + ", " + extra);

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        // broadcastPosition reads mediaPlayer, which is null once stopped, so a position is sent
        // only while playing or paused.
        if (isReady()) broadcastPosition();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // A fully buffered stream counts as loaded for the rest of this track. startTrack resets
        // the flag for the next one.
        if (percent >= 100) cacheLoaded = true;
    }

    /**
     * The paused (or playing) track of that index goes on, at seekTo when given (not -1); any
     * other track starts. Without a valid index: the current track, else startIndex.
     */
    private void play(int index, int seekTo) {
        // The no-playlist error goes out, but the state stays as it was.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));

            return;
        }

        // For example, index -1 or 7 in a five-track playlist with current index 2 becomes 2. With
        // no valid current index, it becomes startIndex.
        if (!playlist.isValidIndex(index)) index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;

        // A resume needs a loaded track, the same index, and the loaded item passing isSameTrack
        // against the playlist's item there. Anything else restarts from scratch.
        if (hasTrack() && index == trackIndex && currentItem.isSameTrack(playlist.getItem(index))) {
            playlist.setCurrentIndex(index);

            // A PLAY during preparation only moves the start position, because onPrepared starts
            // the track anyway.
            if (isPreparing()) {
                if (seekTo != -1) pendingSeek = seekTo;
            } else
                resume(seekTo);
        } else {
            playlist.setCurrentIndex(index);

            // A track picked by the user starts a new shuffled round, so every track plays once
            // before any plays again.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();

            // seekTo -1 becomes 0, the start of the track.
            startTrack(index, seekTo != -1 ? seekTo : 0);
        }
    }

    /**
     * Loads the track into a new player and prepares it; onPrepared starts it.
     */
    private void startTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);

        // A null item stops playback instead of loading anything.
        if (item == null) {
            stop();

            return;
        }

        // The old player is released before a new one is built, so at most one player exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);

        // This compares with trackIndex before it is overwritten. A restart of the same index
        // therefore sends no TRACK_CHANGED.
        boolean changed = index != trackIndex;

        trackIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        streaming = false;
        cacheLoaded = false;
        // From here on onUnbind no longer stops the service. stop, or a screen through setActive,
        // clears this flag.
        active = true;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);

        try {
            // A remote track plays from the cache only when the cache service reports it as cached
            // and having a file, and that file exists on disk. Otherwise it plays from its URL.
            String cachedPath = cacheService != null && cacheService.isCached(item.url) && cacheService.hasFile(item.url) ? cacheService.getFilePath(item.url) : null;

            // Assets come first, so a bundled track never plays from the cache or a URL.
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is folder/url, or url alone when the playlist has no folder. For
                // example, folder "a" and url "b.mp3" give "a/b.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);

                // The player keeps its own reference to the file at this offset and length, so the
                // asset descriptor can be closed right after.
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (cachedPath != null && new File(cachedPath).exists()) {
                mediaPlayer.setDataSource(cachedPath);
                cacheLoaded = true;
            } else {
                mediaPlayer.setDataSource(item.url);
                // streaming is set only for remote URLs. Any other path handed to setDataSource
                // plays without it.
                streaming = item.isRemote();
            }

            // prepareAsync returns at once. onPrepared or onError follows later on this thread.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(String.valueOf(e.getMessage()));

            return;
        }

        if (changed) {
            Intent intent = new Intent(BROADCAST_TRACK_CHANGED);

            intent.putExtra(EXTRA_TRACK_INDEX, index);
            localBroadcastManager.sendBroadcast(intent);
        }

        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);

        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        localBroadcastManager.sendBroadcast(text);

        // Preparing is set last, after the track and text broadcasts, for both a new track and a
        // restart of the same one.
        setState(PlayerState.Preparing);
    }

    /**
     * Starts the prepared player: the service keeps the audio focus and runs in the foreground.
     */
    private void startPlayer() {
        // Reached from onPrepared for a new track and from resume for a paused one. The
        // notification is rebuilt each time, so it always shows the current track's title.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();

        setState(PlayerState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * seekTo -1 keeps the position. While Playing, only the seek happens.
     */
    private void resume(int seekTo) {
        if (seekTo != -1) mediaPlayer.seekTo(seekTo);

        if (playerState == PlayerState.Paused) startPlayer();
    }

    private void pause() {
        // Every caller checks for Playing first, so a player exists here.
        mediaPlayer.pause();

        setState(PlayerState.Paused);
        // The paused position is sent so that screens show where playback stopped.
        broadcastPosition();
        // The notification stays, so the screen can still be reopened from it.
        stopForeground(false);
    }

    /**
     * Ends playback: the player is released, the notification removed, and the service stops
     * once no screen is bound.
     */
    private void stop() {
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        // true removes the notification, unlike pause, which keeps it.
        stopForeground(true);
        setState(PlayerState.Stopped);

        // With active false, a later onUnbind also stops the service. stopSelf here takes effect
        // only once no screen is bound.
        active = false;
        stopSelf();
    }

    private void fail(String message) {
        stop();
        // getString puts message into the error_message format.
        broadcastError(getString(R.string.error_message, message));
    }

    private void releasePlayer() {
        // Does nothing when no player is held, so stop and startTrack can call it in any state.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(PlayerState state) {
        playerState = state;

        // The playlist keeps its own copy of the state, and each change goes out as one
        // STATE_CHANGED broadcast with the state name, the player type and the current item.
        if (playlist != null) playlist.playerState = state;

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);

        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);

        intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
        intent.putExtra(EXTRA_FILE, currentItem.url);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);

        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Titled with the track and the playlist; a tap reopens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        // Called only from startPlayer, after a track of the playlist has been loaded.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(playlist.title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        // fullClassName names the activity to open. Without one, the notification has no tap
        // action.
        if (playlist.fullClassName != null && playlist.fullClassName.length() > 0) {
            Intent open = new Intent();

            open.setClassName(this, playlist.fullClassName);
            open.putExtra("fromNotification", true);
            // NEW_TASK is needed to start an activity from a service. SINGLE_TOP reuses the screen
            // when it is already on top and hands it the intent with fromNotification set.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code is the same every time, so FLAG_UPDATE_CURRENT updates the earlier
            // PendingIntent's extras instead of making a second one.
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        return builder.build();
    }

    private boolean isWaitingFor(Playlist playlist) {
        // Playlists match by id alone.
        return pendingPlaylistId != null && pendingPlaylistId.equals(playlist.id);
    }

    /**
     * Remembers the PLAY and asks for its playlist. If the playlist manager (its broadcasts start
     * with managerPrefix) can't load it, the PLAY is dropped with an error.
     */
    private void waitForPlaylist(String playlistId, int index, int seekTo, String title, String managerPrefix, PendingIntent loadIntent) {
        // A newer PLAY replaces any older waiting one and unregisters its receiver.
        clearPending();

        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingSeekTo = seekTo;
        pendingTitle = title;
        pendingLoadIntent = loadIntent;
        // Kept running until the playlist arrives, whether or not a screen is bound.
        active = true;

        if (managerPrefix != null) {
            // For example, prefix "x." listens for "x.broadcast.PLAYLIST_NOT_LOADED" and
            // "x.broadcast.ERROR". Either one drops the waiting PLAY.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistNotLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    clearPending();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            };
            localBroadcastManager.registerReceiver(playlistNotLoadedReceiver, filter);
        }

        // Sent only after the receiver is registered, so a manager that fails at once still
        // reaches it.
        sendLoadIntent();
    }

    private void sendLoadIntent() {
        // With no load intent nothing is sent. The PLAY then waits until a manager reports that
        // playlist through onPlaylistLoaded or onPlaylistExpanded.
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPending();
                broadcastError(getString(R.string.error_no_playlist));
            }
        }
    }

    /**
     * Plays the waiting PLAY from the loaded playlist. A title given with the PLAY finds the track
     * when the index no longer points at it.
     */
    private void playPending(Playlist loaded) {
        // The title is copied before clearPending nulls it. For example, a PLAY for index 5 titled
        // "X" into a playlist where "X" now sits at 3 plays index 3. If no item has that title,
        // index 5 stands and play applies its usual fallback.
        int index = pendingTrackIndex;
        int seekTo = pendingSeekTo;
        String title = pendingTitle;

        clearPending();

        if (title != null && (!loaded.isValidIndex(index) || !title.equals(loaded.getItem(index).title))) {
            for (int i = 0; i < loaded.size(); i++) {
                if (title.equals(loaded.getItem(i).title)) {
                    index = i;

                    break;
                }
            }
        }

        // The loaded playlist replaces the held one before play, so play's index checks run
        // against it.
        setPlaylist(loaded);
        play(index, seekTo);
    }

    private void clearPending() {
        // Called on every way out of waiting: played, failed, replaced or destroyed. The receiver
        // is unregistered each time.
        pendingPlaylistId = null;
        pendingTitle = null;
        pendingLoadIntent = null;

        if (playlistNotLoadedReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistNotLoadedReceiver);
            playlistNotLoadedReceiver = null;
        }
    }
}
