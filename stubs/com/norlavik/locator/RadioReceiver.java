package com.norlavik.locator;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the native locator library (libIndoorsLocator): a receiver of radio data. */
@Getter
@Setter
public class RadioReceiver {
    private int receiverId;
    private RadioType radioType;
    private RadioScanType scanType;
    private String receiverName;
}
