/*
 * Builds request data from a parameter map: for get it appends a query string to the url, and for
 * any other type it returns a flat JSON object whose values are all strings.
 */
package com.evtedor.arosiring.WebManager;

import java.util.HashMap;

public class WebUtils {
    private static final String TAG = "WebUtils";

    public static String makeBody(HashMap<String, String> params, String url, String type){
        if(type.equals("get")) {
            StringBuilder result = new StringBuilder();
            result.append(url + "?");
            for (String key : params.keySet()) {
                result.append(key);
                result.append("=");
                result.append(params.get(key));
                result.append("&");
            }
            // For url list and params {a=1, b=2} this gives list?a=1&b=2, with pairs in HashMap
            // order; an empty map leaves a trailing question mark.
            if (!params.isEmpty())
                result.deleteCharAt(result.lastIndexOf("&"));
            return result.toString();
        }else {
            StringBuilder json = new StringBuilder();
            json.append("{");
            for (String key : params.keySet()) {
                json.append("\"");
                json.append(key);
                json.append("\":\"");
                json.append(params.get(key));
                json.append("\",");
            }
            // An empty map has no comma, so the result is just {}.
            if (json.toString().contains(","))
                json.deleteCharAt(json.lastIndexOf(","));
            json.append("}");
            return json.toString();
        }
    }
}
