/*
 * Runs download requests one at a time on IntentService's worker thread. onStartCommand records a
 * cancel in a shared set at once, and the worker checks that set before connecting and after every
 * read, so a cancel reaches both queued and running downloads. Each outcome goes out as a local
 * broadcast that copies all of the request's extras, so a receiver can match it by FROM_URI.
 */
package com.mivorio.dev278432.app416902;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH one request at a time and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR through local broadcasts that carry the request's extras. The
 * CANCEL action stops the download of its FROM_URI, queued or running.
 */
public class FileDownloader extends IntentService
{
    /**
     * A prefix shared by the action, broadcast and extra names; senders and receivers must build
     * the same full strings.
     */
    private static final String P = "com.mivorio.dev278432.app416902.";

    /**
     * Synchronized because onStartCommand adds to it on the main thread while onHandleIntent
     * removes from it on the worker thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel has to reach the download that is running, so it is noted before the queue.
        if (intent != null && (P + "FileDownloader.action.CANCEL").equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(P + "extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String uri = intent.getStringExtra(P + "extra.FROM_URI");
        // A CANCEL reaches the queue only after every request queued before it, so its uri is
        // removed here to keep the mark from cancelling a later download of the same uri.
        if ((P + "FileDownloader.action.CANCEL").equals(intent.getAction()))
        {
            // The download it cancelled has ended by now.
            cancelled.remove(uri);
            return;
        }

        final File file = new File(intent.getStringExtra(P + "extra.TO_PATH"));
        HttpURLConnection connection = null;
        try
        {
            // A request cancelled while still queued ends before any connection is made; remove()
            // both tests the mark and clears it.
            if (cancelled.remove(uri))
            {
                send("CANCELLED", intent, null);
                return;
            }
            send("DOWNLOADING", intent, null);

            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(P + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status other than 200 turns into an ERROR broadcast through the IOException
            // below.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + uri);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the part before ";" is compared, so "text/html; charset=utf-8" matches an entry
            // "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException(type + " " + uri);

            // This is -1 when the server sends no length; the value is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) >= 0)
                {
                    // Checked after each read, so a cancel takes effect within one 16 KB buffer,
                    // and the partial file is deleted.
                    if (cancelled.remove(uri))
                    {
                        out.close();
                        file.delete();
                        send("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is reported every 64 KB.
                    if (done - lastReport >= 65536)
                    {
                        // With full 16 KB reads, the first report comes after four reads at 65536
                        // bytes and the next at 131072; shorter reads move each report to the
                        // first total at least 64 KB past the last one.
                        lastReport = done;
                        Intent progress = broadcast("PROGRESS", intent);
                        progress.putExtra(P + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(P + "extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            finally
            {
                in.close();
                out.close();
            }
            send("DOWNLOADED", intent, null);
        }
        catch (IOException | RuntimeException e)
        {
            // A failed download leaves no partial file at TO_PATH.
            file.delete();
            // ERROR_MESSAGE holds the exception's class and message, as given by toString().
            send("ERROR", intent, e.toString());
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent broadcast(String name, Intent request)
    {
        Intent intent = new Intent(P + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so each broadcast carries FROM_URI, TO_PATH and
        // any extras the caller added.
        intent.putExtras(request);
        return intent;
    }

    private void send(String name, Intent request, String errorMessage)
    {
        Intent intent = broadcast(name, request);
        if (errorMessage != null)
            intent.putExtra(P + "extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
