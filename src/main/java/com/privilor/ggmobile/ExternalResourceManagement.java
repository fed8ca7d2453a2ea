package com.privilor.ggmobile;

/** External resources of an event. */
public class ExternalResourceManagement {

    /** A file that an event asks to be downloaded. */
    public static class ExternalResourceInfo {
    }
}
