package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.leicester.news.football.R;

import java.util.TreeSet;

import app.util.DisplayUtils;

/**
 * A forum screen opened with its extras (ARG_MODULE_ID, ...): it hosts its fragment with the extras
 * as arguments, or, for the screens whose content is not written yet, shows the extras.
 */
public class ForumActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The forum fragments colour their texts for the app's theme; the background follows it.
        boolean dark = ((ApplicationContext) getApplicationContext()).theme.isDark();
        if (dark)
            getWindow().setBackgroundDrawableResource(R.color.main_background_dark);
        Fragment fragment = createFragment();
        if (fragment == null) {
            StringBuilder text = new StringBuilder();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                for (String key : new TreeSet<>(extras.keySet()))
                    text.append(key).append(": ").append(extras.get(key)).append('\n');
            }
            TextView view = new TextView(this);
            int padding = DisplayUtils.dpToPx(this, 16);
            view.setPadding(padding, padding, padding, padding);
            view.setText(text);
            view.setTextColor(getResources().getColor(dark ? R.color.main_text_dark : R.color.main_text_light));
            setContentView(view);
        } else if (savedInstanceState == null) {
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "ForumFragment").commit();
        }
    }

    /** The screen's fragment; null shows the extras. */
    protected Fragment createFragment() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
