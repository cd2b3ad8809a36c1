package app.feed.helper;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.leicester.news.football.R;

public class NameFormatter {
    /** A module's name as a title: trimmed, the app's name when there is none. */
    public static String format(ApplicationContext context, String name) {
        return TextUtils.isEmpty(name) ? context.getString(R.string.app_name) : name.trim();
    }
}
