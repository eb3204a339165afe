/*
 * Each writing-status code equals its ordinal. valueOf(int) indexes values() directly, and
 * toString gives the code as text, such as "1".
 */
package com.api.bb;

public enum BookWriteStatus {
    WRITE_STATUS_Unkown(0),
    WRITE_STATUS_FINAL(1),
    WRITE_STATUS_WRITING(2);

    private int value;

    BookWriteStatus(int v) {
        value = v;
    }

    @Override
    public String toString() {
        return value + "";
    }

    public static BookWriteStatus valueOf(int v) {
        return values()[v];
    }

    public int getValue() {
        return value;
    }
}
