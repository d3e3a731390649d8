/*
 * Names the states and outcomes of loading, expanding and saving a playlist; a load ends as fresh,
 * stale, not found, cancelled or failed.
 */
package com.mivorio.dev627090.app673933;

/**
 * What a screen's playlist manager is doing or last did with its playlist.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
