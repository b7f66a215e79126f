/*
 * Fetches a SHOUTcast status page off the main thread and turns it into a TrackMetadata.
 * doInBackground builds the page's URL from the stream's URL, requests it with connect and read
 * timeouts and a browser User-Agent, joins the body's lines, and hands the text to parse. parse
 * strips the markup, splits the text into seven fields and parses the six numbers. Every failure
 * (a non-200 answer, an IOException, too few fields, a field that isn't a number) ends in
 * TrackMetadata.empty(), and the connection is always disconnected in finally.
 */
package com.fenmevia.quranmajeed.ameershamim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its SHOUTcast server's status page, scheme://host:port/7.html.
 * The page's body is one comma-separated line: current listeners, stream status (1 online), peak
 * listeners, max listeners, unique listeners, bitrate, song title. Answers those figures, or
 * TrackMetadata.empty() when the server gives none.
 */
public class UrlMetadataTask extends LoadTask<String> {

    /**
     * Names the callback type for this task and adds no members of its own.
     */
    public interface Callback extends AudioItem.Callback {
    }

    /**
     * Applies to the connect and the read separately, so a request can take up to 10 s for each.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public UrlMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;

        try {
            // A malformed stream URL throws MalformedURLException, which is an IOException, so it
            // also leads to the empty result below.
            URL stream = new URL(params[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast server sends the audio stream itself, not the page, to a client that
            // isn't a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // getResponseCode is what sends the request. A redirect or error status gives no
            // figures.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return TrackMetadata.empty();

            StringBuilder page = new StringBuilder();
            // The body is decoded as UTF-8 whatever charset the server declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

            try {
                String line;

                while ((line = reader.readLine()) != null) page.append(line);
            } finally {
                // The inner finally closes the reader even when a read fails. The IOException
                // still reaches the outer catch.
                reader.close();
            }

            return parse(page.toString());
        } catch (IOException e) {
            return TrackMetadata.empty();
        } finally {
            // connection stays null only when building the URL or opening the connection threw.
            if (connection != null) connection.disconnect();
        }
    }

    /** The figures of a 7.html page, its markup dropped; empty() for anything else. */
    private static TrackMetadata parse(String page) {
        // Example: "<html><body>5,1,10,100,7,128,Song, Title</body></html>" loses its tags, and
        // the limit of 7 keeps the song's own commas, so fields[6] is "Song, Title".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        // Fewer than six commas means this isn't a status line, such as an HTML error page.
        if (fields.length < 7) return TrackMetadata.empty();

        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int online = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());

            // The page's second field is the status and its fifth the unique listeners, hence the
            // reordering.
            return new TrackMetadata(online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate, fields[6].trim());
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
