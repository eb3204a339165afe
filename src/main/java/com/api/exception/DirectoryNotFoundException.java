package com.api.exception;

/**
 * A book's directory could not be found or holds no readable chapter.
 */
public class DirectoryNotFoundException extends Exception {

	public DirectoryNotFoundException(String message) {
		super(message);
	}
}
