package com.api.exception;

/**
 * A chapter page was fetched but no chapter text could be taken from it.
 */
public class ChapterContentSyncException extends Exception {

	public ChapterContentSyncException(String message) {
		super(message);
	}
}
