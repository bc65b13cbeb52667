/*
 * Exercises downloads through DOWNLOAD intents against a local HTTP server. One test expects the
 * served bytes to be cached, the autoplay PendingIntent to fire, and exactly one save after the
 * last download. The other expects an error status and an ERROR broadcast for a text/html reply, a
 * 404 reply, and an unparsable uri.
 */
package com.velreza.ulartangga;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    /**
     * Fields are set up in order, so the host resets the static state before the server starts and
     * before the error recorder registers.
     */
    private final ServiceHost host = new ServiceHost();
    private final HttpServer server = ServiceHost.serveAudio();
    private final String base = "http://127.0.0.1:" + server.getAddress().getPort();
    private final List<Intent> errors = host.record("com.velreza.ulartangga.AudioCache.broadcast.ERROR");

    /**
     * Declared to throw because the serveAudio() field initializer throws IOException, and Java
     * makes the constructor carry that checked exception.
     */
    public FileDownloaderTest() throws Exception
    {
    }

    @After
    public void stopServer()
    {
        // A delay of 0 closes the server at once, so the next test's server does not compete with
        // it.
        server.stop(0);
    }

    private void download(String uri, PendingIntent autoplayIntent) throws Exception
    {
        Intent download = new Intent("com.velreza.ulartangga.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        download.putExtra("com.velreza.ulartangga.extra.FROM_URI", uri);
        // AUTOPLAY is true only when a PendingIntent is given, so the two extras always agree.
        download.putExtra("com.velreza.ulartangga.extra.AUTOPLAY", autoplayIntent != null);
        download.putExtra("com.velreza.ulartangga.extra.AUTOPLAY_INTENT", autoplayIntent);
        host.start(download);
    }

    @Test
    public void downloadsCacheTheServedFilesAndSaveWhenTheLastEnds() throws Exception
    {
        List<Intent> downloaded = host.record("com.velreza.ulartangga.AudioCache.broadcast.DOWNLOADED");
        List<Intent> saved = host.record("com.velreza.ulartangga.AudioCache.broadcast.SAVED");
        AudioCacheService service = host.startCache("com.velreza.ulartangga.AudioCache.action.START");
        service.setCurrentFile("songs.cache", false);
        host.settle();
        // A broadcast PendingIntent with action "play"; sending it puts that intent on the
        // application's shadow broadcast list.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        // Only the first download asks for autoplay.
        download(base + "/one.mp3", play);
        download(base + "/two.mp3", null);
        host.settle();

        assertEquals(2, downloaded.size());
        for (String name : new String[] {"/one.mp3", "/two.mp3"})
        {
            assertTrue(service.isItemAvailable(base + name));
            File file = new File(service.getItemPath(base + name));
            // The server answers with the path's own bytes, so "/one.mp3" must be cached as those
            // 8 UTF-8 bytes.
            assertArrayEquals(name.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + name).status);
        }
        // The autoplay intent must be the first broadcast sent through the application.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // One SAVED for two downloads means the cache is saved once after the last download ends,
        // not after each.
        assertEquals(1, saved.size());
        // Reading the file back and finding the second uri shows that the save came after both
        // downloads.
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("songs.cache")).isCached(base + "/two.mp3"));
    }

    @Test
    public void anUnacceptableTypeOrAnHttpErrorIsAnError() throws Exception
    {
        // No cache file is made current here, and the failures are still expected to be reported.
        AudioCacheService service = host.startCache("com.velreza.ulartangga.AudioCache.action.START");

        download(base + "/page.html", null);
        download(base + "/missing.mp3", null);
        // Called directly with a string that is not a URL.
        service.downloadAudio("no address");
        host.settle();

        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "/page.html").status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "/missing.mp3").status);
        assertEquals(CacheItem.Status.ERROR, service.getItem("no address").status);
        // The errors are expected in the order the downloads were issued.
        assertEquals(3, errors.size());
        assertTrue(errors.get(0).getStringExtra("com.velreza.ulartangga.extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra("com.velreza.ulartangga.extra.ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(2).getStringExtra("com.velreza.ulartangga.extra.ERROR_MESSAGE").contains("no address"));
        // A path is still given for the rejected item, but no file may exist there, so the html
        // body was not kept.
        assertFalse(new File(service.getItemPath(base + "/page.html")).exists());
    }
}
