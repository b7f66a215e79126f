/*
 * Static state ties the nested types together. isExpandable, the context constructor of
 * PlaylistExpander, and PlaylistFile.open and save all record the application context in
 * appContext. An expander built from only an id and title reads its bundled playlist files through
 * that context. All playlists share one Random for shuffling, and shuffledItems is kept to the
 * same size as items: getShuffledItems shuffles again when the sizes differ. advance and
 * playPrevious translate positions in the shuffled order back to indexes in items with positionOf.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a cursor (the current index), a shuffled order and the repeat and
 * shuffle modes that advance() and playPrevious() follow. Playlists are built by a
 * PlaylistExpander and saved to and read from JSON by a PlaylistFile.
 */
public class Playlist {

    public enum ShuffleMode {
        // Tracks in list order
        SEQUENTIAL,
        // Tracks in the order of shuffledItems: every track once before any repeats
        SHUFFLE
    }

    public enum RepeatMode {
        // Stop after the last track
        OFF,
        // Play the current track again when it ends
        ONE_TRACK,
        // Go on from the last track to the first
        ALL_TRACKS
    }

    public enum LoadMode {
        // The playlist manager loads or expands the playlist when its screen opens
        AUTOMATIC
    }

    public enum AdvanceReason {
        // The user asked for the next track: always moves on, wrapping at the end
        MANUAL,
        // The current track played to its end: the repeat mode decides
        TRACK_COMPLETED
    }

    // The asset folder of the app's bundled tracks
    static final String DEFAULT_FOLDER = "audio";

    /**
     * One source for every playlist's shuffle and advance; init replaces it.
     */
    private static Random random = new Random();

    /**
     * The application context last seen by a Playlist call that was given one. A PlaylistExpander
     * built from an id and title (as the playlist managers build theirs) reads bundled playlist
     * files through it.
     */
    private static volatile Context appContext;

    // "Audio306093/playlist_0": the screen's name, then the playlist's
    public String id = "";
    public String title = "";
    public String description = "";
    public int version;
    public String author = "";
    public String link = "";
    public String imageUrl = "";
    // Asset folder of the ASSET tracks
    public String folder = DEFAULT_FOLDER;
    // Full class name of the screen that owns the playlist
    public String fullClassName = "";
    // The screen's simple class name, the first part of the id
    public String classNameFragment = "";
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a playlist read back from its file starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * shuffledItems holds the same instances as this list in another order. It is null until
     * shuffle runs, and it is not saved: fromJson and build shuffle again in SHUFFLE mode.
     */
    public List<AudioItem> items = new ArrayList<>();
    // The play order in SHUFFLE mode: the same items as items, in another order
    public List<AudioItem> shuffledItems;

    /**
     * Callers check it with isValidIndex, since items is a public list that may shrink while this
     * index stays the same.
     */
    private int currentIndex = -1;

    /**
     * Gives shuffle() a newly seeded random source.
     */
    public static void init() {
        // Playlists made before this call also switch to the new source, as the field is shared.
        random = new Random();
    }

    /**
     * True when any track of the arrays has the type "playlist" and a file name, so that the
     * tracks must be expanded before they can be listed.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // The context is recorded before any check, so it is kept even when the answer is false.
        appContext = context.getApplicationContext();
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only pairs up to the shorter array are checked, and a "playlist" type with an empty file
        // name doesn't count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromTypeName(types[i]) == AudioItem.Source.PLAYLIST
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * A track that can be played: a valid index whose item has a known source and a url.
     */
    public boolean isSelectable(int index) {
        return isValidIndex(index) && !items.get(index).isInvalid();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the cursor to -1.
     */
    public void setCurrentIndex(int index) {
        // For example, 5 on a three-track list gives -1, not 2.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of an item equal in every field, or -1.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with that url wins; a null argument matches none, since
            // String.equals(null) is false.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same id, whatever its items.
     */
    public boolean matches(Playlist other) {
        // A null id on this playlist matches nothing, not even this playlist itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same instance, or a playlist with the same items in the same order.
     */
    public boolean sameAs(Playlist other) {
        // items.equals compares the lists element by element with AudioItem.equals, so the id and
        // other playlist fields play no part.
        return this == other || (other != null && items.equals(other.items));
    }

    /**
     * Makes a new shuffled order. The current track comes first, as it is already playing in
     * this round.
     */
    public void shuffle() {
        // The shuffle works on a copy, so items keeps its list order.
        List<AudioItem> order = new ArrayList<>(items);
        Collections.shuffle(order, random);
        AudioItem current = getCurrentItem();
        if (current != null) {
            // positionOf looks for the very instance first, so among equal duplicates the current
            // one moves. With A, B, C, B current and a shuffle of C, B, A, the order becomes B, C,
            // A.
            order.remove(positionOf(order, current));
            order.add(0, current);
        }
        shuffledItems = order;
    }

    /**
     * Moves the cursor to the next track and returns its index, or -1 when playback should stop:
     * a completed last track with repeat OFF (the cursor then stays). A completed track with
     * ONE_TRACK stays current. In SHUFFLE mode the next track is the next of shuffledItems; after
     * the last of them a new round is shuffled, with the track just played last.
     */
    public int advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        // ONE_TRACK holds only for a track that ended by itself, so a MANUAL advance moves on;
        // without a valid cursor the code goes on to choose a next track.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Only a completed track under OFF can stop; ALL_TRACKS and every MANUAL advance wrap to a
        // new round or to the first track.
        boolean stopAtEnd = reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.OFF;
        int next;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            List<AudioItem> order = getShuffledItems();
            // With no current track the position is -1, so the first shuffled track plays next.
            int position = isValidIndex(currentIndex) ? positionOf(order, items.get(currentIndex)) : -1;
            // Example: with three tracks and the current one at shuffled position 1, the track at
            // position 2 plays, and its index in items is found.
            if (position + 1 < count) {
                next = positionOf(items, order.get(position + 1));
            } else if (stopAtEnd) {
                return -1;
            } else {
                // With A, B, C and C played last, the new order is a shuffle of A and B followed
                // by C. So C can't play twice in a row when one round runs into the next.
                AudioItem last = getCurrentItem();
                order = new ArrayList<>(items);
                // With one track, or none current, the whole list is shuffled, as there is nothing
                // to hold back.
                if (last != null && count > 1) {
                    order.remove(positionOf(order, last));
                    Collections.shuffle(order, random);
                    order.add(last);
                } else {
                    Collections.shuffle(order, random);
                }
                shuffledItems = order;
                // The new round starts at its first entry, translated back to an index in items.
                next = positionOf(items, order.get(0));
            }
        } else {
            // A cursor of -1 gives 0, the first track.
            next = currentIndex + 1;
            if (next >= count) {
                if (stopAtEnd) {
                    return -1;
                }
                next = 0;
            }
        }
        // The cursor moves only here; the two -1 returns above leave it where it was.
        currentIndex = next;
        return next;
    }

    /**
     * Moves the cursor to the track before the current one in the play order, wrapping from the
     * first to the last, and returns its index (-1 for an empty list).
     */
    public int playPrevious() {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        int previous;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            List<AudioItem> order = getShuffledItems();
            // playPrevious ignores the repeat mode and never shuffles again; it only steps back
            // through the current round.
            int position = isValidIndex(currentIndex) ? positionOf(order, items.get(currentIndex)) : -1;
            // Position 0, or no current track, wraps to the last entry: with count 4, position 0
            // gives 3 and position 2 gives 1.
            position = position <= 0 ? count - 1 : position - 1;
            previous = positionOf(items, order.get(position));
        } else {
            // With count 4, index 2 gives 1, and index 0 or -1 gives 3.
            previous = currentIndex <= 0 ? count - 1 : currentIndex - 1;
        }
        currentIndex = previous;
        return previous;
    }

    // The shuffled order, made anew when it is missing or no longer fits the items
    private List<AudioItem> getShuffledItems() {
        // Only the sizes are compared, so an order made before items changed is kept as long as
        // the count is the same.
        if (shuffledItems == null || shuffledItems.size() != items.size()) {
            shuffle();
        }
        return shuffledItems;
    }

    /**
     * The position of the very instance in the list, else of an equal item, else -1. (A shuffled
     * order copied from another playlist holds that playlist's instances.)
     */
    private static int positionOf(List<AudioItem> list, AudioItem item) {
        for (int i = 0; i < list.size(); i++) {
            // Looking for the instance first tells equal duplicates apart. The equals fallback
            // serves orders whose instances are equal to these but not the same objects.
            if (list.get(i) == item) {
                return i;
            }
        }
        return list.indexOf(item);
    }

    /**
     * Builds a playlist from the tracks of the *_track_* arrays (or of arrays read elsewhere),
     * replacing each track of type "playlist" by the entries of its .m3u or .pls file: bundled
     * under assets/&lt;folder&gt;/ or fetched from its http(s) URL. cancel() may be called from
     * another thread; a running download then ends by itself and build() answers null.
     */
    public static class PlaylistExpander {
        /**
         * setState keeps CANCELLED and FAILED final, and moves freely between the other states.
         */
        private enum State { PENDING, EXPANDING, BUILDING, BUILT, FAILED, CANCELLED }

        /**
         * Both the connect timeout and the read timeout of a playlist download, in milliseconds.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        // Becomes the playlist's id
        public String key = "";
        public String title = "";
        public String description = "";
        public int version;
        public String author = "";
        public String link = "";
        public String imageUrl = "";
        public String folder = DEFAULT_FOLDER;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        // Full class name of the owning screen; when null it is made from the key's first part
        public String ownerClass;

        /**
         * Null when the expander was made from an id and title before any Playlist call recorded a
         * context; readAsset then throws an IOException.
         */
        private final Context context;
        /**
         * Collects tracks in order across addTracks calls; build adds them all to the new
         * playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Read and written only inside synchronized methods, so cancel() from another thread is
         * seen at the next check.
         */
        private State state = State.PENDING;

        public PlaylistExpander(Context context) {
            this.context = context.getApplicationContext();
            // Makes this context available to expanders later made from an id and title.
            appContext = this.context;
        }

        /**
         * Bundled playlist files are then read through the application context that Playlist
         * last saw.
         */
        public PlaylistExpander(String id, String title) {
            // The static field is read once, here; a context recorded later is not seen by this
            // expander.
            this.context = appContext;
            this.key = id;
            this.title = title;
        }

        /**
         * Adds the tracks of four string arrays: files, titles, descriptions and track types.
         */
        public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId,
                                           int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // The files array decides how many tracks are added; the other three may be shorter.
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per file; a "playlist" track adds the entries of its file instead. A
         * missing title, description or type counts as empty. A playlist file that can't be read
         * fails the expansion, and build() then answers null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // A cancelled or failed expander takes no more tracks, and the call adds nothing.
            if (!setState(State.EXPANDING)) {
                return this;
            }
            // A cancel is checked between tracks, so it takes effect at the next file, and the
            // tracks added so far stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Source source = AudioItem.Source.fromTypeName(valueAt(types, i));
                if (source == AudioItem.Source.PLAYLIST) {
                    try {
                        addEntries(files[i], valueAt(titles, i));
                    } catch (IOException x) {
                        // A download ended by a cancel throws too; the state then stays CANCELLED
                        // rather than FAILED, and build answers null either way.
                        if (!isCancelled()) {
                            x.printStackTrace();
                            // FAILED is final, so every later addTracks or build call is refused.
                            setState(State.FAILED);
                        }
                        return this;
                    }
                } else {
                    tracks.add(new AudioItem(source, files[i], valueAt(titles, i),
                            valueAt(descriptions, i)));
                }
            }
            // Back to PENDING, so more tracks can be appended before build; after a cancel
            // setState refuses and the state stays CANCELLED.
            setState(State.PENDING);
            return this;
        }

        /**
         * Null when cancelled or when a playlist file could not be read.
         */
        public Playlist build() {
            if (!setState(State.BUILDING)) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.title = title;
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            // The key "Audio306093/playlist_0" gives the fragment "Audio306093"; a key without a
            // slash is used whole.
            playlist.classNameFragment = key.contains("/") ? key.substring(0, key.indexOf('/')) : key;
            // Without ownerClass the owner is assumed to be in this package, e.g.
            // com.fenmevia.quranmajeed.ameershamim.Audio306093.
            playlist.fullClassName = ownerClass != null
                    ? ownerClass
                    : Playlist.class.getPackage().getName() + "." + playlist.classNameFragment;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The playlist and the expander share the same AudioItem instances. A second build()
            // is allowed from BUILT and gives another playlist over the same items.
            playlist.items.addAll(tracks);
            // No track is current yet, so the whole order is random and none is put first.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // A cancel that comes during building still turns the result into null.
            return setState(State.BUILT) ? playlist : null;
        }

        /**
         * Synchronized with setState, so a cancel can't be overwritten by a state change running
         * at the same moment.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public synchronized boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // Created, or tracks added and not yet built
        public synchronized boolean isPending() {
            return state == State.PENDING;
        }

        // Adding tracks, reading playlist files
        public synchronized boolean isExpanding() {
            return state == State.EXPANDING;
        }

        public synchronized boolean isBuilding() {
            return state == State.BUILDING;
        }

        // A cancelled or failed expander stays so; answers whether the new state was taken.
        private synchronized boolean setState(State newState) {
            if (state == State.CANCELLED || state == State.FAILED) {
                return false;
            }
            state = newState;
            return true;
        }

        private static String valueAt(String[] values, int index) {
            // A null array, or one shorter than the index, yields an empty string.
            return values != null && index < values.length ? values[index] : "";
        }

        private void addEntries(String file, String playlistTitle) throws IOException {
            // A playlist file is downloaded when its name is an http(s) URL, and otherwise read
            // from the app's assets.
            boolean remote = isHttp(file);
            String text = remote ? download(file) : readAsset(file);
            // A .pls is recognised by its file name or by an opening [playlist] section;
            // everything else is parsed as .m3u.
            boolean pls = file.toLowerCase().endsWith(".pls")
                    || text.trim().toLowerCase().startsWith("[playlist]");
            for (String[] entry : pls ? parsePls(text) : parseM3u(text)) {
                String location = entry[0];
                String entryTitle = entry[1];
                int length = parseLength(entry[2]);
                AudioItem item = new AudioItem();
                // && binds before ||. An http(s) location is always remote, and inside a
                // downloaded list every location not starting with file: is remote too. The
                // location is resolved against the list's URL, so a bare file name replaces the
                // list's own name in the path.
                if (isHttp(location) || remote && !location.startsWith("file:")) {
                    item.url = remote ? new URL(new URL(file), location).toString() : location;
                    // A length of -1 marks a stream with no end.
                    item.source = length < 0 ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE;
                } else if (location.startsWith("/") || location.startsWith("file:")) {
                    // An absolute path or a file: URI is kept exactly as given.
                    item.url = location;
                    item.source = AudioItem.Source.FILE;
                } else {
                    // Relative to the folder of the bundled playlist file
                    int slash = file.lastIndexOf('/');
                    // With the file "sub/list.m3u" the entry "a.mp3" becomes "sub/a.mp3"; for a
                    // file without a slash the entry is kept as is.
                    item.url = slash >= 0 ? file.substring(0, slash + 1) + location : location;
                    item.source = AudioItem.Source.ASSET;
                }
                // Without a title the last path segment names the track: "dir/a.mp3" gives
                // "a.mp3".
                item.title = entryTitle.length() > 0
                        ? entryTitle
                        : location.substring(location.lastIndexOf('/') + 1);
                // Every entry's description is the title of the playlist track it came from.
                item.description = playlistTitle;
                // The -1 of a live stream and an unreadable length both store 0.
                item.duration = Math.max(length, 0);
                tracks.add(item);
            }
        }

        private static boolean isHttp(String location) {
            String lower = location.toLowerCase();
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        private static int parseLength(String text) {
            try {
                // Surrounding spaces are allowed; empty or non-numeric text gives 0, which
                // addEntries treats as a finite remote track.
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException x) {
                return 0;
            }
        }

        // Entries of an .m3u: {location, title, length}; #EXTINF:length,title names the next one.
        private static List<String[]> parseM3u(String text) {
            List<String[]> entries = new ArrayList<>();
            String entryTitle = "";
            String length = "";
            // Lines end with LF or CRLF.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                // "#EXTINF:120,Title" gives length "120" and title "Title"; without a comma the
                // whole rest is the length and the title is empty.
                if (line.startsWith("#EXTINF:")) {
                    String info = line.substring("#EXTINF:".length());
                    int comma = info.indexOf(',');
                    length = comma >= 0 ? info.substring(0, comma) : info;
                    entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : "";
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new String[] {line, entryTitle, length});
                    entryTitle = "";
                    length = "";
                }
            }
            return entries;
        }

        // Entries of a .pls: FileN, TitleN and LengthN, in the order of N
        private static List<String[]> parsePls(String text) {
            // The TreeMap orders entries by number, so File2 comes before File10 whatever the line
            // order.
            Map<Integer, String[]> entries = new TreeMap<>();
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                String key = line.substring(0, equals).trim().toLowerCase();
                String value = line.substring(equals + 1).trim();
                // Keys are lower-cased first, so File1 and file1 both match; other keys, such as
                // NumberOfEntries, are skipped.
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                if (field < 0) {
                    continue;
                }
                int number;
                try {
                    // The number follows the prefix, so "title12" gives 12; a key like "filename"
                    // leaves "name", fails to parse and is skipped.
                    number = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                } catch (NumberFormatException x) {
                    continue;
                }
                // The three fields of one number may come in any order; a repeated key overwrites
                // the earlier value.
                String[] entry = entries.get(number);
                if (entry == null) {
                    entry = new String[] {"", "", ""};
                    entries.put(number, entry);
                }
                entry[field] = value;
            }
            List<String[]> result = new ArrayList<>();
            for (String[] entry : entries.values()) {
                // A number with only a Title or Length and no File is dropped.
                if (entry[0].length() > 0) {
                    result.add(entry);
                }
            }
            return result;
        }

        private String readAsset(String file) throws IOException {
            if (context == null) {
                throw new IOException("No context to read assets with");
            }
            // With folder "audio", "x.m3u" is opened as "audio/x.m3u"; an empty or null folder
            // reads from the assets root.
            String path = folder != null && folder.length() > 0 ? folder + "/" + file : file;
            InputStream in = context.getAssets().open(path);
            try {
                return readText(in);
            } finally {
                in.close();
            }
        }

        private String download(String url) throws IOException {
            // openConnection doesn't connect yet; the request is sent by getResponseCode below.
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Checked once before the request is sent. A later cancel lets the request finish
                // or time out, and addTracks then sees the cancel.
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = http.getInputStream();
                try {
                    return readText(in);
                } finally {
                    in.close();
                }
            } finally {
                http.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8; the caller closes the stream.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * A playlist saved as JSON in the app's files folder. open() reads the file and its
     * modification time, readPlaylist() parses it; save() writes the playlist given to the
     * constructor. A manager may set state to CANCELLED from another thread.
     * <p>
     * The format: {"id", "title", "description", "version", "author", "link", "imageUrl",
     * "folder", "fullClassName", "classNameFragment", "loadMode", "shuffleMode", "repeatMode",
     * "currentIndex", "items": [{"title", "description", "album", "artist", "year", "author",
     * "narrator", "date", "duration" (seconds), "url", "type" (asset, remote, live, playlist,
     * file)}]}. Only "items" with their "url" are needed; an item without a type is "remote" when
     * its url is http(s), else "asset".
     */
    public static class PlaylistFile {
        /**
         * DONE and FAILED can be left again by a later open, readPlaylist or save; only CANCELLED
         * is final.
         */
        public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so the read loop in open sees a CANCELLED written directly by another thread.
         */
        public volatile FileState state = FileState.IDLE;
        // Modification time of the file opened, in ms since 1970
        public long lastModifiedMillis;

        private final Playlist playlist;
        /**
         * Set by open and parsed by readPlaylist; it stays null until an open succeeds.
         */
        private String text;

        /**
         * For reading only; save writes the playlist given to the other constructor.
         */
        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. Stops early when cancelled.
         */
        public void open(Context context, String filename) throws IOException {
            // Records the context for expanders made later from an id and title.
            appContext = context.getApplicationContext();
            // After a cancel the state stays CANCELLED through the whole call.
            setState(FileState.READING);
            File file = new File(context.getFilesDir(), filename);
            if (!file.isFile()) {
                setState(FileState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            lastModifiedMillis = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel check runs before each 8 KB read.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException x) {
                setState(FileState.FAILED);
                throw x;
            }
            // After a cancel, text holds the part read so far, and the state stays CANCELLED
            // because setState refuses DONE.
            text = bytes.toString("UTF-8");
            setState(FileState.DONE);
        }

        /**
         * Parses the file that open() read; IOException when it is no playlist.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            setState(FileState.READING);
            try {
                // Before any successful open, text is null and parses as "", which JSONObject
                // rejects, so the call ends in "Not a playlist file".
                Playlist result = fromJson(new JSONObject(text != null ? text : ""));
                setState(FileState.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException x) {
                setState(FileState.FAILED);
                throw new IOException("Not a playlist file", x);
            }
        }

        /**
         * Writes to a temporary file first, so a failed write leaves the old file whole.
         */
        public void save(Context context, String filename) throws IOException {
            appContext = context.getApplicationContext();
            setState(FileState.WRITING);
            File file = new File(context.getFilesDir(), filename);
            // The temporary file sits in the same folder, so the rename stays on one file system.
            File temporary = new File(context.getFilesDir(), filename + ".tmp");
            try {
                byte[] bytes = toJson(playlist).toString(2).getBytes("UTF-8");
                OutputStream out = new FileOutputStream(temporary);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // A false from renameTo becomes an IOException, so the catch below also removes
                // the temporary file.
                if (!temporary.renameTo(file)) {
                    throw new IOException("Could not replace " + file.getPath());
                }
                setState(FileState.DONE);
            } catch (JSONException x) {
                setState(FileState.FAILED);
                throw new IOException(x);
            } catch (IOException x) {
                setState(FileState.FAILED);
                // Only the temporary file is removed; an earlier saved file stays.
                temporary.delete();
                throw x;
            }
        }

        // CANCELLED stays
        private synchronized void setState(FileState newState) {
            if (state != FileState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * shuffledItems and playerState are not written, and currentIndex is read from the private
         * field.
         */
        static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("version", playlist.version);
            json.put("author", playlist.author);
            json.put("link", playlist.link);
            json.put("imageUrl", playlist.imageUrl);
            json.put("folder", playlist.folder);
            json.put("fullClassName", playlist.fullClassName);
            json.put("classNameFragment", playlist.classNameFragment);
            // The modes are stored by constant name, which fromJson reads back with valueOf.
            json.put("loadMode", playlist.loadMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("author", item.author);
                entry.put("narrator", item.narrator);
                entry.put("date", item.date);
                entry.put("duration", item.duration);
                entry.put("url", item.url);
                entry.put("type", item.source.typeName());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Missing keys fall back to empty strings, 0 and the default modes. Only "items" and each
         * item's "url" are required: getJSONArray and getString throw JSONException without them.
         */
        static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id");
            playlist.title = json.optString("title");
            playlist.description = json.optString("description");
            playlist.version = json.optInt("version");
            playlist.author = json.optString("author");
            playlist.link = json.optString("link");
            playlist.imageUrl = json.optString("imageUrl");
            // A missing folder falls back to DEFAULT_FOLDER, not to empty.
            playlist.folder = json.optString("folder", DEFAULT_FOLDER);
            playlist.fullClassName = json.optString("fullClassName");
            playlist.classNameFragment = json.optString("classNameFragment");
            // An unknown name makes valueOf throw IllegalArgumentException, which readPlaylist
            // reports as no playlist.
            playlist.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = entry.optString("title");
                item.description = entry.optString("description");
                item.album = entry.optString("album");
                item.artist = entry.optString("artist");
                item.year = entry.optString("year");
                item.author = entry.optString("author");
                item.narrator = entry.optString("narrator");
                item.date = entry.optString("date");
                item.duration = entry.optInt("duration");
                item.url = entry.getString("url");
                item.source = AudioItem.Source.fromTypeName(entry.optString("type",
                        PlaylistExpander.isHttp(item.url) ? "remote" : "asset"));
                playlist.items.add(item);
            }
            // The items are read first, so a saved index past the end of the list becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            // The restored current track, when valid, is put first in the new order.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
