/*
 * Handles one load request at a time on its worker thread. The reply starts as FILE_NOT_FOUND and
 * is switched to LOADED or ERROR only when a read is tried. It always carries the file name and
 * merge flag back, so a receiver can match it to its request.
 */
package com.velreza.ulartangga;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory and registers the map it holds
 * with AudioCacheService before it sends LOADED.
 */
public class AudioCacheLoader
        extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String key = intent.getStringExtra("com.velreza.ulartangga.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.velreza.ulartangga.extra.MERGE_AND_DELETE", false);
        File file = getFileStreamPath(key);

        Intent result = new Intent("com.velreza.ulartangga.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // A merge-and-delete request for a name AudioCacheService already counts as not found gets
        // FILE_NOT_FOUND even when the file exists again. The loader test relies on this so an old
        // file is taken in only once.
        if (file.exists() && !(mergeAndDelete && AudioCacheService.isNotFound(this, key)))
        {
            try
            {
                // The map is registered only after a complete parse. A read error or a JSON error
                // leaves nothing registered and turns into ERROR.
                AudioCacheService.registerCacheMap(key, AudioCacheMap.read(file));
                result.setAction("com.velreza.ulartangga.AudioCacheLoader.broadcast.LOADED");
            }
            catch (IOException | JSONException e)
            {
                result.setAction("com.velreza.ulartangga.AudioCacheLoader.broadcast.ERROR");
            }
        }
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.velreza.ulartangga.extra.FILENAME", key);
        result.putExtra("com.velreza.ulartangga.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
