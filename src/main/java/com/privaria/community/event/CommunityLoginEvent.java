package com.privaria.community.event;

/**
 * Posted on the EventBus when the community sign-in changed, so the cloud tab refreshes its live
 * accounts.
 */
public class CommunityLoginEvent {
}
