/*
 * Reports an error for a cached file and offers to open the cached copy. The exception is turned
 * into text by ErrorDialogs and placed into a view-cache-file message. The positive button opens
 * the cache file's local path with ActivityHelper.openFile, and cancel only closes the dialog.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.cache.CacheFile;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.android.util.ErrorDialogs;

public class CacheFileDialog extends BaseDialog {
    private final CacheFile cacheFile;
    private final Exception exception;

    public CacheFileDialog(AppCompatActivity activity, CacheFile cacheFile, Exception e) {
        super(activity, R.drawable.ic_alert_dialog, R.string.viewCacheFileDialog_viewButton);
        this.cacheFile = cacheFile;
        exception = e;
    }

    public void show() {
        String message = ErrorDialogs.getErrorMessage(activity, exception);

        // The error text fills the format argument of the view message.
        builder.setMessage(activity.getString(R.string.viewCacheFileDialog_viewMessage, message))
                .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                })
                .setPositiveButton(R.string.viewCacheFileDialog_viewButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The stored local path is parsed as a Uri before it is handed to the
                        // opener.
                        ActivityHelper.openFile(activity, Uri.parse(cacheFile.getLocalPath()));
                    }
                })
                .show();
    }
}
