/*
 * Holds one push action name as a constant whose value equals its own name.
 */
package com.braletor.gcm;

public class PushBaseAction {
    public static final String action_novel_detail = "action_novel_detail" ;

}
