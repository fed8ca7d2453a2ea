/*
 * Holds user, event and building IDs with a position, and has no behaviour.
 */
package com.privilor.ggmobile;

public class GGLocationNotification {
    public int userID;
    public int eventID;
    public int buildingID;
    public GGPosition position;
}
