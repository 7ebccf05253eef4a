/*
 * Replaces MetadataTask's retriever path entirely: it fetches and parses the status page itself
 * and never returns null.
 */
package com.solrelia.anachid.al3afasi;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from its server's /7.html, whose body is
 * "current,status,peak,max,unique,bitrate,song title" (the song title may hold commas);
 * StreamMetadata.empty() when the server does not answer or the body is malformed.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        try {
            // The absolute path replaces the stream URL's path, keeping its scheme, host and port.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // The \A delimiter makes the whole body one token; an empty body throws
                // NoSuchElementException, caught below.
                String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                // Tags are stripped first; the limit of 7 keeps commas in the last field, so
                // "3,1,9,50,7,128,A, B" gives the title "A, B".
                String[] f = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
                StreamMetadata m = new StreamMetadata();
                m.currentListeners = Integer.parseInt(f[0]);
                m.serverStatus = Integer.parseInt(f[1]);
                m.peakListeners = Integer.parseInt(f[2]);
                m.maxListeners = Integer.parseInt(f[3]);
                m.uniqueListeners = Integer.parseInt(f[4]);
                m.bitrate = Integer.parseInt(f[5]);
                m.songTitle = f[6];
                return m;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return StreamMetadata.empty();
        }
    }
}
