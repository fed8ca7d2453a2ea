package com.norlavik.service;

import java.io.File;

/** The service that clients bind. */
public class Worker {
    /** The folder of map files and of what the locating writes. */
    public static volatile File externalMapDir;
}
