package com.solrelia.anachid.al3afasi;

/** SKELETON: to be completed. */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    public static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);
    public DeleteListener deleteListener;
    public StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }
    public boolean isManaged(String url) { return false; }
    public boolean isCached(String url) { return false; }
    public CacheItem getItem(String url) { return CacheItem.empty(); }
    public CacheItem.Status getStatus(String url) { return CacheItem.Status.NONE; }
    public void setStatus(String url, CacheItem.Status status) { }
    public void setAvailable(String url, boolean available) { }
    public void setProgress(String url, int progress) { }
    public void setPath(String url, String path) { }
    public String getFilePath(String url) { return ""; }
    public String getDirectory() { return ""; }
    public String makePath(String url) { return ""; }
    public void mergeFrom(AudioCacheMap other) { }
}
