/*
 * Names the states a playlist job can reach: a load with its fresh, stale or not-found outcomes,
 * and the running, done, failed and cancelled phases of expanding and saving.
 */
package com.synevo.com;

/**
 * Where the playlist manager's last job stands. The manager stores it by name in shared
 * preferences, so a renamed constant no longer reads back.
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
