/*
 * Holds the signed-in user's details in one lazily created instance that every caller reaches
 * through getInstance. The fields are plain values with getters and setters, and clearInfo returns
 * them all to their defaults. Nothing here ties loggedIn to the other fields, so callers set it
 * themselves, as Utility.setUserInfo and AppTestSupport.signIn do after filling the rest.
 */
package com.zalnevio.jokeroo;

import android.graphics.Bitmap;

/**
 * The signed-in user, shared by every screen.
 */
public class User {
	private static User instance;

	private boolean loggedIn;
	private int userId;
	private String username;
	private String firstName;
	private String lastName;
	private String email;
	private Bitmap picture;
	private float balance;
	private String facebookId;

	private User() {
	}

	/**
	 * synchronized makes the null check and the creation happen as one step, so two threads asking
	 * first at the same moment still share a single instance.
	 */
	public static synchronized User getInstance() {
		if (instance == null)
			instance = new User();
		return instance;
	}

	/** Forgets everything about the user: logged out again. */
	public void clearInfo() {
		// Resets every field to the value a new instance starts with, so afterwards the object
		// cannot be told apart from a fresh one.
		loggedIn = false;
		userId = 0;
		username = null;
		firstName = null;
		lastName = null;
		email = null;
		picture = null;
		balance = 0;
		facebookId = null;
	}

	public boolean isLoggedIn() { return loggedIn; }
	public void setLoggedIn(boolean loggedIn) { this.loggedIn = loggedIn; }
	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public Bitmap getPicture() { return picture; }
	public void setPicture(Bitmap picture) { this.picture = picture; }
	public float getBalance() { return balance; }
	public void setBalance(float balance) { this.balance = balance; }
	public String getFacebookId() { return facebookId; }
	public void setFacebookId(String facebookId) { this.facebookId = facebookId; }
}
