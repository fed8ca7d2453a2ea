/*
 * Requests calibration data as raw JSON text, optionally limited by from and to query values and
 * always carrying a hopping flag. The body comes back unparsed as a String, so the callback does
 * the interpretation.
 */
package com.norlavik.service.rest;

import android.net.Uri;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalibrationRequest extends RestClient.RestRequest<String> {

    private static final Logger LOG = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private final String from;
    private final String to;
    /**
     * Sent as the text "true" or "false".
     */
    private boolean hopping;

    public CalibrationRequest(String from, String to,
                              boolean hopping,
                              ResultCallback<String> callback) {
        super(callback);
        this.from = from;
        this.to = to;
        this.hopping = hopping;
    }

    @Override
    String parseResponse(HttpResponse response) {
        return handleResponse(response);
    }

    /**
     * Reads the whole entity as UTF-8. Read errors are rethrown unchanged through sneakyThrow
     * instead of being wrapped.
     */
    String handleResponse(HttpResponse response) {
        String jsonStr;
        try {
            jsonStr = EntityUtils.toString(response.getEntity(), "utf-8");
            return jsonStr;
        } catch (Exception e) {
            throw RestClient.sneakyThrow(e);
        }
    }

    @Override
    HttpRequestBase createRequest() {
        // buildUri gives a Uri with the base host and the full path. buildUpon turns it into a
        // builder so that query parameters can be appended.
        Uri.Builder builder = RestClient.buildUri("calibration/").buildUpon();
        // A null from or to leaves out the parameter entirely instead of sending it empty.
        if (from != null) {
            builder.appendQueryParameter("from", from);
        }
        if (to != null) {
            builder.appendQueryParameter("to", to);
        }

        builder.appendQueryParameter("hopping", ""+hopping);

        String uri = builder.build().toString();
        LOG.debug(uri);
        HttpGet request = new HttpGet(uri);
        // Asks for the calibration media type rather than generic JSON.
        request.addHeader("Accept", "application/x-com.example.calibration+json");
        request.addHeader("Character-Encoding", "UTF-8");
        return request;
    }
}
