/*
 * With no constructor of its own, it runs on a worker thread named like the saver's and goes to
 * the foreground the same way. A registered map is changed in place, so holders of that map see
 * the new entry. A map read from disk exists only for this request and is written back. Every
 * extra of the request is copied onto the reply.
 */
package com.velreza.ulartangga;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME that is no longer
 * current: in the map registered under that name, or else in the one read from the file, which is
 * then written. Like the saver, each start puts it in the foreground.
 */
public class AudioCacheUpdater
        extends AudioCacheSaver
{
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String key = intent.getStringExtra("com.velreza.ulartangga.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.velreza.ulartangga.extra.KEY");
        File file = getFileStreamPath(key);
        AudioCacheMap map = AudioCacheService.getCacheMap(key);

        Intent result = new Intent("com.velreza.ulartangga.AudioCacheUpdater.broadcast.CANCELLED");
        try
        {
            // With neither a registered map nor a file, nothing is written and the reply stays
            // CANCELLED.
            if (map == null && file.exists())
                map = AudioCacheMap.read(file);
            if (map != null)
            {
                // Only the last path segment is stored, since paths are rebuilt from the cache
                // folder. setFileName may delete the entry's earlier file and clears downloaded,
                // so setDownloaded must come after it.
                map.setFileName(uri, new File(intent.getStringExtra("com.velreza.ulartangga.extra.PATH")).getName());
                map.setDownloaded(uri, true);
                map.write(file);
                result.setAction("com.velreza.ulartangga.AudioCacheUpdater.broadcast.SAVED");
            }
        }
        catch (IOException | JSONException e)
        {
            result.setAction("com.velreza.ulartangga.AudioCacheUpdater.broadcast.ERROR");
        }
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
