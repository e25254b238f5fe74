/*
 * Player kinds; streaming is the only kind defined.
 */
package net.talnevik.soundtrackofpes2015;

public enum PlayerType {
    STREAM
}
