/*
 * Plain holder for one comment: its identifiers, the commenter's name, the message text and the
 * creation date, all kept as unparsed strings, and the commenter's picture as an already decoded
 * Bitmap. Fields start null and are set one by one through the setters, and nothing checks them.
 */
package com.zalnevio.jokeroo;

import android.graphics.Bitmap;

/**
 * One Facebook comment on an item's page and its commenter's picture.
 */
public class FacebookComment {
	private String id;
	private String username;
	private String userId;
	private String message;
	private String createdDate;
	private Bitmap userPicture;

	public void setId(String id) { this.id = id; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getCreatedDate() { return createdDate; }
	public void setCreatedDate(String createdDate) { this.createdDate = createdDate; }
	public Bitmap getUserPicture() { return userPicture; }
	public void setUserPicture(Bitmap userPicture) { this.userPicture = userPicture; }
}
