/*
 * Contract for a store that keeps one CacheItem per file name. It has setters for progress, state,
 * path and availability, status and known/cached queries, and lookups for the final and temporary
 * file paths, plus a single listener for status changes.
 */
package net.talnevik.soundtrackofpes2015;

public interface CacheStore {
    String getCacheDirPath();

    CacheItem getItem(String fileName);

    void setProgress(String fileName, int progress);

    void setItem(String fileName, int progress, CacheItem.CacheState status);

    void setPath(String fileName, String tempPath);

    void setStatus(String fileName, CacheItem.CacheState status);

    void setAvailable(String fileName, boolean available);

    void setListener(CacheListener listener);

    boolean isKnown(String fileName);

    boolean isCached(String fileName);

    CacheItem.CacheState getStatus(String fileName);

    String getFilePath(String fileName);

    String getTempPath(String fileName);

    String createTempPath(String fileName);
}
