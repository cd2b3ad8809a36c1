package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the app's change broadcasts (appContext.downloadAction) on to a list. */
public class DownloadReceiver extends BroadcastReceiver {
    private final RefreshListener listener;

    public DownloadReceiver(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onStatus(intent);
    }
}
