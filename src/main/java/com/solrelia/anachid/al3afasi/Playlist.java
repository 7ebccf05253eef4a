/*
 * Holds a playlist as public fields shared with its two helpers: PlaylistExpander builds a new one
 * from resource arrays, and PlaylistLoader saves it as JSON through toJson and reads it back
 * through fromJson. Navigation walks the list given by playOrder, which is either the plain index
 * list or shuffleOrder, rebuilt by shuffle whenever its length no longer matches items.
 * currentIndex is -1 when no track is current, and nothing here is synchronized, which is what
 * checkState lets callers enforce.
 */
package com.solrelia.anachid.al3afasi;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of audio items with its play order, modes and the position of its current track.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum Advance { MANUAL, AUTOMATIC }

    public String name;
    public String id;
    public String sourceUrl;
    public String folder;
    /** Class name of the activity that owns the playlist. */
    public String kind;
    public String settings;
    public long createdAt;
    public long lastUpdated;
    /**
     * -1 means no current track; every getter tolerates it through isValidIndex.
     */
    public int currentIndex = -1;
    public int currentPosition;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Indices into items in shuffled play order; read only while shuffleMode is SHUFFLE.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();

    public Playlist() {
    }

    /** Builds the playlist a loader has read from its file. */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist p = loader.playlist;
        name = p.name;
        id = p.id;
        sourceUrl = p.sourceUrl;
        folder = p.folder;
        kind = p.kind;
        settings = p.settings;
        createdAt = p.createdAt;
        lastUpdated = p.lastUpdated;
        currentIndex = p.currentIndex;
        currentPosition = p.currentPosition;
        shuffleMode = p.shuffleMode;
        loadMode = p.loadMode;
        repeatMode = p.repeatMode;
        playerState = p.playerState;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
    }

    /** Throws unless called on the main thread. */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /** True when the app's files dir exists, so the playlist manager can keep the file. */
    public static boolean isExpandable(Context context) {
        File dir = context.getFilesDir();
        return dir != null && dir.isDirectory();
    }

    public int size() {
        // A null items list counts as empty, so index checks return false instead of throwing.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /** Same id, or no ids and the same items. */
    public boolean isSame(Playlist other) {
        if (other == null) return false;
        // If either side has an id, only ids decide: ids "a" and null differ even with equal
        // items.
        if (id != null || other.id != null) return ObjectUtils.equal(id, other.id);
        return ObjectUtils.equal(items, other.items);
    }

    /** A new random order with the current track first. */
    public void shuffle() {
        // Example: four items with current 2 give the others [0, 1, 3], shuffled to say [3, 0, 1],
        // then [2, 3, 0, 1]; with current -1 all four are shuffled and nothing is put first.
        List<Integer> order = new ArrayList<>();
        for (int i = 0, n = size(); i < n; i++) {
            if (i != currentIndex) order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) order.add(0, currentIndex);
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Only a change of length rebuilds the order; at the same size the stored order is
            // reused.
            if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0, n = size(); i < n; i++) order.add(i);
        return order;
    }

    /**
     * Moves to the next track in play order. AUTOMATIC honours the repeat mode: ONE_TRACK stays,
     * ALL_TRACKS wraps and OFF returns false past the end. MANUAL always wraps.
     */
    public boolean next(Advance advance) {
        if (size() == 0) return false;
        // A repeated track stays put; with no valid current track the normal step below picks one.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when the current index is not in the order, so pos 0 starts at the
        // first track in order. Example: order [2, 3, 0, 1] with current 1 gives pos 4, past the
        // end.
        int pos = order.indexOf(currentIndex) + 1;
        if (pos >= order.size()) {
            // Only an automatic advance with repeat OFF stops at the end; ALL_TRACKS and MANUAL
            // wrap to pos 0.
            if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) return false;
            pos = 0;
        }
        currentIndex = order.get(pos);
        return true;
    }

    /** Moves to the previous track in play order, wrapping at the start. */
    public boolean previous() {
        if (size() == 0) return false;
        List<Integer> order = playOrder();
        // Current first in order gives -1 and wraps to the last; a current index missing from the
        // order gives -2 and also lands on the last. Example: order [2, 3, 0, 1] with current 2
        // goes to 1.
        int pos = order.indexOf(currentIndex) - 1;
        if (pos < 0) pos = order.size() - 1;
        currentIndex = order.get(pos);
        return true;
    }

    /**
     * Enums are stored by name so fromJson can restore them with valueOf; null fields are left
     * out, since org.json's put with a null value removes the key, and the optString defaults in
     * fromJson bring them back as null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", name).put("id", id).put("sourceUrl", sourceUrl).put("folder", folder)
                .put("kind", kind).put("settings", settings).put("createdAt", createdAt)
                .put("lastUpdated", lastUpdated).put("currentIndex", currentIndex)
                .put("currentPosition", currentPosition).put("shuffleMode", shuffleMode.name())
                .put("loadMode", loadMode.name()).put("repeatMode", repeatMode.name())
                .put("playerState", playerState.name());
        JSONArray a = new JSONArray();
        for (AudioItem item : items) {
            a.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("description", item.description)
                    .put("type", item.type.name()));
        }
        o.put("items", a);
        // Stored as is, with no check against items; playOrder rebuilds it when next used if the
        // lengths differ.
        o.put("shuffleOrder", new JSONArray(shuffleOrder));
        return o;
    }

    /**
     * The counters, enums, items and shuffleOrder are required: getLong, getInt, getString and
     * getJSONArray throw JSONException when a key is missing.
     */
    static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.name = o.optString("name", null);
        p.id = o.optString("id", null);
        p.sourceUrl = o.optString("sourceUrl", null);
        p.folder = o.optString("folder", null);
        p.kind = o.optString("kind", null);
        p.settings = o.optString("settings", null);
        p.createdAt = o.getLong("createdAt");
        p.lastUpdated = o.getLong("lastUpdated");
        p.currentIndex = o.getInt("currentIndex");
        p.currentPosition = o.getInt("currentPosition");
        // valueOf throws IllegalArgumentException on an unknown name; it is turned into
        // JSONException so callers handle one failure type, and PlaylistLoader.load turns that
        // into IOException.
        try {
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.loadMode = LoadMode.valueOf(o.getString("loadMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.playerState = AudioService.State.valueOf(o.getString("playerState"));
            JSONArray a = o.getJSONArray("items");
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                // The constructor takes uri, title, description and type in that order; artist,
                // album and year are set after.
                AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null),
                        j.optString("description", null), AudioItem.Type.valueOf(j.getString("type")));
                item.artist = j.optString("artist", null);
                item.album = j.optString("album", null);
                item.year = j.optString("year", null);
                p.items.add(item);
            }
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
        JSONArray s = o.getJSONArray("shuffleOrder");
        for (int i = 0; i < s.length(); i++) {
            p.shuffleOrder.add(s.getInt(i));
        }
        return p;
    }

    /**
     * Builds a playlist from the app's resources (files, titles, descriptions, track types).
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, FROM_RESOURCES, EXPANDED, CANCELLED }

        /** The playlist id; its part before the last '/' is the assets folder. */
        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public long createdAt;
        public int currentPosition;
        public int currentIndex = -1;
        public String settings;
        /**
         * volatile so a cancel from another thread is seen by expand's checks.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        private final List<AudioItem> tracks = new ArrayList<>();
        private Playlist playlist;

        /**
         * Leaves path null, so build gives a playlist without id, name or folder.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String kind) {
            path = id;
            ownerClassName = kind;
        }

        /**
         * files sets the count; a shorter or null titles, descriptions or types array gives null
         * text and type FILE for the missing entries, and an unknown type name throws
         * IllegalArgumentException. Example: two files with types ["FILE"] give the second track
         * type FILE by default.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                AudioItem.Type type = (types != null && i < types.length) ? AudioItem.Type.valueOf(types[i]) : AudioItem.Type.FILE;
                tracks.add(new AudioItem(files[i], (titles != null && i < titles.length) ? titles[i] : null,
                        (descriptions != null && i < descriptions.length) ? descriptions[i] : null, type));
            }
        }

        public Playlist build() {
            Playlist p = new Playlist();
            long now = System.currentTimeMillis();
            p.id = path;
            if (path != null) {
                int slash = path.lastIndexOf('/');
                // Example: "quran/alafasy" gives folder "quran" and name "alafasy"; "alafasy" has
                // no slash, so slash is -1, folder "" and name the whole path.
                p.folder = slash >= 0 ? path.substring(0, slash) : "";
                p.name = path.substring(slash + 1);
            }
            p.kind = ownerClassName;
            p.settings = settings;
            // A createdAt of 0 means a new playlist, dated now; lastUpdated is always now.
            p.createdAt = createdAt != 0 ? createdAt : now;
            p.lastUpdated = now;
            p.loadMode = loadMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Copied so a later setTracks, which clears tracks, cannot change a built playlist.
            p.items = new ArrayList<>(tracks);
            // An index outside the new items becomes -1, no current track.
            p.currentIndex = p.isValidIndex(currentIndex) ? currentIndex : -1;
            p.currentPosition = currentPosition;
            return p;
        }

        /**
         * Cancel is checked before and after the work: a cancelled expander returns without
         * touching state, and a cancel during the build leaves state CANCELLED and playlist as it
         * was. Returns this for chaining.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) return this;
            state = ExpandState.RUNNING;
            setTracks(files, titles, descriptions, types);
            Playlist p = build();
            if (!isCancelled()) {
                playlist = p;
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        /** The expanded playlist, null unless expand() finished. */
        public Playlist getPlaylist() {
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's files dir.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile so load sees a cancel set by another thread between reads.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the file was saved. */
        public long timestampMillis;
        /**
         * Filled by load or the constructor; write and the Playlist(PlaylistLoader, Context)
         * constructor read it and need it non-null.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws FileNotFoundException when the file is absent
         * @throws IOException when it can't be read or parsed
         */
        public void load(Context context, String filename) throws IOException {
            // The whole file is read into memory before parsing.
            state = LoadState.LOADING;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        // Returns with state CANCELLED and playlist unchanged; the finally still
                        // closes the stream.
                        if (isCancelled()) return;
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject o = new JSONObject(out.toString("UTF-8"));
                timestampMillis = o.getLong("savedAt");
                playlist = fromJson(o.getJSONObject("playlist"));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                // An I/O failure after a cancel keeps state CANCELLED; the exception is still
                // thrown.
                if (!isCancelled()) state = LoadState.FAILED;
                throw e;
            }
            if (!isCancelled()) state = LoadState.LOADED;
        }

        public void write(DataOutputStream dos) throws IOException {
            timestampMillis = System.currentTimeMillis();
            try {
                // Writes the same two keys load reads, savedAt and playlist; playlist must be set,
                // and the caller owns dos, flushing and closing it.
                JSONObject o = new JSONObject().put("savedAt", timestampMillis).put("playlist", playlist.toJson());
                dos.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
