/*
 * Robolectric tests of AudioCacheService through its start commands and its AudioCache calls. They
 * cover the channel and binding, already-cached downloads, deletes that succeed, fail or finish
 * after destroy, status broadcasts, and the save on destroy. Each test records the actions it
 * checks before starting the requests that send them.
 */
package com.velreza.ulartangga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private final ServiceHost host = new ServiceHost();

    /**
     * Gives uri an existing file in the cache folder and marks it downloaded.
     */
    private File cache(AudioCacheService service, String uri, String name) throws Exception
    {
        // The name is set on cacheMap directly, since AudioCache has no call for it. setItemSaved
        // then marks the entry downloaded, and the file is created last so the returned path
        // exists.
        service.cacheMap.setFileName(uri, name);
        service.setItemSaved(uri, true);
        File file = new File(service.getItemPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void startMakesTheChannelAndBindGivesTheService() throws Exception
    {
        AudioCacheService service = host.startCache("com.velreza.ulartangga.AudioCache.action.START");

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same channel id that AudioCacheSaver's notification uses.
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // onBind is called directly, and the binder must hand back this same instance.
        LocalBinder<?> binder = (LocalBinder<?>) service.onBind(new Intent(host.app, AudioCacheService.class));
        assertSame(service, binder.getService());
    }

    @Test
    public void downloadOfACachedUriWithItsFileIsAlreadyInCache() throws Exception
    {
        List<Intent> already = host.record("com.velreza.ulartangga.AudioCache.broadcast.ALREADY_IN_CACHE");
        AudioCacheService service = host.startCache("com.velreza.ulartangga.AudioCache.action.START");
        File file = cache(service, "http://127.0.0.1/a.mp3", "a1.mp3");

        Intent download = new Intent("com.velreza.ulartangga.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        download.putExtra("com.velreza.ulartangga.extra.FROM_URI", "http://127.0.0.1/a.mp3");
        host.start(download);
        host.settle();

        // A downloaded uri whose file exists is answered ALREADY_IN_CACHE with its path. Its
        // status stays READY, so no download was queued.
        assertEquals(1, already.size());
        assertEquals(file.getPath(), already.get(0).getStringExtra("com.velreza.ulartangga.extra.TO_PATH"));
        assertEquals(file.getPath(), service.getItemPath("http://127.0.0.1/a.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://127.0.0.1/a.mp3").status);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, downloadAudio must refuse and return false.
        assertFalse(service.downloadAudio("http://127.0.0.1/b.mp3"));
        // Neither request downloads, so no download notification is left showing.
        assertEquals(0, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyItCouldNot() throws Exception
    {
        List<Intent> deleted = host.record("com.velreza.ulartangga.AudioCache.broadcast.DELETED");
        List<Intent> errors = host.record("com.velreza.ulartangga.AudioCache.broadcast.ERROR");
        AudioCacheService service = host.startCache("com.velreza.ulartangga.AudioCache.action.START");
        File file = cache(service, "http://127.0.0.1/a.mp3", "a1.mp3");
        File folder = cache(service, "http://127.0.0.1/b.mp3", "a2.mp3");
        // Replacing a2.mp3 with a folder that holds a file makes File.delete fail, so b's delete
        // must report an error.
        assertTrue(folder.delete() && folder.mkdir() && new File(folder, "inside").createNewFile());

        Intent delete = new Intent("com.velreza.ulartangga.AudioCache.action.DELETE", null, host.app, AudioCacheService.class);
        delete.putExtra("com.velreza.ulartangga.extra.FROM_URI", "http://127.0.0.1/a.mp3");
        // One delete comes as a start command and one through the bound call, both before settle.
        host.start(delete);
        assertTrue(service.deleteCache("http://127.0.0.1/b.mp3"));
        host.settle();

        assertFalse(file.exists());
        assertFalse(service.isItemAvailable("http://127.0.0.1/a.mp3"));
        assertEquals(1, deleted.size());
        assertEquals(file.getPath(), deleted.get(0).getStringExtra("com.velreza.ulartangga.extra.TO_PATH"));
        assertEquals(1, errors.size());
        // The message is the app's unable-to-delete string formatted with the folder path.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                errors.get(0).getStringExtra("com.velreza.ulartangga.extra.ERROR_MESSAGE"));
        // A failed delete leaves the entry available.
        assertTrue(service.isItemAvailable("http://127.0.0.1/b.mp3"));

        // A delete that ends after the service is destroyed.
        File late = cache(service, "http://127.0.0.1/c.mp3", "a3.mp3");
        // Destroy follows at once, yet the file must still go and a second DELETED arrive.
        assertTrue(service.deleteCache("http://127.0.0.1/c.mp3"));
        host.destroy(AudioCacheService.class);
        assertFalse(late.exists());
        assertEquals(2, deleted.size());
    }

    @Test
    public void itemCallsChangeTheItemAndBroadcastEachStatusChange() throws Exception
    {
        List<Intent> changes = host.record("com.velreza.ulartangga.AudioCache.broadcast.STATUS_CHANGE");
        AudioCache cache = host.startCache("com.velreza.ulartangga.AudioCache.action.START");
        String uri = "http://127.0.0.1/a.mp3";
        // An unknown uri has no entry yet.
        assertFalse(cache.hasItem(uri));

        // QUEUED twice broadcasts once, progress and saved send nothing, and ERROR broadcasts, so
        // two STATUS_CHANGE in all.
        cache.setItemStatus(uri, CacheItem.Status.QUEUED);
        cache.setItemStatus(uri, CacheItem.Status.QUEUED);
        cache.updateProgress(uri, 40);
        cache.setItemStatus(uri, CacheItem.Status.ERROR);
        cache.setItemSaved(uri, true);
        host.settle();

        assertTrue(cache.hasItem(uri));
        assertTrue(cache.isItemAvailable(uri));
        assertEquals(40, cache.getItem(uri).progress);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
        // No file name was set, so the path is empty even though the item counts as available.
        assertEquals("", cache.getItemPath(uri));
        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra("com.velreza.ulartangga.extra.STATUS"));
        assertEquals("ERROR", changes.get(1).getStringExtra("com.velreza.ulartangga.extra.STATUS"));
        // The uri travels in the FILE extra and the status name in STATUS.
        assertEquals(uri, changes.get(1).getStringExtra("com.velreza.ulartangga.extra.FILE"));
    }

    @Test
    public void destroyWithUnsavedChangesSavesTheCurrentFile() throws Exception
    {
        AudioCacheService service = host.startCache("com.velreza.ulartangga.AudioCache.action.START");
        service.setCurrentFile("destroy.cache", false);
        host.settle();
        service.setItemSaved("http://127.0.0.1/a.mp3", true);
        service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.Status.DOWNLOADED);

        // There is no explicit save: destroy alone must write destroy.cache, which is then read
        // back directly.
        host.destroy(AudioCacheService.class);

        AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath("destroy.cache"));
        assertTrue(saved.isCached("http://127.0.0.1/a.mp3"));
    }
}
