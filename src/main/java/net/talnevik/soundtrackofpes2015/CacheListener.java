/*
 * Callback that receives the new state of a cached file, keyed by its file name.
 */
package net.talnevik.soundtrackofpes2015;

public interface CacheListener {
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
