/*
 * Holds one item of client data, stored as a row of client_user_data and serialized by Gson for
 * upload. Each item is a numeric type code plus content text, and the static factories choose the
 * code (2 to 5) and format the content.
 */
package com.api.client;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "client_user_data")
public class ClientUserData implements Serializable{
	
	@DatabaseField(id = true)
	private Integer _id;
	@DatabaseField
	private Integer type;
	@DatabaseField
	private String content;
	
	/**
	 * Not a database column; _id is the table's key.
	 */
	private Integer id;
	
	private String appid = "ttxs";


	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}


	public String getContent() {
		return content;
	}

	public void setContent(String content) {
	    // Trims surrounding whitespace and keeps null as null.
	    this.content = content == null ? null : content.trim();
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
  	
	public static ClientUserData instanceForBookOffline(String chapterId){
		ClientUserData data = new ClientUserData();
		data.type = 2;
		data.setContent(chapterId);
		return data;
	}
	
	public static ClientUserData instanceForBookError(String bookId){
		ClientUserData data = new ClientUserData();
		data.type = 3;
		// The id is inserted without quotes, so bookId 42 gives {bookId:42}.
		data.setContent("{bookId:"+bookId+"}");
		return data; 
	}
	
	public static ClientUserData instanceForSearchKey(String keyword){
		ClientUserData data = new ClientUserData();
		data.type = 4;
		data.setContent(keyword);
		return data;
	}
	
	public static ClientUserData instanceForUserReport(String bookId,String content){
		ClientUserData data = new ClientUserData();
		data.type = 5;
		// For bookId "7" and content "bad", this gives {bookId:7,action:"bad"}.
		data.setContent("{bookId:"+bookId+",action:\""+content+"\"}");
		return data;
	}
}
