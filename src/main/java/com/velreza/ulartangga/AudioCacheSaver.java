/*
 * Save requests are handled one at a time on the worker thread, and each ends with SAVED, ERROR or
 * CANCELLED plus the file name. onStartCommand runs for every start before the intent is queued.
 * So the foreground notification is posted even for a request that later finds nothing to write.
 */
package com.velreza.ulartangga;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * directory. It is started with startForegroundService, so each start puts it in the foreground.
 */
public class AudioCacheSaver
        extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // An id of its own: AudioCacheService's download notification stays when this one goes.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .build());
        // The superclass call queues the intent for onHandleIntent; its return value is passed on
        // unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String key = intent.getStringExtra("com.velreza.ulartangga.extra.FILENAME");
        // A name with no registered map gives null, and the request ends CANCELLED without
        // touching the file.
        AudioCacheMap map = AudioCacheService.getCacheMap(key);

        Intent result = new Intent("com.velreza.ulartangga.AudioCacheSaver.broadcast.CANCELLED");
        if (map != null)
        {
            try
            {
                // Written to the app's private files directory, the same place AudioCacheLoader
                // reads from.
                map.write(getFileStreamPath(key));
                result.setAction("com.velreza.ulartangga.AudioCacheSaver.broadcast.SAVED");
            }
            catch (IOException e)
            {
                result.setAction("com.velreza.ulartangga.AudioCacheSaver.broadcast.ERROR");
            }
        }
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.velreza.ulartangga.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
