/*
 * Checked exception whose message is either the given text or the string resource with the given
 * id.
 */
package com.api.exception;

import com.braletor.ui.XApp;

/**
 * 用于处理系统级别应抛出UI的错误
 */
public class UIException extends Exception {

	public UIException(String resId) {
		super(resId);
	}
	
	public UIException(int resId) {
		super(XApp.getInstance().getResources().getString(resId));
	}
}
