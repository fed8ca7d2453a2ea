/*
 * Plain mutable holder for one event and building's identifiers, URLs, key and crawl and download
 * lists, with no behaviour; unassigned fields stay zero or null.
 */
package com.privilor.ggmobile;

import com.privilor.ggmobile.ExternalResourceManagement.ExternalResourceInfo;

public class EventBuildingDetails {

    public int eventID;
    public int buildingID;
    public int userID;
    public int notifyPerUpdates;
    public String updateURL;
    public String eventURL;
    public String apiKey;
    public String[] pagesToCrawl;
    public ExternalResourceInfo[] filesToDownload;
}
