/*
 * Robolectric tests of the load path through AudioCacheService. They check that a saved file comes
 * back after the registry is cleared, that a missing file gives one ERROR, and that
 * merge-and-delete takes an old file in only once. Each recorded list collects one broadcast
 * action and is read after settle, so the counts are what the requests produced.
 */
package com.velreza.ulartangga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheLoaderTest
{
    private final ServiceHost host = new ServiceHost();
    /**
     * These record the service's own AudioCache.broadcast actions. The loader's own actions are
     * recorded only where a test needs them.
     */
    private final List<Intent> saved = host.record("com.velreza.ulartangga.AudioCache.broadcast.SAVED");
    private final List<Intent> loaded = host.record("com.velreza.ulartangga.AudioCache.broadcast.LOADED");
    private final List<Intent> errors = host.record("com.velreza.ulartangga.AudioCache.broadcast.ERROR");

    /**
     * The file is made current and settle is called before returning, so tests start from the
     * state after the switch.
     */
    private AudioCacheService serviceWithCurrentFile(String file) throws Exception
    {
        AudioCacheService service = host.startCache("com.velreza.ulartangga.AudioCache.action.START");
        service.setCurrentFile(file, false);
        host.settle();
        return service;
    }

    /**
     * Sends SAVE_CACHE as a start command. With onlyIfChanged true, the service is asked to save
     * only when something changed.
     */
    private void save(boolean onlyIfChanged) throws Exception
    {
        Intent save = new Intent("com.velreza.ulartangga.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        save.putExtra("com.velreza.ulartangga.extra.ONLY_IF_CHANGED", onlyIfChanged);
        host.start(save);
        host.settle();
    }

    @Test
    public void savedCacheIsLoadedBackWhenItIsMadeCurrent() throws Exception
    {
        AudioCacheService service = serviceWithCurrentFile("songs.cache");
        service.setItemSaved("http://127.0.0.1/a.mp3", true);
        service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.Status.DOWNLOADED);
        save(false);
        // Nothing changed since the first save, so this one sends no SAVED and one broadcast is
        // expected.
        save(true);
        assertEquals(1, saved.size());
        assertEquals("songs.cache", saved.get(0).getStringExtra("com.velreza.ulartangga.extra.FILENAME"));
        host.destroy(AudioCacheService.class);

        // A new process: nothing is registered, so the file is read.
        AudioCacheService.registerCacheMap("songs.cache", null);
        // With the map unregistered, the file must be loaded again, hence exactly one LOADED and
        // the item available again.
        service = serviceWithCurrentFile("songs.cache");

        assertEquals(1, loaded.size());
        assertTrue(service.isItemAvailable("http://127.0.0.1/a.mp3"));
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception
    {
        host.startCache("com.velreza.ulartangga.AudioCache.action.START");
        Intent load = new Intent("com.velreza.ulartangga.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class);
        load.putExtra("com.velreza.ulartangga.extra.FILENAME", "missing.cache");
        host.start(load);
        host.settle();

        // A missing file gives the service's ERROR and no LOADED.
        assertEquals(1, errors.size());
        assertEquals(0, loaded.size());

        // A file that is not the current one can be loaded again once its load has ended.
        List<Intent> loaderLoaded = host.record("com.velreza.ulartangga.AudioCacheLoader.broadcast.LOADED");
        // An empty JSON object is a valid cache file with no entries.
        Files.write(host.app.getFileStreamPath("other.cache").toPath(), "{}".getBytes());
        load.putExtra("com.velreza.ulartangga.extra.FILENAME", "other.cache");
        host.start(load);
        host.settle();
        // The same request after the first has ended is loaded again rather than ignored, hence
        // two LOADED from the loader.
        host.start(load);
        host.settle();
        assertEquals(2, loaderLoaded.size());
    }

    @Test
    public void mergeAndDeleteTakesAnOldFileInOnce() throws Exception
    {
        // old.cache is saved with old.mp3 and its bytes kept; then new.cache becomes current with
        // new.mp3, so the two maps differ.
        AudioCacheService service = serviceWithCurrentFile("old.cache");
        service.setItemSaved("http://127.0.0.1/old.mp3", true);
        save(false);
        File old = host.app.getFileStreamPath("old.cache");
        byte[] oldContent = Files.readAllBytes(old.toPath());
        service.setCurrentFile("new.cache", false);
        service.setItemSaved("http://127.0.0.1/new.mp3", true);
        host.settle();
        List<Intent> notFound = host.record("com.velreza.ulartangga.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

        Intent merge = new Intent(host.app, AudioCacheLoader.class);
        merge.putExtra("com.velreza.ulartangga.extra.FILENAME", "old.cache");
        merge.putExtra("com.velreza.ulartangga.extra.MERGE_AND_DELETE", true);
        // Starts the loader directly, not through the service.
        host.app.startService(merge);
        host.settle();

        assertTrue(service.isItemAvailable("http://127.0.0.1/old.mp3"));
        assertTrue(service.isItemAvailable("http://127.0.0.1/new.mp3"));
        assertFalse(old.exists());
        // After the merge the service counts old.cache as not found, which is what blocks a second
        // merge.
        assertTrue(AudioCacheService.isNotFound(host.app, "old.cache"));

        // The old bytes are restored, so the refusal below comes from the not-found record and not
        // from a missing file. That gives one FILE_NOT_FOUND and still one LOADED in all.
        Files.write(old.toPath(), oldContent);
        host.app.startService(merge);
        host.settle();
        assertEquals(1, notFound.size());
        assertEquals(1, loaded.size());
    }
}
