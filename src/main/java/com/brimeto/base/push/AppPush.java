/*
 * Push payload that adds a close-button flag and a large cover string to BasePush.
 */
package com.brimeto.base.push;

public class AppPush extends BasePush {
    public boolean showCloseBtn ;
    public String bigCover;
}
