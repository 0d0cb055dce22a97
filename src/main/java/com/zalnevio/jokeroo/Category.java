/*
 * Holds one category title, which CategoryHandler fills from an item's title element.
 */
package com.zalnevio.jokeroo;

/**
 * A content category offered in the sell form.
 */
public class Category {
	private String title;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
}
