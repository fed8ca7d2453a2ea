package com.norlavik.library;

/**
 * Settings that point the REST client at another server: the system properties
 * norlavik.serverUrl (for example http://127.0.0.1:8080/) and norlavik.serverPath. They are read
 * when RestClient is first used.
 */
public final class DebugSettings {
    private DebugSettings() {
    }

    /** The server to use instead of the production one, or null. */
    public static String getServerUrl() {
        return System.getProperty("norlavik.serverUrl");
    }

    public static String getServerPath(String defaultPath) {
        return System.getProperty("norlavik.serverPath", defaultPath);
    }
}
