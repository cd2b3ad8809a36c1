package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** Keeps the recent search queries that the search field suggests. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.leicester.news.football.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
