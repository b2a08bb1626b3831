/*
 * Fetches the /7.html status page of a stream's host in the background and hands the parsed
 * StreamMetadata to a DownloadListener2 on the UI thread. doInBackground builds the page URL from
 * the stream URL, sends a browser User-Agent, and returns either the metadata or an Integer code.
 * onPostExecute sorts the two by type. The stream URL is kept in a field so the failure callback
 * can report it.
 */
package com.mivorio.dev278432.app416902;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status line from /7.html on the stream's own host and port into a
 * StreamMetadata. Executed with the stream URL.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /** The status page answered with something that is not a status line. */
    public static final int BAD_HTML = -1;
    /** The status page could not be read: no answer, or an HTTP error. */
    public static final int NO_HTML = -3;

    // A stuck request would hold up every later AsyncTask of the app.
    private static final int TIMEOUT_MS = 15000;

    /**
     * Receives a stream's status. On success onMetadata(m); on failure onFailure(url, code) with the
     * requested stream URL, which is onError(url, code) and then onMetadata(null) unless the listener
     * has a failure path of its own.
     */
    public interface DownloadListener2 {
        void onMetadata(StreamMetadata metadata);

        default void onError(String url, int code) {
        }

        /**
         * A listener that doesn't override this gets two calls on failure, so its onMetadata must
         * accept null.
         */
        default void onFailure(String url, int code) {
            onError(url, code);
            onMetadata(null);
        }

        /** The task was cancelled; no result follows. */
        default void onCancelled() {
        }
    }

    private final DownloadListener2 listener;
    private String url;

    public StreamInfoTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        // Kept for onPostExecute, which reports it on failure; only the first argument is read.
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // v1 servers send the audio itself, not the page, to anything but a browser
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Any status but 200 counts as no page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return NO_HTML;
                }
                StreamMetadata metadata = StreamMetadata.parse(read(connection.getInputStream()));
                return metadata != null ? metadata : BAD_HTML;
            } finally {
                // Runs after either return, so the connection is released on every path.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also catches a malformed stream URL (MalformedURLException is an IOException) and
            // the timeouts.
            return NO_HTML;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded only after the whole body is read, so a multi-byte UTF-8 character split
            // across two reads stays intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof StreamMetadata) {
            listener.onMetadata((StreamMetadata) result);
        } else {
            // Anything that isn't metadata is one of the two Integer codes doInBackground returns.
            listener.onFailure(url, (Integer) result);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
