/*
 * Fetches all buildings from the buildings resource and maps the JSON array in the body to
 * Building objects with Jackson. RestClient builds the GET through createRequest and hands the
 * response, already gunzipped if needed, to parseResponse.
 */
package com.norlavik.service.rest;

import com.norlavik.model.Building;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;

public class BuildingsRequest extends RestClient.RestRequest<ArrayList<Building>> {

    public BuildingsRequest(RestClient.RestRequest.ResultCallback callback) {
        super(callback);
    }

    @Override
    ArrayList<Building> parseResponse(HttpResponse response) {
        return handleResponse(response);
    }

    /**
     * Each array element is turned back into a JSON string by getString and mapped on its own, so
     * one element that fails to map aborts the whole list. An empty array yields an empty list.
     * Checked errors leave through sneakyThrow unchanged, and on the async path deliverResponse
     * forwards them to onError.
     */
    ArrayList<Building> handleResponse(HttpResponse response) {
        try {
            String jsonStr = EntityUtils.toString(response.getEntity(), "utf-8");
            ArrayList<Building> list = new ArrayList<Building>();
            JSONArray jlist = new JSONArray(jsonStr);
            ObjectMapper mapper = new ObjectMapper();
            for (int i = 0; i < jlist.length(); i++) {
                Building b = mapper.readValue(jlist.getString(i), Building.class);
                list.add(b);
            }
            return list;
        } catch (Throwable t) {
            throw RestClient.sneakyThrow(t);
        }
    }

    @Override
    HttpRequestBase createRequest() {
        String uri = RestClient.buildUri("buildings").toString();
        HttpGet request = new HttpGet(uri);
        return request;
    }
}
