/*
 * Keeps per-URL download state in a concurrent map of CacheItem entries. Readers (getItem,
 * isCached, getStatus, getFilePath) never create entries and fall back to the shared empty item,
 * while setters go through entry, which creates an entry on first use. Only file names are stored,
 * so getFilePath rebuilds full paths under the fixed external-storage folder. load and save turn
 * the whole map into a private app file of count-prefixed records, with the fields in the same
 * order.
 */
package com.solrelia.anachid.al3afasi;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache state of tracks by URL. Setters add a missing entry; status changes are told to
 * statusListener. Stored in the app's files dir by load and save.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    public static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);
    public DeleteListener deleteListener;
    public StatusListener statusListener;
    /**
     * Lets entries be read and set from more than one thread. It rejects null keys, so a null url
     * throws NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public boolean isManaged(String url) { return items.containsKey(url); }

    /** True when the entry has a local file. */
    public boolean isCached(String url) { return getItem(url).hasLocalFile; }

    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // For an unmanaged URL this is the one item shared by all such URLs, so callers must not
        // change it.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) { return getItem(url).status; }

    public void setStatus(String url, CacheItem.Status status) {
        CacheItem item = entry(url);
        // The listener is told only on a real change; setting the same status twice sends nothing.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    public void setAvailable(String url, boolean available) { entry(url).hasLocalFile = available; }

    public void setProgress(String url, int progress) { entry(url).progress = progress; }

    /** Keeps the file name of path, a path in getDirectory(). */
    public void setPath(String url, String path) { entry(url).localFilename = new File(path).getName(); }

    /** The path of the entry's local file, "" when it has none. */
    public String getFilePath(String url) {
        String name = getItem(url).localFilename;
        // A null or empty stored name gives "", which is also what load reads back for an entry
        // that was saved without a file.
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /** The external-storage folder of cached audio. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.solrelia.anachid.al3afasi/audio_cache").getPath();
    }

    /** A path in getDirectory() for url: the URL's hash, then its last segment. */
    public String makePath(String url) {
        // Characters other than letters, digits, underscore, dot and hyphen become '_', so a last
        // segment "track 1.mp3" gives "track_1.mp3".
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /** Adds other's entries; they replace entries of the same URL. */
    public void mergeFrom(AudioCacheMap other) { items.putAll(other.items); }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            // The leading count drives the loop, and a count of zero or less gives an empty map. A
            // file cut short throws EOFException, which is an IOException.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                map.items.put(in.readUTF(), item);
                // valueOf throws IllegalArgumentException for a name that is not in Status, and
                // that exception is not an IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.hasLocalFile = in.readBoolean();
                item.localFilename = in.readUTF();
                item.progress = in.readInt();
            }
            return map;
        } finally {
            in.close();
        }
    }

    void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Writes a snapshot, so the count written matches the records that follow even if
            // entries are added meanwhile.
            Map<String, CacheItem> copy = new HashMap<>(items);
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.hasLocalFile);
                // writeUTF cannot take null, so a missing name is stored as "".
                out.writeUTF(item.localFilename != null ? item.localFilename : "");
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
