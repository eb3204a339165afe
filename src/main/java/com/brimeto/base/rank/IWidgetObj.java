/*
 * Method-free marker interface that lets one list hold banners, topics, sections and raw home
 * entries.
 */
package com.brimeto.base.rank;

public interface IWidgetObj {
}
