/*
 * Receives the State changes that a StreamingPlayer reports.
 */
package com.telmezo.lib.audio.player;

public interface StreamingPlayerListener {
    public void onStreamingPlayerStateChange(StreamingPlayer player, StreamingPlayer.State state);
}
