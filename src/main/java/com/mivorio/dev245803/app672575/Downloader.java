/*
 * Runs in the background and reads the SHOUTcast status page of a live stream, then splits its
 * seven comma-separated fields into a StreamInfo. Each failure goes through fail(), which stores a
 * code and the page text in fields and returns an empty StreamInfo. onPostExecute later runs on
 * the main thread and reads those fields. It reports the error first, if there was one, and then
 * always reports the result. The pair errorHtml and errorCode is the only state that passes from
 * the worker thread to the main thread.
 */
package com.mivorio.dev245803.app672575;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page ({@code /7.html} on the stream's host and port:
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}).
 * The listener always gets {@link DownloadListener#onResult}, with {@link StreamInfo#empty()} when the page
 * could not be read; before it, {@link DownloadListener#onError} tells why. Nothing is told once cancelled.
 */
public class Downloader extends AsyncTask<String, Void, StreamInfo> implements TrackInfoTask {

    public interface DownloadListener {
        void onResult(StreamInfo info);

        /** {@code code}: {@link #ERROR_NOT_STATUS_PAGE} or {@link #ERROR_BAD_NUMBER} with the page, -2 when it
         * could not be read, else the HTTP status. */
        void onError(String html, int code);
    }

    static final int ERROR_NOT_STATUS_PAGE = -1;
    static final int ERROR_UNREADABLE = -2;
    static final int ERROR_BAD_NUMBER = -3;

    private final DownloadListener listener;
    /**
     * The page text, kept only when the page arrived but could not be parsed; null otherwise.
     */
    private String errorHtml;
    /**
     * Zero means success. HTTP failures store their status code, and parse or read failures store
     * one of the negative constants.
     */
    private int errorCode;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        String html;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return fail(null, responseCode);
                }
                html = read(connection.getInputStream());
            } finally {
                // Runs on every path out of the inner try, including an early return for a non-200
                // status, so the connection is always released.
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(null, ERROR_UNREADABLE);
        }
        String body = html;
        // Looks for the tags in lower case to match them ignoring case. If either tag is missing,
        // the whole response is parsed as it stands.
        int start = body.toLowerCase().indexOf("<body>");
        int end = body.toLowerCase().indexOf("</body>");
        if (start >= 0 && end > start) {
            body = body.substring(start + "<body>".length(), end);
        }
        // The limit of 7 keeps any commas in the song title inside the last field. For example,
        // "3,1,10,100,3,128,Band - Song, Live" gives a seventh field of "Band - Song, Live".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return fail(html, ERROR_NOT_STATUS_PAGE);
        }
        try {
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            // Any of the six numeric fields may fail to parse; the page is kept so the listener
            // can show it.
            return fail(html, ERROR_BAD_NUMBER);
        }
    }

    private StreamInfo fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return StreamInfo.empty();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Closes the stream even when a read fails; the caller then disconnects.
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Checks the code rather than the html, because HTTP and read failures carry no page.
        if (errorCode != 0) {
            listener.onError(errorHtml, errorCode);
        }
        listener.onResult(info);
    }
}
