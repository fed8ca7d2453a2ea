/*
 * Asks the license endpoint whether the license is still valid by comparing the JSON expires value
 * with the time in the response's Date header. Parse and read failures are logged and swallowed,
 * so the Boolean falls back to values set before the try block instead of an error reaching the
 * caller.
 */
package com.norlavik.service.rest;

import android.net.Uri;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseRequest extends RestClient.RestRequest<Boolean> {

    private static final Logger LOG = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    public LicenseRequest(RestClient.RestRequest.ResultCallback callback) {
        super(callback);
    }

    @Override
    Boolean parseResponse(HttpResponse response) {
        return handleResponse(response);
    }

    /**
     * getTime yields milliseconds, so expires must use the same unit. If the body cannot be read
     * or parsed, expires stays 1 and serverTime stays 0, so the result is true. If expires parses
     * but the Date value does not, serverTime stays 0 and any positive expires gives true. For
     * example, expires 5000 against server time 4000 gives true, and against 6000 gives false.
     */
    Boolean handleResponse(HttpResponse response) {
        String jsonStr;
        long expires = 1;
        long serverTime = 0;
        try {
            jsonStr = EntityUtils.toString(response.getEntity(), "utf-8");
            JSONObject json = new JSONObject(jsonStr);
            expires = json.getLong("expires");
            Header date = response.getFirstHeader("Date");
            serverTime = DateUtils.parseDate(date.getValue()).getTime();
        } catch (DateParseException e) {
            LOG.debug("Couldn't parse serverTime: ", e);
        } catch (ParseException e) {
            LOG.debug("Couldn't parse response:", e);
        } catch (IOException e) {
            LOG.debug("Couldn't parse response:", e);
        } catch (JSONException e) {
            LOG.debug("Couldn't create JSONObject:", e);
        }

        return expires > serverTime;
    }

    @Override
    HttpRequestBase createRequest() {
        Uri.Builder builder = RestClient.buildUri("auth/license").buildUpon();
        // Sends the same library version that the x-indoors-version header in RestClient carries.
        builder.appendQueryParameter("library_version","2.4.0_20");
        String uri = builder.build().toString();
        HttpGet request = new HttpGet(uri);
        return request;
    }
}
