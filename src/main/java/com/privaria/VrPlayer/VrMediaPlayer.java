/*
 * Plays one video source at a time through a single MediaPlayer held in player. The context,
 * surface and prepared listener are stored first and handed to each new player that openRemoteFile
 * creates, so setContext must come before opening a source that has a scheme. The surface outlives
 * each player, while onDestroy releases the player and forgets the surface. Every other method
 * returns or does nothing when there is no player.
 */
package com.privaria.VrPlayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

/**
 * Plays a video (local path, file/http Uri) onto the spherical player's decode surface through a
 * MediaPlayer. openRemoteFile sets the source, prepare prepares it asynchronously and the prepared
 * listener is told when it can start.
 */
public class VrMediaPlayer {
    private static final String TAG = "Vpai_VrMediaPlayer";

    private Context context;
    private MediaPlayer player;
    private Surface surface;
    private MediaPlayer.OnPreparedListener preparedListener;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        // The surface is kept for players created later and is also passed at once to a player
        // that already exists.
        if (player != null) {
            player.setSurface(surface);
        }
    }

    /** Releases any earlier player and opens the given source. */
    public void openRemoteFile(String url) {
        release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            Uri uri = Uri.parse(url);
            if (uri.getScheme() == null) {
                player.setDataSource(url);
            } else {
                player.setDataSource(context, uri);
            }
        } catch (Exception e) {
            // A failed setDataSource is only logged, and the player stays in place without a
            // source.
            Log.e(TAG, "openRemoteFile " + url, e);
        }
        if (surface != null) {
            player.setSurface(surface);
        }
        // The listener is read at open time, so a listener set afterwards does not reach this
        // player.
        player.setOnPreparedListener(preparedListener);
    }

    public void prepare() {
        if (player == null) {
            return;
        }
        try {
            player.prepareAsync();
        } catch (IllegalStateException e) {
            Log.e(TAG, "prepare", e);
        }
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void onPause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void onResume() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop", e);
            }
        }
    }

    public void onDestroy() {
        release();
        surface = null;
    }

    public int getCurrentPosition() {
        // Returns 0 when no player is open, and the same holds for getDuration.
        return player == null ? 0 : player.getCurrentPosition();
    }

    public int getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    private void release() {
        if (player != null) {
            player.release();
            // Clearing the reference makes the later null checks skip the released player.
            player = null;
        }
    }
}
