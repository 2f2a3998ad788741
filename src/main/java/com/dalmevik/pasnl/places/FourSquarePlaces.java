/*
 * Looks up venues near the inherited lat/lon through the Foursquare venue search API and returns
 * their names, lower-cased, as an array. Both fetch overloads build a request URL from the client
 * id and secret given to setClientId; the second also adds a URL-encoded query term. Each hands
 * the URL to doRequest, which passes it through Config.localUrl, reads the JSON with Jackson and
 * collects response.venues[].name. Any failure yields null instead of an exception.
 */
package com.dalmevik.pasnl.places;

import android.net.Uri;
import android.util.Log;

import com.dalmevik.pasnl.Config;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class FourSquarePlaces extends NearbyPlaces{

    /**
     * limit=15 caps a lookup at fifteen names.
     */
    private static final String URI = "https://api.foursquare.com/v2/venues/search?ll=%s,%s&limit=15&intent=checkin&client_id=%s&client_secret=%s&v=%s";
    private static final String URI_QUERY = "https://api.foursquare.com/v2/venues/search?ll=%s,%s&limit=15&intent=checkin&client_id=%s&client_secret=%s&v=%s&query=%s";

    private static final String API_DATE = "20131118";

    private String id;
    private String sec;

    public FourSquarePlaces setClientId(String id, String sec) {
        this.id = id;
        this.sec = sec;
        return this;
    }

    @Override
    public String[] fetch() {
        return doRequest(String.format(URI, lat, lon, id, sec, API_DATE));
    }

    @Override
    public String[] fetch(String q) {
        return doRequest(String.format(URI_QUERY, lat, lon, id, sec, API_DATE, Uri.encode(q)));
    }

    private String[] doRequest(String uri) {
        try {
            JsonNode response = new ObjectMapper().readTree(new URL(Config.localUrl(uri))).get("response");
            if (response != null) {
                // Names are lower-cased, as Card.nameMatchesAny and the venue mapping expect.
                List<String> names = new ArrayList<>();
                // path returns a missing node rather than null, so a response without venues gives
                // an empty array, not null.
                for (JsonNode venue : response.path("venues")) {
                    names.add(venue.path("name").asText().toLowerCase(Locale.US));
                }
                return names.toArray(new String[0]);
            }
            Log.w("places", "No 'response'");
        } catch (Exception e) {
            Log.e("places", Log.getStackTraceString(e));
        }
        return null;
    }
}
