/*
 * Builds one ForumAccountFragment in this fragment's child fragment manager once the activity
 * exists, and passes it the module id. onCreateView reads moduleId from the arguments, and that
 * runs before onActivityCreated posts the Runnable that creates the child, so the id is set by
 * then. onResume makes the menu visible and registers a callback with the hosting MainActivity.
 */
package app.forum.statistics;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.leicester.news.football.R;

import app.callback.ActivityFragmentCallback;
import app.util.ErrorLogger;

/**
 * Hosts a single ForumAccountFragment in forum_browse_root_frame and forwards its "ModuleId"
 * argument to that child as "ARG_MODULE_ID".
 */
public class ForumBrowseHostFragment extends Fragment {

    private ApplicationContext appContext;

    private long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Handler handler = new Handler();
            // A zero delay still defers the transaction until the current lifecycle callback has
            // returned to the main looper.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be removed before the posted Runnable runs, and using the
                    // child manager then would fail.
                    if (!isAdded()) return;
                    // The child manager restores its fragments after recreation, so this tag
                    // lookup keeps a second child from being added.
                    Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                    if (fragment == null) {
                        fragment = new ForumAccountFragment();
                        Bundle args = new Bundle();
                        args.putLong("ARG_MODULE_ID", moduleId);
                        fragment.setArguments(args);
                        fragment.setRetainInstance(true);
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    }
                }
            }, 0);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set Context
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing "ModuleId" key gives 0, and null arguments throw here.
        moduleId = getArguments().getLong("ModuleId");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            MainActivity activity = (MainActivity) getActivity();
            // A host that is not a MainActivity throws ClassCastException here, which is logged
            // and does not crash.
            activity.setFragmentCallback(new ActivityFragmentCallback(activity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
