/*
 * Forum statistics screen: hosts a StatisticsFragment, which ForumActivity gives the intent's
 * extras as arguments.
 */
package com.appyet.activity.forum;

import androidx.fragment.app.Fragment;

import app.forum.statistics.StatisticsFragment;

public class ForumStatisticsActivity extends ForumActivity {
    @Override
    protected Fragment createFragment() {
        return new StatisticsFragment();
    }
}
