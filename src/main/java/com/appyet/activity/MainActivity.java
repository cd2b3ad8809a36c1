package com.appyet.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.leicester.news.football.R;

import app.feed.list.ExploreData;
import app.feed.list.HomeData;
import app.feed.list.ItemClickSupport;
import app.feed.list2.ExploreAdapter;
import app.feed.list2.HomeAdapter;

/** The launcher screen: the home and explore lists, and the module screens opened from them. */
public class MainActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public RecyclerView homeRecycler;
    public HomeData homeData;
    public HomeAdapter homeAdapter;
    public ExploreData exploreData;
    public ExploreAdapter exploreAdapter;
    public View bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bottomBar = findViewById(R.id.bottom_bar);

        homeRecycler = findViewById(R.id.home_recycler);
        homeRecycler.setLayoutManager(new LinearLayoutManager(this));
        homeData = new HomeData(appContext);
        homeAdapter = new HomeAdapter(appContext, homeData, homeData.load(), R.layout.explore_home_list_item, false, appContext.theme.isDark());
        homeData.adapter = homeAdapter;
        exploreData = new ExploreData(appContext);
        exploreAdapter = new ExploreAdapter(appContext, exploreData, exploreData.load(), R.layout.explore_home_list_item);
        homeRecycler.setAdapter(homeAdapter);
        ItemClickSupport.from(homeRecycler).setOnItemClickListener((recyclerView, position, v) -> onListItemClick(position));
        findViewById(R.id.bottom_bar_home).setOnClickListener(v -> showList(homeAdapter));
        findViewById(R.id.bottom_bar_explore).setOnClickListener(v -> showList(exploreAdapter));
    }

    private void showList(RecyclerView.Adapter<?> adapter) {
        homeRecycler.setAdapter(adapter);
    }

    private void onListItemClick(int position) {
    }
}
