package com.api.bb;

/**
 * Something the user has read, so that history lists can order it by when.
 */
public interface IReaded {
    /**
     * When it was last read, in milliseconds since the epoch.
     */
    long getReadTime();
}
