package com.api.exception;

/**
 * Thrown by a fetcher when a source's page says the book has been taken down.
 */
public class BookOffLineException extends Exception {

	private final String bookId;

	/**
	 * The id is rebuilt in the app's "type__siteId" form, so the offline log names the source.
	 */
	public BookOffLineException(int srcType, String siteBookId) {
		super("book offline: " + srcType + "__" + siteBookId);
		this.bookId = srcType + "__" + siteBookId;
	}

	public String getBookId() {
		return bookId;
	}
}
