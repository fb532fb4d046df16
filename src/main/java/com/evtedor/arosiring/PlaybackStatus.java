/*
 * Two-state playback flag: a track is either playing or paused.
 */
package com.evtedor.arosiring;

public enum PlaybackStatus {
    PLAYING,
    PAUSED
}
