package app.feed.data;

import android.app.Activity;

import com.appyet.context.ApplicationContext;
import com.leicester.news.football.R;

public class ThemeHelper {
    /** Gives the activity's window the background of the current theme. */
    public static void apply(Activity activity) {
        ApplicationContext context = (ApplicationContext) activity.getApplicationContext();
        activity.getWindow().setBackgroundDrawableResource(context.theme.isDark() ? R.color.main_background_dark : R.color.main_background_light);
    }
}
