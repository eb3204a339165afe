/*
 * Holds tag strings as a BaseNode of type 4, copying the given list's elements into its own list.
 */
package com.braletor.bean;

import java.util.ArrayList;
import java.util.List;

public class TagListNode extends BaseNode {
	
	public List<String> tagList = new ArrayList<String>();
	
	public TagListNode(List<String> tagList){
		super();
		type = 4;
		this.tagList.addAll(tagList);
	}
	
}
