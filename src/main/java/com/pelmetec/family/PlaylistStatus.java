package com.pelmetec.family;

/**
 * The status a PlaylistManager keeps of its last request.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have their own running, done and error values.
     */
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
