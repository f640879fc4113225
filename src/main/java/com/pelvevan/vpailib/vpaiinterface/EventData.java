package com.pelvevan.vpailib.vpaiinterface;

/**
 * One YouTube live event (a broadcast and its stream) as the live pages list it.
 */
public class EventData {
    private String id;
    private String title;
    private String thumbUri;
    private String lifeStatus;
    private String ingestionAddress;
    private String watchUri;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(String thumbUri) {
        this.thumbUri = thumbUri;
    }

    /** The broadcast's life cycle status, e.g. "upcoming", "live", "complete". */
    public String getLifeStatus() {
        return lifeStatus;
    }

    public void setLifeStatus(String lifeStatus) {
        this.lifeStatus = lifeStatus;
    }

    /** The RTMP address (ingestion address and stream name) the camera's stream goes to. */
    public String getIngestionAddress() {
        return ingestionAddress;
    }

    public void setIngestionAddress(String ingestionAddress) {
        this.ingestionAddress = ingestionAddress;
    }

    public String getWatchUri() {
        return watchUri;
    }

    public void setWatchUri(String watchUri) {
        this.watchUri = watchUri;
    }
}
