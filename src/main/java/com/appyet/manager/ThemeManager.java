/*
 * Reads theme colours from the app's resources and the dark flag from context.settings. The action
 * bar colour is worked out once in the constructor; the other colours are read on each call.
 */
package com.appyet.manager;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;
import com.google.android.material.snackbar.Snackbar;
import com.leicester.news.football.R;

/** The app's theme: light or dark (a setting), its action bar and accent colours. */
public class ThemeManager {
    public static class ThemeConfig {
        public String ActionBarBgColor;
    }

    private final ApplicationContext context;
    private final ThemeConfig currentTheme = new ThemeConfig();

    public ThemeManager(ApplicationContext context) {
        this.context = context;
        // Masks off the alpha and formats the low 24 bits as six upper-case hex digits; 0xFF1E88E5
        // gives "#1E88E5".
        currentTheme.ActionBarBgColor = String.format("#%06X", 0xFFFFFF & context.getResources().getColor(R.color.primary));
    }

    public boolean isDark() {
        // Read on each call, so a changed setting takes effect on the next call.
        return context.settings.isDarkTheme();
    }

    public ThemeConfig getCurrentTheme() {
        return currentTheme;
    }

    public int getAccentColor() {
        return context.getResources().getColor(R.color.accent);
    }

    public int getBadgeBackgroundColor() {
        return context.getResources().getColor(R.color.explore_badge_bg_color);
    }

    public int getBadgeTextColor() {
        return context.getResources().getColor(R.color.explore_badge_text_color);
    }

    public void styleSnackbar(Snackbar snackbar) {
        View view = snackbar.getView();
        // Dark theme uses dark grey and light theme uses theme_light_title. The text is white in
        // both, and the action text uses the accent colour.
        view.setBackgroundColor(isDark() ? Color.DKGRAY : context.getResources().getColor(R.color.theme_light_title));
        ((TextView) view.findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbar.setActionTextColor(getAccentColor());
    }
}
