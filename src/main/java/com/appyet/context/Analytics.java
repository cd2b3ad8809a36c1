package com.appyet.context;

import android.util.Log;

import app.feed.core.FeedListTypes.ScreenName;

/** Screen tracking: there is no analytics service, so each screen is a log line. */
public class Analytics {
    public void trackScreen(String screen) {
        Log.i("Analytics", "screen " + screen);
    }

    public void trackScreenView(ScreenName screen) {
        trackScreen(screen.name());
    }
}
