/*
 * Declares the listing data a reading item exposes; every implementation must also be
 * Serializable.
 */
package com.braletor.api.beans;

import java.io.Serializable;

public interface IBasicReadings extends Serializable {

    long getDate();
    int getSort();

    String getName();
    String getBrief();
    String getCover();

    int getCoverResourceId();

    String getPinYinHeadChar();
}
