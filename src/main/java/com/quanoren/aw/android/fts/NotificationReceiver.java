/*
 * Handles taps on transfer notifications. It forwards the notification id and action to the
 * FileTransferService, then opens the directory listing at the directory carried in the intent for
 * a "click" action, or the favorites screen for "add_favorite". Other actions only reach the
 * service.
 */
package com.quanoren.aw.android.fts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;
import com.quanoren.aw.android.ui.activity.FavoritesActivity;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to -1 when the intent carries no id.
        int transferId = intent.getIntExtra("notification_id", -1);
        FileTransferService service = getFileTransferService(context);
        if (service != null) {
            service.onNotificationAction(transferId, intent.getAction());
        }
        if (intent.getAction().equals("click")) {
            String currentDirectory = intent.getStringExtra("currentDirectory");
            Intent fileSelectIntent = new Intent(context, DirectoryListingActivity.class);
            // A receiver has no activity task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            fileSelectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fileSelectIntent.putExtra("currentDirectory", currentDirectory);
            context.startActivity(fileSelectIntent);
        } else if (intent.getAction().equals("add_favorite")) {
            Intent fileSelectIntent = new Intent(context, FavoritesActivity.class);
            fileSelectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fileSelectIntent);
        }
    }

    /**
     * Waits for the service through the application object; when it returns null, the forwarding
     * is skipped but the activities still open.
     */
    protected FileTransferService getFileTransferService(Context context) {
        return ((HcpAnywhereApplication) context.getApplicationContext()).waitForFileTransferService(true);
    }
}
