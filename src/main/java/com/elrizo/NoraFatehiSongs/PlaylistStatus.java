package com.elrizo.NoraFatehiSongs;

/**
 * Every status Audioplayer_1581706982_36a0c8a277_PlaylistManager stores. The names are persisted,
 * so renaming one breaks reading values that are already stored.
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
