package com.pelvevan.vpailib.vpaiinterface;

/**
 * Called on the render thread once its GL context is up, so the media (a decoder surface or a
 * photo) can be handed to the player.
 */
public interface IOnPrepareMediaCallback {
    void onPrepareMedia();
}
