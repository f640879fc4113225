package com.privaria.community.event;

/**
 * Posted on the EventBus to bring the main screen to a tab; screens above it close on it.
 */
public class PublicEvent {
    public int position;

    public PublicEvent(int position) {
        this.position = position;
    }
}
