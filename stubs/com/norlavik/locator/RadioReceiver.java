package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  a receiver of radio data. */
public class RadioReceiver {
    private int receiverId;
    private RadioType radioType;
    private RadioScanType scanType;
    private String receiverName;

    public int getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public RadioType getRadioType() {
        return radioType;
    }

    public void setRadioType(RadioType radioType) {
        this.radioType = radioType;
    }

    public RadioScanType getScanType() {
        return scanType;
    }

    public void setScanType(RadioScanType scanType) {
        this.scanType = scanType;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }
}
