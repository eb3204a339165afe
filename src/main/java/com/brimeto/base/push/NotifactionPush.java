/*
 * Action plus string parameters for AppUri.doAction; params starts as an empty HashMap.
 */
package com.brimeto.base.push;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NotifactionPush implements Serializable {

    public String               action;
    public Map<String, String>  params = new HashMap<String,String >();
}
