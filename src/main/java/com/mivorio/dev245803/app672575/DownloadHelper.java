/*
 * Handles HTTP downloads into files for FileDownloader in three steps: openConnection only
 * configures a request, hasContentTypeIn sends it and checks the response type, and downloadToFile
 * streams the body into a file while reporting progress. A caller that wants the type check calls
 * hasContentTypeIn before downloadToFile on the same connection. downloadToFile takes ownership of
 * the connection: it always closes the streams and disconnects, and it deletes the file unless the
 * whole body was written.
 */
package com.mivorio.dev245803.app672575;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** HTTP downloads into files, for {@link FileDownloader}. */
public final class DownloadHelper {

    /** Told of the size to expect and of each chunk; {@link #onProgress} returns true to cancel. */
    public interface ProgressCallback {
        /**
         * Gets the running total of bytes written so far, not the size of the latest chunk.
         */
        boolean onProgress(long currentBytes);

        /**
         * Called once, before any chunk, with the body length, and only when the server states
         * one.
         */
        void addBytes(long bytes);
    }

    private DownloadHelper() {
    }

    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        // Opening the connection does not send the request yet; the first call that needs the
        // response does, such as getContentType or getInputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /** The response's content type (without parameters) is one of the given types. */
    public static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> contentTypes) throws IOException {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Drops parameters, so "audio/mpeg; charset=UTF-8" becomes "audio/mpeg" and then matches
        // the list ignoring case.
        String type = contentType.split(";")[0].trim();
        for (String t : contentTypes)
            if (t.equalsIgnoreCase(type))
                return true;
        return false;
    }

    /** Writes the response body to the file; a cancelled or failed download leaves no file. */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        boolean done = false;
        // If the request fails here, nothing has been created yet, so there is no file to delete.
        InputStream in = connection.getInputStream();
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            // The main try block has not been entered yet, so the stream and connection are
            // released here before rethrowing.
            in.close();
            connection.disconnect();
            throw e;
        }
        try {
            long length = connection.getContentLength();
            // getContentLength returns -1 when the length is unknown, and then the callback hears
            // nothing.
            if (length > 0)
                callback.addBytes(length);
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                // Returning here skips the line that sets done, so the finally block deletes the
                // partial file.
                if (callback.onProgress(total))
                    return;
            }
            done = true;
        } finally {
            // Closes the file before any delete, and tidies up after success, cancellation and
            // read or write errors alike.
            out.close();
            in.close();
            connection.disconnect();
            if (!done)
                file.delete();
        }
    }
}
