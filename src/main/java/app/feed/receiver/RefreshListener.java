/*
 * Receives each Intent that DownloadReceiver gets, passed on unchanged.
 */
package app.feed.receiver;

import android.content.Intent;

public interface RefreshListener {
    void onStatus(Intent intent);
}
