/*
 * Plain holder for one reaction row: values go in through the setters and come out through the
 * getters, with no checks, so an action or count never set stays 0, the flag false and the name
 * null.
 */
package com.zalnevio.jokeroo;

/**
 * One reaction of an item: its action code, name, how many users chose it and whether the
 * signed-in user did.
 */
public class Reaction {
	private int action;
	private String name;
	private int count;
	private boolean userAction;

	public int getAction() { return action; }
	public void setAction(int action) { this.action = action; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }
	public boolean isUserAction() { return userAction; }
	public void setUserAction(boolean userAction) { this.userAction = userAction; }
}
