/*
 * Builds the server root from a stream URL and fetches its /7.html status page over HTTP. Tags are
 * stripped from the page and the line goes to StreamMetadata.parse. The result reaches the
 * listener through TrackInfoTask. readPage stops after about MAX_PAGE_CHARS, so a server that
 * answers with audio can't make it read forever.
 */
package net.talnevik.soundtrackofpes2015;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the Shoutcast server behind a stream URI. Any failure gives
 * StreamMetadata.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    // The page holds one short line; a server that streams audio here instead is cut off.
    private static final int MAX_PAGE_CHARS = 8192;

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        if (params.length == 0 || params[0] == null) {
            return StreamMetadata.empty();
        }
        HttpURLConnection conn = null;
        try {
            // Example: "http://host:8000/;stream.mp3" asks "http://host:8000/7.html".
            URL streamUrl = new URL(params[0]);
            // Keeps protocol, host and port and drops the path and query; a URL with no port gives
            // -1, which leaves the port out of the new URL.
            String statusUri = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html").toString();
            conn = HttpUtils.openConnection(statusUri, null, "Mozilla/5.0", 10000, 10000);
            // Any status other than 200 counts as no metadata.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            String page = readPage(conn);
            // Stripping tags turns "<html><body>3,1,5,100,4,128,Song</body></html>" into
            // "3,1,5,100,4,128,Song".
            return StreamMetadata.parse(page.replaceAll("<[^>]*>", ""));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readPage(HttpURLConnection conn) throws IOException {
        Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            // The length is checked before each read, so the page can pass the limit by up to one
            // buffer: 8000 characters plus a full 1024-character read gives 9024.
            while (page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }
}
