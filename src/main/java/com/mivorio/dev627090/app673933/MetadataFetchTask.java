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
 * Fetches the status page (7.html) of a SHOUTcast stream's server. The listener gets the page's
 * comma separated fields, the status parsed from them and the whole page; all are null when the
 * page can't be had or read.
 */
class MetadataFetchTask extends TrackInfoTask<String> {

    interface OnFetchComplete {
        void onFetchComplete(String metadata, ShoutcastInfo info, String html);
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final OnFetchComplete listener;
    private String metadata;
    private String html;

    MetadataFetchTask(OnFetchComplete listener) {
        this.listener = listener;
    }

    /**
     * @return the address of the status page of the server of a stream.
     */
    static String statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(urls[0])).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast servers answer the status page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                        page.write(buffer, 0, n);
                    }
                }
                html = new String(page.toByteArray(), StandardCharsets.UTF_8);
                Matcher body = BODY.matcher(html);
                metadata = body.find() ? body.group(1) : html;
                return ShoutcastInfo.parse(metadata);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        listener.onFetchComplete(metadata, (ShoutcastInfo) info, html);
    }
}
