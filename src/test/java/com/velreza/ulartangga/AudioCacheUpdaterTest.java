/*
 * Checks that a download begun while "a.cache" is current is written into "a.cache", although
 * "b.cache" is made current before the download ends. After that switch the service itself no
 * longer reports the item.
 */
package com.velreza.ulartangga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheUpdaterTest
{
    @Test
    public void aDownloadForAFileNoLongerCurrentIsRecordedThere() throws Exception
    {
        ServiceHost host = new ServiceHost();
        List<Intent> downloaded = host.record("com.velreza.ulartangga.AudioCache.broadcast.DOWNLOADED");
        HttpServer server = ServiceHost.serveAudio();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/one.mp3";
        AudioCacheService service = host.startCache("com.velreza.ulartangga.AudioCache.action.START");
        service.setCurrentFile("a.cache", false);
        host.settle();

        // The download is started directly and left running, and the current file is switched
        // before settle(). This order is the point of the test.
        service.downloadAudio(uri);
        service.setCurrentFile("b.cache", false);
        host.settle();
        // The server is stopped only after settle(), so the download has already been served.
        server.stop(0);

        AudioCacheMap a = AudioCacheMap.read(host.app.getFileStreamPath("a.cache"));
        assertTrue(a.isCached(uri));
        // The static map for "a.cache" must give the same path as the map read back from disk.
        assertEquals(AudioCacheService.getCacheMap("a.cache").getPath(uri), a.getPath(uri));
        assertEquals(1, downloaded.size());
        assertEquals(uri, downloaded.get(0).getStringExtra("com.velreza.ulartangga.extra.FROM_URI"));
        // The service now answers from "b.cache", which never saw this uri.
        assertFalse(service.hasItem(uri));
    }
}
