/*
 * Downloads a stream server's status page in a background task and hands the parsed result to a
 * listener. doInBackground turns the stream address into the server's /7.html address, reads the
 * reply, cuts out the body and passes it to ShoutcastInfo.parse. Along the way the error field
 * records which step failed, so that onPostExecute can report it. On failure the listener gets
 * onError with the stream address and code, then onLoaded with null, so onLoaded is always called.
 */
package com.mivorio.dev627090.app673933;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (7.html) of a SHOUTcast stream's server. The listener gets the status;
 * when the page can't be had or read it gets an error with the stream's address first, then null.
 */
class MetadataFetchTask extends TrackInfoTask<String> {

    /** the server could not be reached */
    static final int ERROR_CONNECTION = -1;
    /** the server answered with something that is not a status page */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    interface LoadListener {
        void onLoaded(ShoutcastInfo info);

        default void onError(String url, int code) {
        }
    }

    /**
     * Captures the inner HTML of the body lazily, across line breaks and in any tag case; a page
     * without a body tag is parsed whole.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadListener listener;
    private String url;
    private int error;

    MetadataFetchTask(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * @return the address of the status page of the server of a stream.
     */
    static String statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        // Keeps the protocol, host and port and replaces the path and query with /7.html. For
        // example, a stream on port 8000 at /stream gives the same host, port 8000 and path
        // /7.html. A missing port stays -1 and is left out of the result.
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        // Set before each risky step so that the failing step is the one reported. A connection,
        // address or read error keeps ERROR_CONNECTION. A non-200 reply, or a parse that yields
        // null, gives ERROR_NOT_STATUS_PAGE.
        error = ERROR_CONNECTION;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast servers answer the status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NOT_STATUS_PAGE;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Stops reading once the task is cancelled; whatever was read so far is still
                    // decoded and parsed.
                    for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                        page.write(buffer, 0, n);
                    }
                }
                // Decoded as UTF-8 whatever charset the server declares.
                String html = new String(page.toByteArray(), StandardCharsets.UTF_8);
                Matcher body = BODY.matcher(html);
                error = ERROR_NOT_STATUS_PAGE;
                return ShoutcastInfo.parse(body.find() ? body.group(1) : html);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        if (info == null) {
            // onError comes first and onLoaded follows in every case, receiving null after an
            // error.
            listener.onError(url, error);
        }
        listener.onLoaded((ShoutcastInfo) info);
    }
}
