/*
 * Generic content node; uri and size default to an empty string and zero.
 */
package com.braletor.bean;

public class CommonNode extends BaseNode {
    public String uri = "";
    public int w = 0;
    public int h = 0;
}
