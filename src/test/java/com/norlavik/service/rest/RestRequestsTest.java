/*
 * Runs REST requests through a RestClient against the StandIn server's maps, which each test fills
 * first. The tests cover the buildings list, map-file download with progress, calibration fetched
 * through CalibrationProviderImpl, and recording upload. They also cover altitude lookup through
 * GeoAltitudeUtil, with HTTP sent to the server by the system proxy properties. Tests that force a
 * status or set properties undo it in finally.
 */
package com.norlavik.service.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.norlavik.calibration.CalibrationProviderImpl;
import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.locator.ErrorStatus;
import com.norlavik.locator.ICalibrationProviderListener;
import com.norlavik.model.Building;
import com.norlavik.service.ClientSession;
import com.norlavik.shared.geo.GeoAltitudeUtil;
import com.norlavik.standin.ServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestRequestsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ServerStandIn server = StandIn.server();
    /**
     * The executor Runnable::run runs each submitted task on the calling thread.
     */
    private final RestClient client = new RestClient(Runnable::run);
    private final ClientSession session = new ClientSession("test-key");
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()));

    @Test
    public void buildingsList() {
        // Building 4 is stored as JSON, and its rotation of 12.0 comes back as 12f.
        server.buildings.put(4L, "{\"id\":4,\"name\":\"Online Hall\",\"latOrigin\":48.1,\"lonOrigin\":11.5,\"rotation\":12.0}");
        ArrayList<Building> buildings = client.execute(session, new BuildingsRequest(null));
        assertEquals(1, buildings.size());
        assertEquals("Online Hall", buildings.get(0).getName());
        assertEquals(12f, buildings.get(0).getRotation(), 0f);
    }

    @Test
    public void mapFileDownloadedWithProgressUnlessUpToDate() throws Exception {
        // 50000 bytes with one non-zero byte at index 123, so the byte-for-byte comparison catches
        // data that is shifted or cut short.
        byte[] map = new byte[50000];
        map[123] = 7;
        server.mapFiles.put(5L, map);
        server.mapFileVersions.put(5L, "12");
        List<Integer> progress = new ArrayList<>();
        File fresh = tmp.newFile("new.idm");
        MapfileResult result = client.execute(session, new MapfileRequest(5, fresh, progress::add, null));
        assertArrayEquals(map, Files.readAllBytes(result.getFile().toPath()));
        // The last progress value reported for this download is 80.
        assertEquals(80, (int) progress.get(progress.size() - 1));

        // The file is named 12.idm, matching the server's version "12" for map 5. The request
        // reports isChanged false, sends no progress, and leaves the file's three bytes as they
        // were.
        File current = tmp.newFile("12.idm");
        Files.write(current.toPath(), new byte[]{1, 2, 3});
        progress.clear();
        result = client.execute(session, new MapfileRequest(5, current, progress::add, null));
        assertFalse(result.isChanged());
        assertTrue(progress.isEmpty());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(current.toPath()));
    }

    @Test
    public void calibrationFetchedThroughTheProvider() throws Exception {
        server.calibrations.put("acme/fp1", "{\"offset\":3}");
        // Capacity 3, one result for each fetch below; poll waits up to 10 s for each one.
        final BlockingQueue<Object> results = new ArrayBlockingQueue<>(3);
        // The provider gets the client and a single replyTo-to-session map.
        CalibrationProviderImpl provider = new CalibrationProviderImpl(client, Collections.singletonMap(replyTo, session));
        provider.initialize();
        provider.addListener(new ICalibrationProviderListener() {
            @Override
            public void notifyFetchDone(String customerId, String fingerprint, String json) {
                results.add(json);
            }

            @Override
            public void notifyErrorStatus(String customerId, String fingerprint, ErrorStatus status) {
                results.add(status);
            }
        });
        provider.fetchCalibrationFromServer("acme", "fp1", false);
        assertEquals("{\"offset\":3}", results.poll(10, TimeUnit.SECONDS));
        provider.fetchCalibrationFromServer("acme", "unknown", false);
        // The empty string is a String result, so an unknown fingerprint reaches notifyFetchDone
        // rather than notifyErrorStatus.
        assertEquals("", results.poll(10, TimeUnit.SECONDS));
        // Forcing status 500 on "calibration" leads to FAIL_RETRY. finally removes the forced
        // status and closes the provider.
        server.forcedStatus.put("calibration", 500);
        try {
            provider.fetchCalibrationFromServer("acme", "fp1", false);
            assertEquals(ErrorStatus.FAIL_RETRY, results.poll(10, TimeUnit.SECONDS));
        } finally {
            server.forcedStatus.remove("calibration");
            provider.close();
        }
    }

    @Test
    public void recordingUploaded() throws Exception {
        File zip = tmp.newFile("rec.zip");
        Files.write(zip.toPath(), "zipped".getBytes());
        // The upload for id 9 must return true and leave the exact file bytes under key 9L.
        assertTrue(client.execute(session, new RecordingUploadRequest(9, zip, null)));
        assertArrayEquals("zipped".getBytes(), server.recordings.get(9L));
    }

    @Test
    public void altitudeFromEarthtoolsThenMapquest() throws Exception {
        // Heights are keyed by "lat,lon" text. The proxy properties send plain HTTP to the
        // server's port, so the first lookup yields 519.5.
        server.heights.put("48.5,11.25", 519.5);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        try {
            GeoCoordinate point = new GeoCoordinate(48.5, 11.25);
            GeoAltitudeUtil.set(point);
            assertEquals(519.5, point.getAltitude(), 0);
            server.heights.put("48.5,11.25", 520.0);
            // With status 503 forced for "height", the second lookup is still expected to give the
            // new value 520.0.
            server.forcedStatus.put("height", 503);
            GeoAltitudeUtil.set(point);
            assertEquals(520.0, point.getAltitude(), 0);
        } finally {
            server.forcedStatus.remove("height");
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
