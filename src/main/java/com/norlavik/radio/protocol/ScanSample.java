package com.norlavik.radio.protocol;

import java.util.Comparator;

import com.norlavik.measurement.Measurement;
import com.norlavik.model.Networktype;

/**
 * One network seen by a radio source in a scan. Samples are ordered by timestamp, then producer id, bssid and ssid
 * (nulls first), so the samples of one scan, which share a timestamp, stay apart.
 */
public class ScanSample implements Measurement, Comparable<ScanSample> {
    public final long producerId;
    public final String ssid;
    public final String bssid;
    /** msec since the beginning of the UNIX epoch */
    public final long timestamp;
    public final int rssi;
    /** MHz, 0 where the radio has none */
    public final int frequency;
    public Networktype networkType = Networktype.WLAN;

    private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.<String>naturalOrder());

    public ScanSample(long producerId, String ssid, String bssid, long timestamp, int rssi, int frequency) {
        this.producerId = producerId;
        this.ssid = ssid;
        this.bssid = bssid;
        this.timestamp = timestamp;
        this.rssi = rssi;
        this.frequency = frequency;
    }

    @Override
    public long getProducerId() {
        return producerId;
    }

    @Override
    public int compareTo(ScanSample other) {
        int order = Long.compare(timestamp, other.timestamp);
        if (order == 0)
            order = Long.compare(producerId, other.producerId);
        if (order == 0)
            order = NULLS_FIRST.compare(bssid, other.bssid);
        return order != 0 ? order : NULLS_FIRST.compare(ssid, other.ssid);
    }

    @Override
    public String toString() {
        return "ScanSample [" + networkType + " " + ssid + " " + bssid + " rssi=" + rssi + " at " + timestamp + "]";
    }
}
