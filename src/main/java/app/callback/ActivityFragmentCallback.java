package app.callback;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/**
 * Hands the activity results MainActivity receives to the module screen's fragment and its child
 * fragments (they start screens through the activity, so the results come back there).
 */
public class ActivityFragmentCallback {
    /** ForumAccountFragment's sign-in request, and the reload request the forum fragments answer. */
    private static final int REQUEST_SIGN_IN = 3;
    private static final int REQUEST_RELOAD = 111;

    private final Fragment fragment;

    public ActivityFragmentCallback(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!fragment.isAdded())
            return;
        // A sign-in changes what the account screen shows: it reloads as for request 111.
        if (requestCode == REQUEST_SIGN_IN && resultCode == Activity.RESULT_OK)
            requestCode = REQUEST_RELOAD;
        fragment.onActivityResult(requestCode, resultCode, data);
        for (Fragment child : fragment.getChildFragmentManager().getFragments())
            child.onActivityResult(requestCode, resultCode, data);
    }
}
