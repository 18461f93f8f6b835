/*
 * Downloads the watch page at the given address into memory and finds the text that follows the
 * ytInitialPlayerResponse marker. It parses that text as a JSON object and reads the url of each
 * entry in its streamingData formats array. The urls are wrapped, in page order, into
 * YtVideoFormat objects inside one YtVideo.
 */
package com.seltavel.youtube;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class YtParser {
    private static final String PLAYER_RESPONSE = "ytInitialPlayerResponse = ";

    private final String link;

    public YtParser(String link) {
        this.link = link;
    }

    public YtVideo fetch() throws IOException {
        String page;
        try (InputStream in = new URL(link).openStream()) {
            // The whole page is held in one string and decoded as UTF-8, so the marker search
            // below sees all of it.
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int start = page.indexOf(PLAYER_RESPONSE);
        if (start < 0) {
            throw new IOException("no player response in " + link);
        }
        // The tokener reads a single JSON object starting right after the marker and stops at its
        // closing brace, so script text after it, such as the trailing semicolon, is never parsed.
        JSONObject response = new JSONObject(new JSONTokener(page.substring(start + PLAYER_RESPONSE.length())));
        JSONObject streamingData = response.optJSONObject("streamingData");
        if (streamingData == null) {
            // optQuery gives null when the pointer path is absent, so the message then ends after
            // the link.
            Object reason = response.optQuery("/playabilityStatus/reason");
            throw new IOException("no playable video at " + link + (reason != null ? ": " + reason : ""));
        }
        // A missing formats array throws org.json's unchecked JSONException here, not an
        // IOException.
        JSONArray entries = streamingData.getJSONArray("formats");
        List<YtVideoFormat> formats = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            // Entries without a plain url, such as one carrying only signatureCipher, are skipped,
            // so indexes shift and the result can be empty.
            String url = entries.getJSONObject(i).optString("url", null);
            if (url != null) formats.add(new YtVideoFormat(url));
        }
        return new YtVideo(formats.toArray(new YtVideoFormat[0]));
    }
}
