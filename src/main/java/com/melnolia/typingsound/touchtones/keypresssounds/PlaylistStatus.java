/*
 * Names each stage of a playlist job's load, expand and save, each with its running, finished,
 * failed or cancelled outcome.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

/**
 * Where the playlist manager's last job stands; stored so other components can read it.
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
