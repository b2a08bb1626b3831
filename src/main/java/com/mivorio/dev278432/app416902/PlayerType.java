/*
 * Single-value enum naming the kind of playback the player uses.
 */
package com.mivorio.dev278432.app416902;

/**
 * How the audio player plays a station's tracks; the app streams them.
 */
public enum PlayerType {
    STREAM
}
