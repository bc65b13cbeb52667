/*
 * A mutable record with public fields. A new one has an empty file name, is not downloaded, is
 * READY and has progress 0, which is what lookups of unknown uris return.
 */
package com.velreza.ulartangga;

/**
 * One cached uri: the name of its file in the cache folder, whether that file is downloaded, and
 * the state of its download.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * A new object each call, so changing it affects no one else.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
