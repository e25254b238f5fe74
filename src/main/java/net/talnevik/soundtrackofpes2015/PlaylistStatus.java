/*
 * Lists a playlist's stages: loading and expanding each have in-progress, done, error and
 * cancelled values, saving has no cancelled one.
 */
package net.talnevik.soundtrackofpes2015;

/**
 * Steps of the playlist manager service, stored by name in its preferences and sent with its
 * error broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
