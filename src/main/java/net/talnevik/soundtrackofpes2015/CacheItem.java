/*
 * Mutable cache record for one URI, holding a download flag, state, local path and progress, with
 * one shared default for unknown URIs.
 */
package net.talnevik.soundtrackofpes2015;

/**
 * The cache entry of one URI. empty() is one shared instance that stands for an unknown URI and
 * must not be changed.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /**
     * path starts as an empty string, never null.
     */
    public String path = "";
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
