/*
 * Downloads the zipped map file of one building into a given local file, reporting progress while
 * the body streams in. The name the server sends in Content-Disposition is compared with the local
 * file's name. When they match and the local file is not empty, the download is skipped. The
 * result pairs the file with a flag telling whether its content was replaced.
 */
package com.norlavik.service.rest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapfileRequest extends RestClient.RestRequest<MapfileResult> {

    private static final Logger LOG = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private long buildingId;
    /**
     * May be null, in which case no progress is reported.
     */
    private ProgressListener listener;
    private File file;

    /**
     * Receives whole-number percentages. Because handleResponse scales by 0.8, a complete download
     * reports about 80, not 100.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }

    public MapfileRequest(long buildingId,
                          File file,
                          ProgressListener listener,
                          ResultCallback<MapfileResult> callback) {
        super(callback);
        this.buildingId = buildingId;
        this.file = file;
        this.listener = listener;
    }

    @Override
    MapfileResult parseResponse(HttpResponse response) {
        return handleResponse(response);
    }

    /**
     * Name extraction example: the header attachment; filename=12_abc.zip gives name 12_abc.zip,
     * so remoteFileName becomes abc. A local file abc.zip gives fileName abc, the two match, and
     * the body is never read.
     */
    MapfileResult handleResponse(HttpResponse response) {
        try {
            long totalSize = response.getEntity().getContentLength();
            String name = "";
            Header contentDisposition = response.getFirstHeader("Content-Disposition");
            HeaderElement[] elements = contentDisposition.getElements();
            if (elements.length > 0) {
                HeaderElement element = elements[0];
                if (element.getName().equalsIgnoreCase("attachment")) {
                    NameValuePair filenameValue = element.getParameterByName("filename");
                    if (filenameValue != null) {
                        name = filenameValue.getValue();
                    }
                }
            }
            // the local file name is compared with the part after '_' in the served file name
            String fileName = file.getName().split("\\.")[0];
            String remoteFileName = "";
            boolean changed = true;
            if (name != null && !name.isEmpty()) {
                String[] parts = name.split("\\.");
                remoteFileName = parts[0].split("_")[1];
            }

            // File.length is 0 for both an empty and a nonexistent file. Either case is treated as
            // a first download: the body is always written, but the result reports changed as
            // false.
            if (file.length() == 0) {
                changed = false;
            } else {
                if (fileName.equals(remoteFileName)) {
                    LOG.info("buidling " + buildingId + " already up-to-date.");
                    // Returns without touching the body. RestClient's finally block still consumes
                    // the entity so that the connection is released.
                    return new MapfileResult(file, false);
                }
                LOG.info("updating building " + buildingId);
            }

            InputStream inputStream = response.getEntity().getContent();
            int bytesRead;
            byte dataBuffer[] = new byte[10240];
            long totalBytesRead = 0;
            // Overwrites the file from its start, and try-with-resources closes it even when a
            // read fails. The loop stops when read returns -1, and the buffer holds 10240 bytes.
            try (FileOutputStream out = new FileOutputStream(this.file)) {
                while ((bytesRead = inputStream.read(dataBuffer, 0, dataBuffer.length)) >= 0) {
                    out.write(dataBuffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    if (listener != null) {
                        // Example: after 5120 of 10240 bytes, 0.5 * 100 * 0.8 gives a progress of
                        // 40.
                        listener.onProgress((int) ((totalBytesRead / (float) totalSize) * 100 * 0.8));
                    }
                }
            }
            return new MapfileResult(file, changed);
        } catch (Throwable t) {
            throw RestClient.sneakyThrow(t);
        }
    }

    @Override
    HttpRequestBase createRequest() {
        String uri = RestClient.buildUri("buildings/" + buildingId + "/mapfile").toString();
        HttpGet request = new HttpGet(uri);
        request.addHeader("Accept", "application/x-com.example.indoorsphonemap+zip");
        return request;
    }
}
