/*
 * Uploads a recording file for one building with a PUT whose body streams the file, and reports
 * whether the server accepted it. RestClient adds the session headers and sends the request. Only
 * a 200 reaches parseResponse, so other statuses reach the callback's onError.
 */
package com.norlavik.service.rest;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingUploadRequest extends RestClient.RestRequest<Boolean> {

    private static final Logger LOG = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private File file;
    private long buildingId;

    public RecordingUploadRequest(long buildingId,
                                  File file,
                                  RestClient.RestRequest.ResultCallback<Boolean> callback) {
        super(callback);
        this.buildingId = buildingId;
        this.file = file;
    }

    @Override
    Boolean parseResponse(HttpResponse response) {
        return handleResponse(response);
    }

    /**
     * Any 2xx status gives true. Any other status logs the file path and status line and gives
     * false.
     */
    Boolean handleResponse(HttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        if (status / 100 == 2) {
            return true;
        } else {
            LOG.info("uploading recording at " + file.getAbsolutePath() + " failed with status: " + response.getStatusLine());
            return false;
        }
    }

    @Override
    HttpRequestBase createRequest() {
        String uri = RestClient.buildUri("recordings/slam/building/" + buildingId).toString();
        HttpPut request = new HttpPut(uri);
        // FileEntity reads the file at send time, so the file must still exist and stay unchanged
        // until the request has executed.
        HttpEntity fileEntity = new FileEntity(file, "application/x-com.example.recording+csv+zip");
        request.setEntity(fileEntity);
        // Tells the server which recording format version the body uses.
        request.addHeader("x-indoors-recording-version", "1");
        return request;
    }
}
