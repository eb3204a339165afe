/*
 * Stores a title, author and publish date as a BaseNode of type 2, all set by its constructor.
 */
package com.braletor.bean;

public class TitleNode extends BaseNode {
	
	public String title;
	
	public String author;
	
	public String publishDate;
	
	public TitleNode(String title, String author, String publishDate){
		super();
		this.title = title;
		type = 2;
		
		this.author = author;
		this.publishDate = publishDate;
	}
	
}
