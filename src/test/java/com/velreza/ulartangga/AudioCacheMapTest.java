/*
 * Tests AudioCacheMap on its own: the merge rules, file names checked against entries and files on
 * disk, and setFileName deleting the file it replaces. The delete listener records "key path
 * success" strings so exact reports can be asserted.
 */
package com.velreza.ulartangga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    private final List<String> deletes = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap((key, file, success) -> deletes.add(key + " " + file + " " + success));

    @Test
    public void mergeTakesWhatThisMapLacksOrHasNotDownloaded()
    {
        // Here kept is downloaded, pending is not; in other only pending is downloaded, and new
        // exists only there.
        map.setFileName("kept", "a1.mp3");
        map.setDownloaded("kept", true);
        map.setFileName("pending", "a2.mp3");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName("kept", "a7.mp3");
        other.setFileName("pending", "a8.mp3");
        other.setDownloaded("pending", true);
        other.setFileName("new", "a9.mp3");

        map.merge(other);

        assertEquals("a1.mp3", map.getItem("kept").fileName);
        assertEquals("a8.mp3", map.getItem("pending").fileName);
        assertTrue(map.isCached("pending"));
        assertEquals("a9.mp3", map.getItem("new").fileName);
        assertFalse(map.isCached("new"));
        other.setDownloaded("new", true);
        // Changing other after the merge leaves this map's copy as it was, since merge copies
        // items.
        assertFalse(map.isCached("new"));
    }

    @Test
    public void createFileNameSkipsNamesOfEntriesAndFilesAndKeepsTheExtension() throws Exception
    {
        // The "1.2" in the query must not give the extension ".2", because the query is cut off
        // first.
        assertEquals("a1.mp3", map.createFileName("http://127.0.0.1/songs/one.mp3?x=1.2#t"));
        map.setFileName("one", "a1.mp3");
        new File(map.getDirectory()).mkdirs();
        // Now a1.mp3 is taken by an entry and a2.mp3 by a file, so the next free name is a3.mp3.
        assertTrue(new File(map.getDirectory() + "a2.mp3").createNewFile());

        assertEquals("a3.mp3", map.createFileName("http://127.0.0.1/two.mp3"));
        // With no extension, "a1" matches neither "a1.mp3" nor any file, so it is free.
        assertEquals("a1", map.createFileName("http://127.0.0.1/stream"));
    }

    @Test
    public void setFileNameDeletesTheFileItReplaces() throws Exception
    {
        map.setFileName("uri", "a1.mp3");
        map.setDownloaded("uri", true);
        File old = new File(map.getPath("uri"));
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());

        // The same name again must leave the file in place.
        map.setFileName("uri", "a1.mp3");
        assertTrue(old.exists());
        map.setFileName("uri", "a2.mp3");

        assertFalse(old.exists());
        // One report, with the full old path and true.
        assertEquals(List.of("uri " + old.getPath() + " true"), deletes);
        assertEquals(map.getDirectory() + "a2.mp3", map.getPath("uri"));
        assertFalse(map.isCached("uri"));
    }
}
