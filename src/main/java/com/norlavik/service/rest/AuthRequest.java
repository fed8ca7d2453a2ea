/*
 * Checks a user name and password against the accounts resource with an HTTP Basic GET, and
 * reports the outcome as a Boolean. RestClient calls createRequest, adds the session headers,
 * sends the request and passes the response to parseResponse. Only a status 200 reaches
 * parseResponse, so a rejected login arrives at the callback's onError rather than as false.
 */
package com.norlavik.service.rest;

import android.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthRequest extends RestClient.RestRequest<Boolean> {

    private static final Logger LOG = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private String user;
    private String password;

    public AuthRequest(String user, String password, RestClient.RestRequest.ResultCallback<Boolean> callback) {
        super(callback);
        this.user = user;
        this.password = password;
    }

    @Override
    Boolean parseResponse(HttpResponse response) {
        return handleResponse(response);
    }

    /**
     * Any 2xx status counts as success: 200 or 204 gives true, while 401 gives false and writes a
     * debug log line.
     */
    Boolean handleResponse(HttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        if (status / 100 == 2) {
            return true;
        } else {
            LOG.debug("authentification failed with status: " + response.getStatusLine());
            return false;
        }
    }

    @Override
    HttpRequestBase createRequest() {
        String uri = RestClient.buildUri("accounts").toString();
        HttpGet request = new HttpGet(uri);
        String credentials = user + ":" + password;
        // getBytes uses the platform default charset. NO_WRAP keeps the Base64 text on one line,
        // because a line break inside it would split the header value.
        String base64encoded = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        request.addHeader("Authorization", "Basic " + base64encoded);
        return request;
    }
}
