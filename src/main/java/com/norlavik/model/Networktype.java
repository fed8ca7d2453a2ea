package com.norlavik.model;

/** The kind of radio network a scan sample comes from. */
public enum Networktype {
    WLAN, GSM, BLUETOOTH, BLUETOOTH_LE, IBEACON
}
