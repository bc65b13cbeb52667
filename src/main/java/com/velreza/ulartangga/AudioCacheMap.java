/*
 * Entries live in a ConcurrentHashMap, and only each entry's file name and downloaded flag reach
 * disk. Status and progress stay in memory, so after read every entry is READY with progress 0.
 * The setters go through entry, which creates missing entries, while getItem returns a fresh empty
 * item for an unknown uri, so plain lookups never add one. setStatus is the only setter that
 * notifies anyone, and setFileName is the only one that touches files.
 */
package com.velreza.ulartangga;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache map: uri -> CacheItem. Its files in the cache folder are named by createFileName. A
 * cache file holds each uri with its file name and downloaded flag, as JSON; read and write are the
 * only places that know that format.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String file, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Assigned from outside after construction. A map built by read has none, so it reports no
     * status changes until one is set.
     */
    AudioCache.StatusListener statusListener;
    /**
     * May be null, as in read and EMPTY; setFileName checks for it before reporting.
     */
    DeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys, so a null uri throws NullPointerException in any setter
     * or lookup.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    static AudioCacheMap read(File file) throws IOException, JSONException
    {
        // The length is cast to int, and readFully throws EOFException if the file turns out
        // shorter than that.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            in.readFully(data);
        }
        // The file must hold one JSON object. Each value needs both "file" and "downloaded", or
        // getString or getBoolean throws JSONException and no map is returned.
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            item.fileName = entry.getString("file");
            item.downloaded = entry.getBoolean("downloaded");
        }
        return map;
    }

    /**
     * The JSON is fully built before the file is opened. A JSONException from put is rethrown as
     * IOException and leaves the old file untouched, because FileOutputStream truncates only when
     * it opens.
     */
    void write(File file) throws IOException
    {
        JSONObject json = new JSONObject();
        try
        {
            // Iterating a ConcurrentHashMap does not throw while other threads change it, so an
            // entry changed during the write may be saved in either state.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                json.put(entry.getKey(), new JSONObject()
                        .put("file", entry.getValue().fileName)
                        .put("downloaded", entry.getValue().downloaded));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Every setter uses this. Setting anything on an unknown uri adds it with an empty file name,
     * not downloaded, READY and progress 0.
     */
    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean contains(String key)
    {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key)
    {
        // Unknown uris get a new item on each call, so changing its fields leaves the map
        // unchanged.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key)
    {
        // The flag is stored state; whether the file still exists on disk is not checked here.
        return getItem(key).downloaded;
    }

    public String getPath(String key)
    {
        String fileName = getItem(key).fileName;
        // An entry without a file name, including an unknown uri, gives an empty path rather than
        // the bare folder.
        return fileName.length() > 0 ? getDirectory() + fileName : "";
    }

    public String getDirectory()
    {
        return Environment.getExternalStorageDirectory().getPath() + "/AudioCache/";
    }

    /**
     * Numbers names from "a1" on and keeps the uri's extension: "http://host/song.mp3?x=1" first
     * gives "a1.mp3". A name that an entry or a file in the cache folder has is skipped.
     */
    public String createFileName(String uri)
    {
        // The query and fragment are cut first, so "one.mp3?x=1.2#t" becomes "one.mp3" and the
        // extension is ".mp3", not ".2#t".
        String last = uri.split("[?#]")[0];
        last = last.substring(last.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        // With no dot, as in ".../stream", the extension is empty and the first try is "a1".
        String extension = dot >= 0 ? last.substring(dot) : "";
        // Each try checks the folder and scans every entry. For example, with a1.mp3 held by an
        // entry and a2.mp3 by a file, the result is a3.mp3.
        for (int n = 1; ; n++)
        {
            String name = "a" + n + extension;
            boolean taken = new File(getDirectory() + name).exists();
            for (CacheItem item : items.values())
                taken |= name.equals(item.fileName);
            if (!taken)
                return name;
        }
    }

    /**
     * A new name replaces the entry's earlier file: that file is deleted, the delete is reported to
     * deleteListener, and the entry counts as not downloaded until its new file is.
     */
    public void setFileName(String key, String name)
    {
        CacheItem item = entry(key);
        // The old path is taken before the name changes, because getPath reads the current file
        // name.
        String oldPath = getPath(key);
        // Setting the same name does nothing, so its file and downloaded flag are kept.
        if (!name.equals(item.fileName))
        {
            File oldFile = new File(oldPath);
            // An entry with no earlier name has an empty path, so nothing is deleted or reported.
            if (oldPath.length() > 0 && oldFile.exists())
            {
                boolean success = oldFile.delete();
                // Failed deletes are reported too, with success false; the name changes either
                // way.
                if (deleteListener != null)
                    deleteListener.onDeleted(key, oldPath, success);
            }
            item.fileName = name;
            item.downloaded = false;
        }
    }

    public void setStatus(String key, CacheItem.Status newStatus)
    {
        CacheItem item = entry(key);
        // An equal status is a no-op and sends nothing.
        if (item.status != newStatus)
        {
            item.status = newStatus;
            if (statusListener != null)
                statusListener.onStatusChanged(key, newStatus);
        }
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        // Creates the entry if needed and notifies no one.
        entry(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress)
    {
        // Creates the entry if needed and notifies no one; the value is stored as given, with no
        // range check.
        entry(key).progress = progress;
    }

    /**
     * Takes a copy of each entry of other that this map lacks, or has not downloaded while other
     * has.
     */
    public void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            CacheItem theirs = entry.getValue();
            // For example, with "kept" downloaded here, "pending" not downloaded here but
            // downloaded there, and "new" absent here, only "pending" and "new" are taken.
            if (!contains(entry.getKey()) || (!isCached(entry.getKey()) && theirs.downloaded))
            {
                // A fresh item, so later changes to other do not show here.
                CacheItem item = new CacheItem();
                item.fileName = theirs.fileName;
                item.downloaded = theirs.downloaded;
                item.status = theirs.status;
                item.progress = theirs.progress;
                // The copy replaces this map's item without deleting its file, unlike setFileName.
                items.put(entry.getKey(), item);
            }
        }
    }
}
