/*
 * Stores recent search queries in the framework's suggestions database. AUTHORITY must equal this
 * provider's manifest authority and the authority used when saving queries.
 */
package com.zalnevio.jokeroo;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries that SearchListActivity saves and offers them as suggestions.
 */
public class JMGSearchRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {

	public final static String AUTHORITY = "com.zalnevio.jokeroo.JMGSearchRecentSuggestionsProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public JMGSearchRecentSuggestionsProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
