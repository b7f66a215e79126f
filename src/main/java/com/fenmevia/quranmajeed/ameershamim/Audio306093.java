/*
 * Runs an audio playlist screen: a RecyclerView of tracks above play, pause, previous, next,
 * shuffle and repeat controls, with a seek bar and time labels. The track list is either built in
 * place from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved as
 * JSON by a separate playlist manager service that reports back through local broadcasts. Playback
 * runs in AudioService, which is bound in onStart and unbound in onStop; the activity sends it
 * play, pause, stop and skip intents and redraws the controls from its state and broadcasts.
 * serviceHoldsThisPlaylist gates most control updates, so a service playing a different playlist
 * leaves this screen showing no track. Context-menu actions set a track as a system sound, share
 * it, show its metadata in a dialog, or call the audio cache service.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmevia.quranmajeed.ameershamim.Playlist.AdvanceReason;
import com.fenmevia.quranmajeed.ameershamim.Playlist.LoadMode;
import com.fenmevia.quranmajeed.ameershamim.Playlist.RepeatMode;
import com.fenmevia.quranmajeed.ameershamim.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own item-click,
 * context-menu, title and toolbar-swatch listener. refreshPlaylistView passes it to
 * PlaylistAdapter in those roles, so the adapter calls back into onItemClick and
 * buildItemContextMenu.
 */
public class Audio306093 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityHelper.TitleListener, ActivityHelper.ToolbarSwatchListener {

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog share.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog shown while metadata is fetched, and
     * DIALOG_SHOWING_TRACK_INFO is the result dialog that replaces it.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so every instance of this screen shares one helper; in this class only
     * isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * The trackInfo fields hold the text of the track-info dialog. showTrackInfo fills them and
     * onPrepareDialog reads them. onSaveInstanceState and onCreate carry them across recreation,
     * so a dialog open during rotation shows the same content afterwards.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. Context-menu group 6 sets it before showing the
     * progress dialog. showTrackInfo, a failed fetch or a cancel clears it. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as a fetch that was still under
     * way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo and the failure paths clear it.
     */
    LoadTask currentTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel resets it.
     * onSaveInstanceState saves the dialog's scroll offset only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * -1 means the app name id has not been resolved yet; onCreate fills it from
     * AppInfo.getDefaultId, and the share paths use it for the fallback text.
     */
    int appNameId = -1;
    /**
     * The last live-stream url whose metadata came back empty. isNewBadUrl compares against it so
     * the same url is not fetched again. It is saved across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * cacheBound and audioCacheService are set by cacheConnection; the context-menu cache actions
     * fall back to startService intents when audioCacheService is null.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistLoader playlistLoader;
    private AudioService audioService;
    private String statusText;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The sound request code (1 ringtone, 2 notification, 3 alarm) and track index carried across
     * the write-settings and storage permission prompts. -1 means nothing is pending. Every end of
     * those flows, whether granted, refused or cancelled, resets both to -1.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, and -1 means none.
     * Whichever runs first with both a playlist and a bound service, onServiceConnected or
     * refreshPlaylistView, consumes it and resets it to -1, so the track starts once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private Toast toast = null;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is created. It is also saved across
     * recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item. It is true when the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from the manager service's JSON rather than straight from
     * resources. It decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    /**
     * normalColor tints the main controls and text. secondaryColor tints the shuffle and repeat
     * indicators when their mode is off. applyThemeColors sets both.
     */
    private int normalColor = ThemeUtils.DEFAULT_COLOR;
    private int secondaryColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStop unbinds when either is true, so a bind still in progress is released too.
     * onStart binds only when both are false, so a second bind is not started while one is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Switches for the context-menu actions; buildItemContextMenu and onContextItemSelected both
     * check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it run on the main
     * thread. The metadata callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate.
     */
    private int rotation = -1;
    private static boolean enabled = true;

    /**
     * Connection to AudioService. On connect it redraws the controls, reconciles the local
     * playlist with the service's playlist, then consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder carries a reference to the service instead of the service itself. get()
            // can yield null, which is why the code below checks audioService before use.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Redraws the seek bar, times and buttons from the service before the playlists are
            // reconciled.
            updatePlaybackUi();

            // A paused track on this playlist shows a steady time, so any blink already running is
            // cancelled.
            if (audioService != null && serviceHoldsThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) blinkTimer.cancel();
            }

            // Both sides are needed to reconcile. Without a local playlist yet,
            // PlaylistManagerReceiver does the work once loading finishes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already has a non-empty playlist that matches this one, the
                // activity adopts the service's instance, so its current index and shuffle order
                // come from playback, and the adapter switches to it. If the service's list is
                // null or empty, the local playlist is handed to the service. A non-empty service
                // list that does not match is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }

                // An explicit auto-play track wins over a plain pending auto-play, which starts
                // track 0. Both flags are reset after the call so a later reconnect does not
                // restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // Redrawn after connecting because getShuffleMode and getRepeatMode can fall back to
            // the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service. On connect it calls mergeAndDelete with the shared
     * "audio_cache.dat" file before selecting this screen's own cache file, so the selection
     * happens after the merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectFile("Audio306093_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            // Losing the cache service also drops the playlist loader reference.
            playlistLoader = null;
        }
    };

    // Toggles the visibility of the elapsed time on every tick.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {

            // Does nothing until setCurrentTimeText or startTimeBlink has found the label.
            if (currentTimeView != null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second. It posts itself again only while the service
     * reports playing, so a pause or stop ends the loop, and updatePlaybackUi or a Playing
     * broadcast starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 means the service has none; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the share text "title (album, artist, year)" with only the parts that are present,
     * then adds the url for remote items. Without a title it uses the url alone. For example,
     * title "A", no album, artist "B" and year "1999" gives "A (B, 1999)"; title "A" with only
     * year "2001" gives "A (2001)". The result is always wrapped in the listening_to string, so a
     * null item still yields that string around "".
     */
    private final String describeTrack(AudioItem item) {


        String result = "";

        if (item != null) {
            String subject = item.title;

            if (subject != null && subject.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The opening parenthesis is added only when at least one of album, artist or year
                // is non-empty, and each later part is preceded by ", " only when an earlier part
                // was written.
                if (hasAlbum || hasArtist || hasYear) {
                    subject += " (";

                    if (hasAlbum) {
                        subject += album;

                        if (hasArtist) {
                            subject += ", " + artist;

                            if (hasYear) subject += ", " + year;
                        } else
                            if (hasYear) subject += ", " + year;
                    } else
                        if (hasArtist) {
                            subject += artist;

                            if (hasYear) subject += ", " + year;
                        } else
                            if (hasYear) subject += year;

                    subject += ")";
                }

                // Remote items get their url after a space so the recipient can open the stream.
                if (item.isRemote()) {
                    if (subject.length() > 0) subject += " ";
                    subject += item.url;
                }

                result = subject;
            } else {
                String url = item.url;

                if (url != null && url.length() > 0) result = item.url;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Sets track index as a ringtone (code 1), notification sound (2) or alarm (3) once
     * external-storage write permission is held. Both values are stored first so that the
     * rationale dialog or onRequestPermissionsResult can resume with them. Without permission it
     * shows a rationale or requests directly, then returns. With permission it sets the sound at
     * once and resets the pending values.
     */
    private void saveSoundWithPermission(int requestCode, int index) {


        this.pendingRequest = requestCode;
        this.pendingTrack = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale path waits for the user: OK requests the permission and any other
            // outcome abandons the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:


                                // pendingRequest holds the requestCode stored above, so
                                // onRequestPermissionsResult receives the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio306093.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);

                                break;
                            // Cancel, and any button other than OK, forgets the request so a later
                            // permission result cannot act on a stale track.
                            case DialogInterface.BUTTON_NEGATIVE:



                                pendingRequest = -1;
                                pendingTrack = -1;

                                break;
                            default:


                                pendingRequest = -1;
                                pendingTrack = -1;

                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            // The sound is set later from onRequestPermissionsResult or the rationale dialog,
            // never in this call.
            return;
        }

        // Codes outside 1 to 3 fall through and only reset the pending state below.
        switch (requestCode) {
            case 1:


                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);

                break;
            case 2:


                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case 3:


                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);

                break;
            default:

                break;
        }


        this.pendingRequest = -1;
        this.pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist, passing maxAge in
     * milliseconds. onCreate passes one day, or 0 when a dialog or a metadata fetch is being
     * restored; onRestart passes one day. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {


        Intent ask = new Intent("com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.action.LOAD", null, this, Audio306093_PlaylistManager.class);

        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME", "Audio306093_playlist.json");
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(ask);
    }

    /**
     * Called from the metadata callbacks. It clears the task state at once, then on the main
     * thread replaces the progress dialog with the info dialog. Artist, album and year are
     * blanked, so onPrepareDialog hides those sections; only the title, status block and item
     * description are shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {




        this.currentTask = null;
        this.pendingTrackItem = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {

                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String description = "";

                // Metadata that is null or is the same object TrackMetadata.empty() returns yields
                // just the item title and an empty status block.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String eoln = System.getProperty("line.separator");

                    // A non-empty metadata description is appended to the title after one blank
                    // line.
                    if (metadata.getDescription().length() > 0)
                        trackInfoTitle = item.title + eoln + eoln + metadata.getDescription();
                    else
                        trackInfoTitle = item.title;

                    // The status block has five lines: online or offline (online when
                    // metadata.online is non-zero), current and total listeners, peak listeners,
                    // maximum listeners and bitrate, joined with the platform line separator.
                    description = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eoln + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenersTotal) + eoln + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eoln + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eoln + getString(R.string.metadata_bitrate, metadata.bitrate);
                } else
                    trackInfoTitle = item.title;

                trackInfoShoutcast = description;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                // showDialog creates the dialog once through onCreateDialog and fills it through
                // onPrepareDialog each time it is shown.
                showDialog(DIALOG_SHOWING_TRACK_INFO);

                // A url whose metadata came back empty is remembered, so it is not fetched again.
                if (description.length() == 0 && isNewBadUrl(item.url)) lastBadUrl = item.url;
            }
        });
    }

    /**
     * Only the drawable and tint change. SHUFFLE keeps the current drawable and uses normalColor;
     * SEQUENTIAL and any other value use secondaryColor.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {


        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional message. Turning
     * shuffle on reshuffles the local list.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {


        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        // The service's playlist may be a different object from the local one or, after
        // onServiceConnected adopted it, the same object.
        if (audioService != null) servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean gotOldOrder = false;

                // The service reuses the local shuffled order when the service list is null or
                // empty, or when its size equals the local shuffled list. For example, 10 local
                // shuffled items and 10 service items share one order; with 12 service items the
                // service shuffles on its own.
                if (playlist != null && playlist.shuffledItems != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);

                    gotOldOrder = true;
                }

                // Without a usable local order the service list gets its own shuffle, so shuffle
                // mode always has an order on the service side.
                if (gotOldOrder == false) servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode reads the new value on the next
                // call.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * ONE_TRACK gets its own drawable. ALL_TRACKS and ONE_TRACK use normalColor; OFF and any other
     * value use secondaryColor.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {


        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
    }

    /**
     * Same pattern as setShuffleMode: the service first, then the local playlist, the indicator,
     * the stored REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {





        if (audioService != null) audioService.setRepeatMode(repeatMode);

        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {




        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this playlist;
     * otherwise the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && serviceHoldsThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        // The else belongs to the inner if, so nothing changes when the button has not been found;
        // the views are looked up once and cached.
        if (playButton != null) if (show) playButton.setVisibility(View.GONE);
        else
            playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) if (show) pauseButton.setVisibility(View.VISIBLE);
        else
            pauseButton.setVisibility(View.GONE);
    }

    /**
     * True for a non-null string that differs from lastBadUrl. onPrepareDialog uses it to
     * decide whether to fetch stream metadata for a live item's url.
     */
    private boolean isNewBadUrl(final String url) {


        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Explains the need for write-settings access. OK opens the system screen for this app with
     * request code 50, and onActivityResult resumes through saveSoundWithPermission if access was
     * granted. Any other outcome resets the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {

        this.pendingRequest = requestCode;
        this.pendingTrack = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent ask = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        ask.setData(Uri.parse("package:" + "com.fenmevia.quranmajeed.ameershamim"));

                        // 50 is the code onActivityResult checks for this round trip.
                        startActivityForResult(ask, 50);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:


                        pendingRequest = -1;
                        pendingTrack = -1;

                        break;
                    default:



                        pendingRequest = -1;
                        pendingTrack = -1;

                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                pendingRequest = -1;
                pendingTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * One Toast instance is created on first use and reused with new text, so a quick second
     * message replaces the first. Null or empty messages show nothing.
     */
    private void showToast(final String message) {


        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color == -1 means "no swatch color": normalColor is then read from the toolbar theme if the
     * theme resolves, else it keeps its previous value. secondaryColor equals normalColor unless
     * the theme yields an adjusted variant.
     */
    private void applyThemeColors(int color) {


        // A swatch color of -1 falls back to the toolbar theme's color; if the theme attribute
        // does not resolve, normalColor keeps its last value, at first ThemeUtils.DEFAULT_COLOR.
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) normalColor = ThemeUtils.readColor(ThemeUtils.obtainStyle(this, theme));
        } else
            normalColor = color;

        // secondaryColor starts equal to normalColor and is replaced by the adjusted theme variant
        // when the theme resolves.
        secondaryColor = normalColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (theme != 0) secondaryColor = ThemeUtils.adjustColor(ThemeUtils.obtainStyle(this, theme), normalColor);

        // The play, pause, previous and next buttons and the title and time labels take
        // normalColor. The shuffle and repeat indicators start with secondaryColor until their
        // update methods run.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) titleView.setTextColor(normalColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) timeView.setTextColor(normalColor);

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        timeView = (TextView) findViewById(R.id.time_total);

        if (timeView != null) timeView.setTextColor(normalColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is not requested on a device without phone
     * service. Each failed check gets its own long toast. On success SetRingtoneService receives
     * the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int index, int type) {


        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;


                // An invalid index leaves item null and gives the could-not-get-selected-item
                // message instead of an exception.
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);

                if (item != null) {
                    String message;

                    // Live streams cannot be stored as a sound file, so they are refused for every
                    // sound type.
                    if (item.source.isLive()) {
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setSound = new Intent(this, SetRingtoneService.class);

                        setSound.putExtra("com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.AUDIO_ITEM", item);
                        setSound.putExtra("com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setSound.putExtra("com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setSound);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {


        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Starts track trackIndex through the service. The item is looked up through the adapter, so
     * nothing plays before refreshPlaylistView has set one. The service gets this playlist with
     * startIndex 0 and no resume, then a play intent carrying the index.
     */
    private void playTrack(int trackIndex) {


        // The local index moves even when the service is missing, so the list still marks the
        // chosen track.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.TRACK_INDEX", trackIndex);

            startService(play);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            // When not bound yet, the same play intent is used to bind, and onServiceConnected
            // redraws the controls later; otherwise they are redrawn now.
            if (serviceBound == false) {
                serviceBinding = true;

                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String time) {


        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Returns a fixed key; callers here discard the result.
     */
    private static String getEventKey() {


        return "audio_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names for messages. Any other type
     * throws IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getSoundTypeName(int type) {


        int result;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:


                result = R.string.alarm_sound;

                break;
            case RingtoneManager.TYPE_RINGTONE:


                result = R.string.ringtone;

                break;
            case RingtoneManager.TYPE_NOTIFICATION:


                result = R.string.notification_sound;

                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(result);
    }

    /**
     * statusText keeps the title so onSaveInstanceState can store it and other methods can compare
     * it with the no_track string. It is updated even when the view is missing.
     */
    private void setTrackTitle(String title) {


        statusText = title;

        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) titleView.setText(title);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * JSON. The template playlist goes through the manager's static slot before startService, so
     * the service finds it when it handles the intent. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {


        Intent ask = new Intent("com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio306093_PlaylistManager.class);

        // No tracks are added here; the manager expands them from the four resource ids in the
        // extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio306093/playlist_0";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();

        Audio306093_PlaylistManager.setCurrentPlaylist(expander.build());

        // The files, titles, descriptions and types arrays are read by index, so they are expected
        // to line up entry for entry.
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio306093_track_files);
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio306093_track_titles);
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio306093_track_descriptions);
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio306093_track_types);
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME", "Audio306093_playlist.json");
        // Asks the manager to write the expanded list to the JSON file as well.
        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(ask);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as its three listeners; later calls
     * swap the playlist into the existing adapter. It then scrolls to the saved position and
     * handles pending auto-play when a service is bound.
     */
    private void refreshPlaylistView() {


        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null && audioService != null) {
                // An explicit auto-play track starts only when the service is preparing, or is
                // paused on a different playlist: Java reads a || b && c as a || (b && c). For
                // example, paused on this same list does not start. autoPlayTrack is reset either
                // way.
                if (autoPlayTrack >= 0) {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());

                    if (audioService.isPreparing() || audioService.isPaused() && isSameList == false) playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                } else
                    if (autoPlayPending == false) return;
                    else {
                        boolean isSameList = playlist.matches(audioService.getPlaylist());

                        if (audioService.isPreparing() || audioService.isPaused() && isSameList == false) playTrack(0);
                    }


                // Reached after either auto-play branch, so a pending request is consumed once
                // whether or not it started playback.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file shared by every caller of getPrefs, unlike getPreferences, which is
     * private to this activity and holds the list position.
     */
    private SharedPreferences getPrefs() {


        return getSharedPreferences("com.fenmevia.quranmajeed.ameershamim.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Since loadRepeatMode supplies OFF when nothing was stored, the
     * playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {


        RepeatMode result = loadRepeatMode();

        if (result == null) {
            if (playlist != null) result = playlist.repeatMode;
            else
                if (audioService != null) result = audioService.getRepeatMode();
                else
                    result = RepeatMode.OFF;
        }



        return result;
    }

    /**
     * Same order as getRepeatMode: stored preference, then the local playlist, then the service,
     * then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {


        ShuffleMode result = loadShuffleMode();

        if (result == null) {
            if (playlist != null) result = playlist.shuffleMode;
            else
                if (audioService != null) result = audioService.getShuffleMode();
                else
                    result = ShuffleMode.SEQUENTIAL;
        }



        return result;
    }

    private RepeatMode loadRepeatMode() {


        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeNameString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            result = RepeatMode.valueOf(modeNameString);
        }



        return result;
    }

    private ShuffleMode loadShuffleMode() {


        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeNameString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            result = ShuffleMode.valueOf(modeNameString);
        }



        return result;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {


        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(currentIndex);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current track when
     * there is a playlist. The activity-private preferences are used.
     */
    private void saveListPosition() {


        if (layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example while a large row fills the screen, so
            // 0 is stored instead.
            if (visibleIndex == -1) visibleIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a local playlist exists and the service's playlist
     * matches it. Control redraws, seeking, skipping and the service broadcast receiver all depend
     * on it.
     */
    private boolean serviceHoldsThisPlaylist() {


        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {

        boolean writeAllowed = true;

        if (Build.VERSION.SDK_INT >= 23) writeAllowed = Settings.System.canWrite(this);

        return writeAllowed;
    }

    /**
     * True when no TelephonyManager is available. PHONE_TYPE_NONE, as on devices without a
     * cellular radio, makes it false, and then ringtone entries are hidden and refused.
     */
    private boolean hasPhoneService() {


        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            int type = manager.getPhoneType();

            result = type != TelephonyManager.PHONE_TYPE_NONE;
        }



        return result;
    }

    private static boolean isExternalStorageMounted() {


        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Marks the animation as wanted. If the refresh item already exists it starts now and the mark
     * is cleared; otherwise onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {


        refreshPending = true;

        if (refreshMenuItem != null) {
            refreshPending = false;

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Also clears a pending request, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {


        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshPending = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * again on every call because onStop clears the field.
     */
    private void updatePlaybackUi() {


        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // The else below belongs to the inner if, so it runs when the seek bar exists but the
        // service is missing or holds another playlist. Without a seek bar nothing changes.
        if (seekBar != null) if (audioService != null && serviceHoldsThisPlaylist()) {
            seekBar.setEnabled(true);

            // Without a loaded track only the bar is reset; the listener and buttons are still set
            // up.
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();

                seekBar.setMax(duration);

                // The service title replaces the label only when there is no cached view, no
                // status text, or the status is no_track, so an error message set earlier stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getTrackTitle());

                int position = audioService.getPosition();
                String positionString = null;

                if (position != -1) {
                    seekBar.setProgress(position);

                    positionString = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);

                    positionString = "0:00";
                }

                setCurrentTimeText(positionString);

                int total = audioService.getDuration();
                String durationString = null;

                if (total != -1) durationString = TimeFormatter.formatTime(total);
                else
                    durationString = "0:00";

                setTotalTimeText(durationString);

                // Starts the one-second progress polling when playback is running.
                if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
            } else
                seekBar.setProgress(0);

            // A new listener is attached on every call. Only user drags seek, and only while the
            // service holds this playlist; the time label follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {



                    if (fromUser && audioService != null) {
                        if (serviceHoldsThisPlaylist()) audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle state: the bar is disabled at 0, the times read 0:00, the title is no_track,
            // and the time label blinks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTimeBlink();

            // The list is redrawn so no row is left marked as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the current playlist to the manager's static slot, then asks the manager to write it
     * to this screen's JSON file.
     */
    private void savePlaylist() {


        Intent intent = new Intent("com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.action.SAVE", null, this, Audio306093_PlaylistManager.class);

        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.FILENAME", "Audio306093_playlist.json");

        Audio306093_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Does nothing until the current-time label has been found; the label is made visible first so
     * the blink starts from a shown state.
     */
    private void startTimeBlink() {


        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the reloaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {


        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // Without a service playlist there is no current track to keep, and newPlaylist is set
            // on the service as it is.
            if (servicePlaylist != null) {
                Playlist.init();

                // When the service's playlist is the same as the local one, its index is not
                // carried over; otherwise a service list that does not match the new one makes the
                // method return without handing anything to the service.
                if (servicePlaylist.sameAs(playlist) == false) {
                    if (servicePlaylist.matches(newPlaylist) == false) return;

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when it points at the item the service
                    // is playing. Otherwise the playing item is looked up in the new list, first
                    // as an item, then by url, and -1 means it was not found.
                    if (currentIndex == -1 || AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);

                            if (currentIndex == -1) currentIndex = newPlaylist.indexOfUrl(item.url);
                        } else
                            currentIndex = -1;
                    }

                    // An index that is not valid in the new list, including -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
                }

                // The new list takes the service's player state so the UI reads the same state
                // from either list.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // The new list replaces the service's playlist with startIndex 0, including when its
            // service playlist was null.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onDelayedAdLoad() {


        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Loads an ad into the content ad layout after the base class's delayed ad load runs.
        AdLoader.loadInto(this, adLayout);
    }

    /**
     * Sets up the screen in order: toolbar title, controls inflated from the stub, button
     * listeners, the list, restored state, then the playlist source. Playback UI and binding wait
     * for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio306093_activity_title);

        // If the stub is not in the layout, the controls are not inflated and the finds below
        // return null; each use checks for that.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Each control is wired only if its view exists, so layouts without some controls still
        // work.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) button.setOnClickListener(this);

        // recyclerView is used without null checks elsewhere, so the layout is expected to contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) appNameId = AppInfo.getDefaultId(this);

        boolean restoringState = false;

        // A recreated activity restores the dialog fields, the last empty-metadata url, the status
        // text and the refresh flags before the playlist is chosen, because the playlist choice
        // reads restoringState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pending item means a metadata fetch was interrupted. onCreate then asks
            // for a fresh load with age 0 instead of one day.
            if (pendingTrackItem != null) restoringState = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The title label is filled at once so it does not flash no_track before the service
            // connects.
            if (statusText != null) setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is not already loading, the source is chosen now. If it is loading, the
        // broadcast from that run supplies the playlist.
        if (Audio306093_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio306093_track_types, R.array.Audio306093_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // An expandable list is loaded from JSON with a one-day age normally, or 0 when a
                // dialog or a metadata fetch is being restored.
                loadPlaylist(showingTrackInfo == false && restoringState == false ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built at once from the four resource arrays, with the
                // stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio306093/playlist_0";

                expander = expander.withTracks(this, R.array.Audio306093_track_files, R.array.Audio306093_track_titles, R.array.Audio306093_track_descriptions, R.array.Audio306093_track_types);

                expander.loadMode = LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = this.getClass().getName();

                playlist = expander.build();

                // With no adapter yet this creates one; no service is bound at this point, so the
                // auto-play part waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed; after recreation they already came from the
            // saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio306093_track_types, R.array.Audio306093_track_files);
                needRefresh = playlistExpandable;
            }

            // If the manager is still expanding, the animation is resumed; startRefreshAnimation
            // defers it until the menu exists.
            if (Audio306093_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadInto(this, adLayout);

        // getDefaultDisplay is read once here.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) rotation = display.getRotation();

        // -1 asks applyThemeColors to take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Binds the player service and registers the three local receivers, each guarded so a repeat
     * onStart does not register twice; onStop undoes both. The controls are redrawn last.
     */
    @Override
    public void onStart() {


        super.onStart();
        // Read again on each start so a change in preferences applies after returning to the
        // screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is skipped while a bind is pending or held; playerConnection finishes the setup.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;

            Intent intent = new Intent("com.fenmevia.quranmajeed.ameershamim.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track change and errors;
        // AudioServiceReceiver ignores them unless the service holds this playlist.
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

        // SetRingtoneService reports success or an error through these two actions.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // The playlist manager's load, save, expand and error results for this screen.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Redraws with whatever service state is known; the connection callback redraws again once
        // bound.
        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {



        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {


        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Saves the scroll position on every pause so onCreate or a refresh can restore it.
        saveListPosition();

        retaining = false;
    }

    /**
     * Marks a configuration-change teardown; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {


        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When returning from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED expands again, and SAVED reloads the file with a one-day
     * age.
     */
    @Override
    protected void onRestart() {


        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus playlistStatus = Audio306093_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Saves the dialog text, the empty-metadata url, the refresh flags and the status text, so
     * onCreate can rebuild the screen after recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {


        super.onSaveInstanceState(outState);

        // Saved only during a fetch; onCreate uses its presence to set restoringState.
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog shows.
        // Otherwise the key is omitted and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds the player, unregisters the receivers, and drops cached views so they are
     * looked up again next time.
     */
    @Override
    public void onStop() {


        super.onStop();

        // Skipped while the manager is busy, so a save does not overlap a save or an expansion.
        if (playlistExpandable && Audio306093_PlaylistManager.isSavingOrExpanding(this) == false) savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the bind had not completed yet, then clears both flags so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next updatePlaybackUi and setTrackTitle find the views again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch, drops the pending item and the service reference, and stops the
     * blink timer before the base class finishes.
     */
    @Override
    public void onDestroy() {


        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        if (blinkTimer != null) blinkTimer.cancel();

        super.onDestroy();
    }

    /**
     * Codes 1 to 3 set the pending track as ringtone, notification or alarm sound, but only when
     * the first result is a grant. Other codes go to the base class. The pending state is reset in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {


        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setTrackAsSound(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setTrackAsSound(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setTrackAsSound(this.pendingTrack, RingtoneManager.TYPE_ALARM);

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }



        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * The else belongs to the inner if. Code 50 with access granted resumes the saved request,
     * while code 50 without access drops it. Other codes pass straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Resuming goes through saveSoundWithPermission because the storage permission may still
        // be missing after write-settings access is granted.
        if (requestCode == 50) if (canWriteSettings()) {
            if (pendingRequest != -1 && pendingTrack != -1) saveSoundWithPermission(pendingRequest, pendingTrack);
        } else {
            pendingRequest = -1;
            pendingTrack = -1;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the options menu, pins the share action to the toolbar when enabled, and keeps the
     * refresh item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {


        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // Holding the refresh item lets startRefreshAnimation expand its action view; a request
        // made earlier is replayed here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) startRefreshAnimation();
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {



        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = R.id.shuffle_mode_off;

                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode != ShuffleMode.SEQUENTIAL) shuffleItemId = R.id.shuffle_mode_on;

                MenuItem shuffleItem = subMenu.findItem(shuffleItemId);

                if (shuffleItem != null) shuffleItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;

                // OFF and any other value keep the "off" entry checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;

                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;

                        break;
                    default:

                        break;
                }

                MenuItem repeatItem = subMenu.findItem(repeatItemId);

                if (repeatItem != null) repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, stop, refresh, shuffle, repeat and go-to-current-track.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {


        switch (item.getItemId()) {
            case R.id.share:


                // Share text comes from the service's track title when it has a track, with the
                // url added for remote items; otherwise from the local current item through
                // describeTrack; otherwise the app name.
                String trackTitle = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();

                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) == false) trackTitle = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) trackTitle += " ";

                        trackTitle += currentItem.url;
                    }
                } else
                    if (playlist != null && playlist.getCurrentIndex() != -1) trackTitle = describeTrack(playlist.getCurrentItem());

                // An empty result falls back to "listening to" plus the app's display name.
                if (trackTitle.length() == 0) trackTitle = getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);



                return true;
            case R.id.stop:


                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stop);
                }



                return true;
            // The scroll position is saved before expanding so refreshPlaylistView can return to
            // it when the new list arrives.
            case R.id.refresh:


                saveListPosition();
                expandPlaylist();


                getEventKey();
                getActivityTitleForAnalytics();



                return true;
            // Shuffle entries also pass through to the base class, which returns the result.
            case R.id.shuffle_mode_on:


                setShuffleMode(ShuffleMode.SHUFFLE, null);



                return super.onOptionsItemSelected(item);
            case R.id.shuffle_mode_off:


                setShuffleMode(ShuffleMode.SEQUENTIAL, null);



                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_off:


                // Repeat entries change the mode only when a playlist exists; otherwise the base
                // class handles the item.
                if (playlist != null) setRepeatMode(RepeatMode.OFF, null);
                else
                    return super.onOptionsItemSelected(item);

                break;
            case R.id.repeat_mode_single:


                if (playlist != null) setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    return super.onOptionsItemSelected(item);

                break;
            case R.id.repeat_mode_all:


                if (playlist != null) setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    return super.onOptionsItemSelected(item);

                break;
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:


                String message = getString(R.string.no_current_track);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {


        return getString(R.string.Audio306093_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {


        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {


        return false;
    }

    /**
     * Supplies this screen's layout to the base class.
     */
    @Override
    protected void setContentView() {


        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {


        return true;
    }

    /**
     * Applies the toolbar swatch: a primary color other than -1 becomes the controls' background,
     * and the text color becomes the control tint, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int textColor) {


        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) controls.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected boolean isDetailActivity() {


        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {


        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether up navigation is offered, decided by the shared helper.
     */
    @Override
    protected boolean isParentReachable() {


        return helper.canNavigateUp(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {


        super.onBackPressed();
    }

    /**
     * Dispatches control clicks. Play and pause go to the service. Previous and next go to the
     * service only when it holds this playlist; otherwise they move the local playlist's current
     * track and redraw the list.
     */
    @Override
    public void onClick(View v) {


        if (v != null) {
            int id = v.getId();

            // Play hands this playlist to the service and starts its current index, or 0 without a
            // playlist, so the play button also switches the service to this list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYER_TYPE", 0);

                    startService(play);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // Previous is delegated only when the service is on this playlist; otherwise the
                // local list steps back so the highlight moves without playing.
                if (serviceHoldsThisPlaylist()) {
                    Intent back = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(back);
                } else
                    if (playlist != null) {
                        playlist.playPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        String message = getString(R.string.error_no_playlist);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
            } else if (id == R.id.next) {
                // Next, like previous, acts locally unless the service holds this playlist; the
                // local step counts as a manual advance.
                if (serviceHoldsThisPlaylist()) {
                    Intent forward = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(forward);
                } else
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        String message = getString(R.string.error_no_playlist);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles: SEQUENTIAL turns shuffle on, and any other mode
                // turns it off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;
                    default:

                        break;
                }
            }
        }
    }

    /**
     * Context-menu items carry the action as their group id and the track position as their item
     * id, as buildItemContextMenu adds them. This method handles groups 1 to 4, 6 and 11 to 19.
     * buildItemContextMenu in this class adds only groups 1, 2, 3, 4 and 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {


        int groupId = item.getGroupId();
        int index = item.getItemId();

        // An item id of -1 carries no track position and goes to the base class.
        if (index == -1) return super.onContextItemSelected(item);

        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first; saveSoundWithPermission then checks
                    // storage permission before the sound is set.
                    if (canWriteSettings()) saveSoundWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }

                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) saveSoundWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }

                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) saveSoundWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }

                break;
            // Sharing needs an item; describeTrack supplies the text, with the app name as
            // fallback.
            case 4:
                if (shareEnabled) {
                    String message;
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            message = describeTrack(audioItem);

                            if (message.length() == 0) message = getString(R.string.listening_to, AppInfo.getDisplayName(this, appNameId));

                            intent = new Intent(android.content.Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);

                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) startActivity(intent);
                }

                break;
            // The default label sits among these cases, so unknown groups also go to the base
            // class.
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(item);
            // Stores the item and opens the progress dialog, and onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        pendingTrackItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            // Download-and-play works only for a downloadable item that is not live. Once the
            // download completes, a pending play intent starts playback, carrying the index,
            // playlist id, manager prefix, title and a pending reload of the JSON playlist.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.canDownload() && audioItem.source.isLive() == false) {
                        // Each PendingIntent gets its own request code, so the play intent and the
                        // nested load intent do not resolve to the same pending intent.
                        int requestCode = RequestCodes.nextRequestCode();
                        String title = audioItem.title;

                        Intent play = new Intent("com.fenmevia.quranmajeed.ameershamim.audio.action.PLAY", null, this, AudioService.class);

                        play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.TRACK_INDEX", index);
                        play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYER_TYPE", 0);

                        if (playlist != null) play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYLIST_ID", playlist.id);

                        play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYLIST_MANAGER_PREFIX", Audio306093_PlaylistManager.getPackagePrefix());

                        if (title != null && !title.isEmpty()) play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.TITLE", title);

                        Intent load = Audio306093_PlaylistManager.createLoadIntent(this, "Audio306093_playlist.json");

                        play.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), load, 0));

                        // Flags 0 means an existing pending intent with the same request code and
                        // intent is reused as it is.
                        PendingIntent downloadPendingIntent = PendingIntent.getService(this, requestCode, play, 0);

                        if (downloadPendingIntent != null) {
                            // With the cache service bound it is called directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same pending intent.
                            if (audioCacheService != null) audioCacheService.download(audioItem.url, false, true, downloadPendingIntent);
                            else {
                                Intent ask = new Intent("com.fenmevia.quranmajeed.ameershamim.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                ask.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI", audioItem.url);
                                ask.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.AUTOPLAY", true);
                                ask.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.AUTOPLAY_INTENT", downloadPendingIntent);

                                startService(ask);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            String message = getString(R.string.error_unable_to_start_audio_service);

                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Download only: the else belongs to the inner if, so a bound cache service is called
            // directly and an unbound one receives a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.canDownload() && audioItem.source.isLive() == false) if (audioCacheService == null) {
                        Intent ask = new Intent("com.fenmevia.quranmajeed.ameershamim.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI", audioItem.url);
                        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.AUTOPLAY", false);

                        startService(ask);
                    } else
                        audioCacheService.download(audioItem.url, false);
                }

                break;
            // Removal from the cache needs a bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) audioCacheService.removeFromCache(audioItem.url);
                }

                break;
            // Both groups play the track through playTrack.
            case 14:
            case 15:
                playTrack(index);

                getEventKey();
                getActivityTitleForAnalytics();

                break;
            // Pause and stop act only when the service holds this playlist and the row is
            // selectable.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(index)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);

                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pause);
                }

                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(index)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);

                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stop);
                }

                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // On this playlist with a selectable row, the service is rewound to 0 and the
                    // track is queued at the front. Otherwise it is queued only if the cache
                    // service is bound. The list redraws whenever enqueue ends true.
                    boolean enqueue = playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(index);

                    if (enqueue) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) audioCacheService.enqueueAt(playlist.getUri(index), 0);
                    } else
                        if (audioCacheService != null) {
                            audioCacheService.enqueueAt(playlist.getUri(index), 0);

                            enqueue = true;
                        }

                    if (enqueue) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;
            case 19:
                if (playlist != null) {
                    // Deletion goes straight to a bound cache service, or to a DELETE intent
                    // otherwise.
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) if (audioCacheService == null) {
                        Intent ask = new Intent("com.fenmevia.quranmajeed.ameershamim.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                        ask.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI", audioItem.url);

                        startService(ask);
                    } else
                        audioCacheService.delete(audioItem.url);
                }

                break;
        }

        return true;
    }



    /**
     * Negative positions are ignored; others play that row.
     */
    @Override
    public void onItemClick(int position) {


        if (position < 0) return;

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the track-info, ringtone, notification, alarm and share entries for a valid row, using
     * the action as group id and the row as item id so onContextItemSelected can decode them.
     */
    @Override
    public void buildItemContextMenu(ContextMenu menu, int position) {


        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs phone service, matching the check in setTrackAsSound.
            if (ringtoneEnabled && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }



    /**
     * Fills the info dialog from the stored fields, or starts the metadata fetch for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {


        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOWING_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    CharSequence title = getString(R.string.track_has_no_title);

                    // An empty or null title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) title = trackInfoTitle;

                    titleView.setText(title);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, the status block and the description each show their
                // heading, divider and text only when their text is non-empty. Otherwise all three
                // views are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);

                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);

                    if (lineView != null) lineView.setVisibility(View.GONE);

                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);

                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);

                    if (lineView != null) lineView.setVisibility(View.GONE);

                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);

                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);

                    if (lineView != null) lineView.setVisibility(View.GONE);

                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);

                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);

                    if (lineView != null) lineView.setVisibility(View.GONE);

                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);

                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable so the scroll view has
                        // laid out its content first.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (sv != null) sv.post(new Runnable() {
                            @Override
                            public void run() {

                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);

                    if (lineView != null) lineView.setVisibility(View.GONE);

                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else
            if (id == DIALOG_GETTING_TRACK_INFO) {
                // Live items use UrlMetadataTask; asset items read their file descriptor with
                // AssetMetadataTask; other items use MetadataTask. Each callback lands in
                // showTrackInfo.
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    // Live items fetch stream metadata only for a url that differs from
                    // lastBadUrl. Otherwise the dialog opens with empty metadata.
                    if (item.source.isLive()) if (isNewBadUrl(item.url)) {
                        UrlMetadataTask.Callback callback = new UrlMetadataTask.Callback() {
                            @Override
                            public void onMetadataResult(final TrackMetadata result) {

                                showTrackInfo(item, result);
                            }
                        };

                        UrlMetadataTask task = new UrlMetadataTask(callback);

                        currentTask = task;

                        task.execute(item.url);
                    } else
                        showTrackInfo(item, TrackMetadata.empty());
                    else {
                        // A null result from a file-based task closes the progress dialog without
                        // showing the info dialog.
                        AudioItem.Callback callback = new AudioItem.Callback() {
                            @Override
                            public void onMetadataResult(final TrackMetadata result) {

                                if (result != null) showTrackInfo(item, result);
                                else {
                                    currentTask = null;
                                    pendingTrackItem = null;

                                    if (handler != null) handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);

                            currentTask = task;

                            try {
                                String url = item.url;
                                // Assets in a folder are opened as "folder/url"; for example,
                                // folder "audio" and url "a.mp3" open "audio/a.mp3". A null or
                                // empty folder uses the url alone.
                                String folder = playlist.folder;

                                if (folder != null && folder.equals("") == false) url = folder + "/" + url;

                                task.execute(getAssets().openFd(url));
                            } catch (IOException e)

                            {
                                // A missing asset clears the fetch state and removes the progress
                                // dialog.
                                e.printStackTrace();

                                currentTask = null;
                                pendingTrackItem = null;



                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        } else {
                            MetadataTask task = new MetadataTask(callback);

                            currentTask = task;

                            task.execute(item.url);
                        }
                    }
                } else if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {



                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
    }

    /**
     * Creates the managed dialogs. The info view is inflated here and kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {


        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:


                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {

                        showingTrackInfo = false;
                    }
                }).create();

                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {

                        // Canceling the progress dialog stops the fetch and drops the item, but
                        // only while a task is running.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            default:
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the local one, keeps
     * the user's modes and is synced into the service. A failed load starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {


            String action = intent.getAction();

            if ("com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // previous local list; a service with no list counts as the same.
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio306093_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the view refresh so auto-play in
                    // refreshPlaylistView sees the new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back so the file carries the current modes.
                    savePlaylist();

                    // A service that was on this list is forced onto the new one even when
                    // syncServicePlaylist returned early.
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // A paused service on this list shows a steady time, so the blink is
                    // cancelled.
                    if (audioService != null && serviceHoldsThisPlaylist()) {
                        AudioService.PlayerState playerState = audioService.getPlayerState();

                        if (playerState == AudioService.PlayerState.Paused) {


                            if (blinkTimer != null) blinkTimer.cancel();
                        }
                    }
                }
            } else if ("com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio306093_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops whether or not the manager supplied a playlist.
                stopRefreshAnimation();
            } else if ("com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenmevia.quranmajeed.ameershamim.Audio306093.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException on an unknown status name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;
                        default:

                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {


            String action = intent.getAction();

            if ("com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {


            String action = intent.getAction();

            if (serviceHoldsThisPlaylist() == false) return;

            if ("com.fenmevia.quranmajeed.ameershamim.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.STATE");

                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateString);

                switch (playerState) {
                    // Preparing shows the pause button, resets the bar and time, and blinks the
                    // time until playback starts.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);
                        startTimeBlink();

                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;
                    // Playing redraws everything, which also restarts the one-second progress
                    // polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();

                        break;
                    // Paused shows the play button and holds the time steady.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) blinkTimer.cancel();

                        break;
                    // Stopped resets the bar and time, blinks, and blanks any title other than
                    // no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");

                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the row highlight follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.fenmevia.quranmajeed.ameershamim.broadcast.POSITION_CHANGED".equals(action)) {
                // The position from the extra, or 0 when it is missing, drives both the bar and
                // the time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenmevia.quranmajeed.ameershamim.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.fenmevia.quranmajeed.ameershamim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While stopped, other text is blanked unless the
                // title already shows no_track; for example, "Song" arriving while stopped with
                // status "Song" becomes "".
                if (title == null || title.length() == 0) title = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) title = "";
                }

                setTrackTitle(title);
            } else if ("com.fenmevia.quranmajeed.ameershamim.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenmevia.quranmajeed.ameershamim.broadcast.ERROR".equals(action)) {
                // Errors replace the title, and updatePlaybackUi keeps them because it only
                // overwrites an empty or no_track title.
                String errorMessage = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.ERROR_MESSAGE");

                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    /**
     * Background pass over the playlist that reconciles cache entries with the cached files and
     * playback state. It returns whether any entry changed, and onPostExecute then redraws the
     * list. It reads playlist and services through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio306093 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {

            boolean cacheChanged = false;

            // Without a playlist or a cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                int count = 0;
                int index = 0;
                // Network state is sampled once for the whole pass.
                boolean wifiConnected = NetworkState.isWifiConnected();
                boolean isConnected = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Off this playlist, the current item is AudioItem.empty(), so no row counts
                    // as current.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop stops early once the task is cancelled (onStop cancels cacheSyncTask).
                    for (index = 0, count = activity.playlist.size(); index < count && isCancelled() == false; index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem c = activity.audioCacheService.getItem(uri);

                                // A pinned entry stays pinned only while Wi-Fi is connected and
                                // its cached file exists, so off Wi-Fi every pinned entry is
                                // unpinned.
                                if (c.pinned) {
                                    boolean foundFile = wifiConnected && activity.audioCacheService != null && c.key != null && c.key.length() > 0 && new File(activity.audioCacheService.getCachePath(c.key)).exists();

                                    if (foundFile == false) {
                                        activity.audioCacheService.setPinned(uri, false);

                                        cacheChanged = true;
                                    }
                                } else if (c.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry becomes pinned when its file is
                                    // found on Wi-Fi; otherwise its status is reset to NONE.
                                    boolean foundFile = wifiConnected && activity.audioCacheService != null && c.key != null && c.key.length() > 0 && new File(activity.audioCacheService.getCachePath(c.key)).exists();

                                    if (foundFile) activity.audioCacheService.setPinned(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);

                                    cacheChanged = true;
                                }

                                // The status read before any change above decides the next step.
                                CacheItem.CacheItemStatus status = c.status;

                                // Queued downloads restart only with a network and for
                                // downloadable, non-live items.
                                if (isConnected && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.canDownload() && audioItem.source.isLive() == false) activity.audioCacheService.download(audioItem.url, false);
                                } else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) if (isSamePlaylist == false || isCurrentItem == false) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track on this playlist becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);

                                    cacheChanged = true;
                                }
                            }

                            // The current row takes STREAMING or PLAYING while playing, or PAUSED
                            // while paused; other states leave it unchanged.
                            if (isSamePlaylist) if (isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);

                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else

                {


                    // Without a player service only the pinned and downloaded checks run.
                    for (index = 0, count = activity.playlist.size(); index < count && isCancelled() == false; index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.url;

                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem c = activity.audioCacheService.getItem(uri);

                                if (c.pinned) {
                                    boolean foundFile = wifiConnected && activity.audioCacheService != null && c.key != null && c.key.length() > 0 && new File(activity.audioCacheService.getCachePath(c.key)).exists();

                                    if (foundFile == false) {
                                        activity.audioCacheService.setPinned(uri, false);

                                        cacheChanged = true;
                                    }
                                } else if (c.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean foundFile = wifiConnected && activity.audioCacheService != null && c.key != null && c.key.length() > 0 && new File(activity.audioCacheService.getCachePath(c.key)).exists();

                                    if (foundFile) activity.audioCacheService.setPinned(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }

            }



            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {


        }

        @Override
        protected final void onPostExecute(final Object result) {




            // The result is the Boolean returned by doInBackground; a cancelled task never
            // redraws.
            Boolean changed = (Boolean) result;
            boolean didCancel = isCancelled();

            if (didCancel == false && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
