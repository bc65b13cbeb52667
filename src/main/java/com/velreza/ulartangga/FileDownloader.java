/*
 * Each request broadcasts DOWNLOADING, then one PROGRESS per buffer read, then DOWNLOADED or
 * ERROR. Error codes of 400 and up, a content type on the request's unacceptable list, and any I/O
 * or runtime failure all end in ERROR. On any such failure the partly written target is deleted.
 * The connection is disconnected in every case.
 */
package com.velreza.ulartangga;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI into TO_PATH on its worker thread, one request after another, and stops
 * itself when none is left. Each broadcast carries the request's extras.
 */
public class FileDownloader
        extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    private void broadcast(Intent request, Intent result)
    {
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // This is outside the try. A missing TO_PATH makes new File throw NullPointerException
        // here, and no broadcast is sent.
        File file = new File(intent.getStringExtra("com.velreza.ulartangga.extra.TO_PATH"));
        broadcast(intent, new Intent("com.velreza.ulartangga.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.velreza.ulartangga.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.velreza.ulartangga.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request. A code of 400 or more becomes an IOException,
            // which ends as ERROR carrying the code and message.
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            // String.valueOf turns a missing content type into "null". Parameters after ";" are
            // dropped, so "audio/mpeg; charset=x" is compared as "audio/mpeg".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            List<String> unacceptable = intent.getStringArrayListExtra("com.velreza.ulartangga.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException("Unacceptable content type " + type);

            // getContentLength gives -1 when no length is known, and receivers then get
            // TOTAL_BYTES -1.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[65536];
                // For example, a 150000-byte body read in full buffers gives PROGRESS at 65536,
                // 131072 and 150000. Shorter reads send more broadcasts.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                {
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent("com.velreza.ulartangga.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.velreza.ulartangga.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.velreza.ulartangga.extra.TOTAL_BYTES", total);
                    broadcast(intent, progress);
                }
            }
            // Sent only after both streams are closed, so the file is complete on disk when
            // receivers see it.
            broadcast(intent, new Intent("com.velreza.ulartangga.FileDownloader.broadcast.DOWNLOADED"));
        }
        catch (IOException | RuntimeException e)
        {
            // The file may not exist yet, and the result of delete is not checked.
            file.delete();
            Intent error = new Intent("com.velreza.ulartangga.FileDownloader.broadcast.ERROR");
            // toString gives the class and message, e.g. "java.io.IOException: HTTP 404 Not
            // Found".
            error.putExtra("com.velreza.ulartangga.extra.ERROR_MESSAGE", e.toString());
            broadcast(intent, error);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
