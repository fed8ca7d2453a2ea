package com.norlavik.library;

/** The errors the service reports to its clients, each with its message. */
public enum ErrorCode {
    AUTH_LICENSE_EXCEEDED("The licence of this API key does not allow more use."),
    LOCATING_DEVICE_NOT_CALIBRATED("This device is not calibrated for locating."),
    TILE_NOT_AVAILABLE("The map file holds no readable image for this tile.");

    private final String errorMessage;

    ErrorCode(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
