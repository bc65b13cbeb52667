/*
 * Runs the cache service through one whole session and prints the result. It records every cache
 * broadcast, points the service at a cache file, queues one download per uri, and then asks for a
 * save. It settles the host after each phase, so queued starts and background work end before the
 * next phase begins.
 */
package com.velreza.ulartangga;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The start: runs AudioCacheService in its host here, Robolectric, with ServiceHost playing
 * Android's part. It makes the cache file -Dcache.file current, downloads each uri of -Duris
 * (comma separated), saves the cache, and prints what happened. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart
{
    @Test
    public void run() throws Exception
    {
        ServiceHost host = new ServiceHost();
        // Registered before the first start, so broadcasts sent while START is handled are caught
        // too.
        List<Intent> broadcasts = host.record(
                "com.velreza.ulartangga.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.velreza.ulartangga.AudioCache.broadcast.CANCELLED",
                "com.velreza.ulartangga.AudioCache.broadcast.DELETED",
                "com.velreza.ulartangga.AudioCache.broadcast.DOWNLOADED",
                "com.velreza.ulartangga.AudioCache.broadcast.DOWNLOADING",
                "com.velreza.ulartangga.AudioCache.broadcast.ERROR",
                "com.velreza.ulartangga.AudioCache.broadcast.LOADED",
                "com.velreza.ulartangga.AudioCache.broadcast.SAVED",
                "com.velreza.ulartangga.AudioCache.broadcast.STATUS_CHANGE");
        String cacheFile = System.getProperty("cache.file", "songs.cache");
        // With the empty default, "".split(",") gives one empty string, so the loop still sends
        // one DOWNLOAD, with an empty uri.
        String[] uris = System.getProperty("uris", "").split(",");

        AudioCacheService service = host.startCache("com.velreza.ulartangga.AudioCache.action.START");
        service.setCurrentFile(cacheFile, false);
        // Settling here lets any work begun by setCurrentFile end before the downloads are queued.
        host.settle();
        for (String uri : uris)
        {
            Intent download = new Intent("com.velreza.ulartangga.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
            download.putExtra("com.velreza.ulartangga.extra.FROM_URI", uri);
            // Each start reaches the same service instance with the next start id; settle() then
            // waits for the downloads' background threads.
            host.start(download);
        }
        host.settle();
        // SAVE_CACHE is sent only after settle(), so every download has ended before the cache is
        // written.
        host.startCache("com.velreza.ulartangga.AudioCache.action.SAVE_CACHE");
        host.settle();

        for (Intent broadcast : broadcasts)
        {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            // Keys are printed with the common extra prefix removed, so
            // "com.velreza.ulartangga.extra.FROM_URI" prints as FROM_URI.
            for (String key : extras.keySet())
                line.append(' ').append(key.replace("com.velreza.ulartangga.extra.", "")).append('=').append(extras.get(key));
            System.out.println(line);
        }
        for (String uri : uris)
            System.out.println(uri + " -> " + service.getItemPath(uri) + " (" + new File(service.getItemPath(uri)).length() + " bytes)");
        // getFileStreamPath resolves the name inside the app's private files directory, which is
        // where this run expects the saved cache.
        File saved = host.app.getFileStreamPath(cacheFile);
        System.out.println(saved + ": " + new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }
}
