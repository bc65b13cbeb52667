/*
 * The calls a bound client makes on the cache service: an entry's state and path, changes to its
 * status, saved flag and progress, and deletes and downloads.
 */
package com.velreza.ulartangga;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService calls: the state of cached items and their downloads.
 */
public interface AudioCache
{
    /**
     * AudioCacheMap.setStatus calls this only when the status really changes, so setting the same
     * status twice reports once.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemAvailable(String key);

    String getItemPath(String key);

    void setItemStatus(String key, CacheItem.Status newStatus);

    void setItemSaved(String key, boolean saved);

    void updateProgress(String key, int progress);

    boolean deleteCache(String fromUri);

    boolean downloadAudio(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
