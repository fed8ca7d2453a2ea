package com.norlavik.service.rest;

import java.io.File;

/** A downloaded map file, and whether the download changed it. */
public class MapfileResult {
    private final File file;
    private final boolean changed;

    public MapfileResult(File file, boolean changed) {
        this.file = file;
        this.changed = changed;
    }

    public File getFile() {
        return file;
    }

    public boolean isChanged() {
        return changed;
    }
}
