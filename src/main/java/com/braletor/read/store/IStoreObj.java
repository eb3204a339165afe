/*
 * Contract for stored items that expose cover, id, description and name strings.
 */
package com.braletor.read.store;

public interface IStoreObj {

    String getCover();

    String getId();

    String getDesc();

    String getName();

}
