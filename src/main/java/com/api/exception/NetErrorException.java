package com.api.exception;

/**
 * No network, or the server could not be reached; a UIException so its text can be shown as is.
 */
public class NetErrorException extends UIException {

	public NetErrorException(String message) {
		super(message);
	}
}
