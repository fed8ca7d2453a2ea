package com.norlavik.calibration;

import android.content.Context;

import java.io.File;

/** The building provider of one loaded map: the indoors.db in the map's unzipped folder. */
public class DataStore extends DefaultBuildingProvider {

    public DataStore(Context context) {
        super(context);
    }

    /** The folder the map file was unzipped into. */
    public void setDirectory(String directory) {
        clearDbPaths();
        addDbPath(new File(directory, "indoors.db").getAbsolutePath());
    }

    public void close() {
        reset();
    }
}
