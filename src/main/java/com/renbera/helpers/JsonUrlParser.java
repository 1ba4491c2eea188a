/*
 * Extracts a URL from a string that is either a plain URL or a JSON object, preferring the
 * "android" key over "url".
 */
package com.renbera.helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUrlParser {

    public static String uriFromJsonString(String contentUrl)
    {
        // An empty string gives null; a null argument throws on isEmpty.
        if (contentUrl.isEmpty()) {
            return null;
        }
        try {
            JSONObject content_url_obj = new JSONObject(contentUrl);
            if (content_url_obj.has("android")) {
                contentUrl = content_url_obj.getString("android");
            } else if (content_url_obj.has("url")) {
                contentUrl = content_url_obj.getString("url");
            } else {
                contentUrl = null;
            }
        } catch (JSONException e) {
            // Casual JSONException: url string wasn't a json string, no reason to break here.
        }
        return contentUrl;
    }

}
