/*
 * Serializable base push with title, description and action; name holds the runtime class's simple
 * name, such as "AppPush".
 */
package com.brimeto.base.push;

import java.io.Serializable;

public class BasePush implements Serializable {
	protected String name = getClass().getSimpleName();
	public String title;
	public String desc;
    public String action ;
}
