/*
 * Static helpers for HTTP downloads. openConnection sends a GET with timeouts and optional
 * headers, hasContentType checks the reply's media type, and downloadToFile streams the body into
 * a file while reporting progress to a listener that may stop it. The usual order is
 * openConnection, then an optional hasContentType check, then downloadToFile, which takes over the
 * connection and always disconnects it.
 */
package net.talnevik.soundtrackofpes2015;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

public final class HttpUtils {
    public interface DownloadListener {
        /** Returns true to stop the transfer. */
        boolean onProgress(long transferredBytes);

        void onTotalBytes(long totalBytes);
    }

    private static final int BUFFER_SIZE = 8 * 1024;

    private HttpUtils() {
    }

    /**
     * Opens and connects a GET request with the given timeouts and, when not null, Accept and
     * User-Agent headers.
     */
    public static HttpURLConnection openConnection(String uri, String accept, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection c = new URL(uri).openConnection();
        // URL.openConnection returns other URLConnection types for schemes such as file or jar;
        // only HTTP and HTTPS connections get past this check.
        if (!(c instanceof HttpURLConnection)) throw new IOException("Not an HTTP URL: " + uri);
        HttpURLConnection conn = (HttpURLConnection) c;
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (accept != null) conn.setRequestProperty("Accept", accept);
        if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
        // Connecting here makes a connect timeout or an unreachable host throw from this method
        // rather than from a later call.
        conn.connect();
        return conn;
    }

    /** True when the reply's Content-Type, without parameters and ignoring case, is one of types. */
    public static boolean hasContentType(HttpURLConnection conn, Collection<String> types) {
        String contentType = conn != null ? conn.getContentType() : null;
        if (contentType == null || types == null) return false;
        // Parameters are dropped, so "audio/mpeg; charset=x" compares as "audio/mpeg"; both sides
        // are trimmed and lower-cased in Locale.US, so the match ignores case in every locale.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type != null && type.trim().toLowerCase(Locale.US).equals(contentType)) return true;
        }
        return false;
    }

    /**
     * Copies the reply body into file. A status other than 2xx is an IOException. When the listener
     * stops the transfer, or anything fails, the partial file is deleted. Always disconnects.
     */
    public static void downloadToFile(HttpURLConnection conn, File file, DownloadListener listener) throws IOException {
        try {
            int code = conn.getResponseCode();
            // For example, a 404 reply with the message "Not Found" becomes IOException "HTTP 404
            // Not Found", and the outer finally still disconnects.
            if (code < 200 || code > 299) {
                String message = conn.getResponseMessage();
                throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
            }
            // getContentLength returns -1 when the length is unknown, so onTotalBytes only ever
            // receives a real size.
            long total = conn.getContentLength();
            if (total >= 0 && listener != null) listener.onTotalBytes(total);

            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            InputStream in = null;
            OutputStream out = null;
            // complete becomes true only after the whole body is written and the file is closed
            // without error, so an exception or a listener stop leaves it false and the finally
            // deletes the partial file.
            boolean complete = false;
            try {
                in = conn.getInputStream();
                out = new FileOutputStream(file);
                byte[] buffer = new byte[BUFFER_SIZE];
                long transferred = 0;
                boolean stopped = false;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    transferred += n;
                    if (listener != null && listener.onProgress(transferred)) {
                        stopped = true;
                        break;
                    }
                }
                // Closing here lets a failing flush throw; out is then set to null so the finally
                // does not close it a second time.
                out.close();
                out = null;
                complete = !stopped;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                if (!complete) file.delete();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // A close failure is printed and swallowed so it cannot replace an exception that is
            // already propagating.
            e.printStackTrace();
        }
    }
}
