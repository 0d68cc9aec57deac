/*
 * Asks for confirmation with text from DeleteConfirmationMessages. On OK it starts a CopyFilesTask
 * with the activity, the path, the items and the transfer service. When the task succeeds, the
 * item list is passed back through DeleteItemsListener.onItemsDeleted, and task errors are shown
 * by ErrorDialogs. Cancel only closes the dialog.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.CopyFilesTask;
import com.quanoren.aw.android.util.ErrorDialogs;

import java.util.List;

public class DeleteItemsDialog extends BaseDialog {
    private final DeleteItemsListener listener;
    private final String path;
    private final List<EntryItem> items;
    private final FileTransferService transferService;

    public DeleteItemsDialog(AppCompatActivity activity, DeleteItemsListener listener, List<EntryItem> items, String path,
                             FileTransferService transferService) {
        super(activity, R.drawable.ic_alert_dialog, R.string.contextualAction_delete);
        this.items = items;
        this.path = path;
        this.listener = listener;
        this.transferService = transferService;
    }

    public void show() {
        // Favorite is false, so the unfavorite file wording never appears here. An empty item list
        // gives a null message.
        builder.setMessage(DeleteConfirmationMessages.buildDeleteMessage(activity, items, false))
                .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //do nothing
                    }
                })
                .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CopyFilesTask task = new CopyFilesTask(activity, new Callback<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                                // The listener gets the same list object this dialog was built
                                // with.
                                listener.onItemsDeleted(items);
                            }

                            @Override
                            public void onError(ApiException error) {
                                ErrorDialogs.showError(activity, error);
                            }
                        }, path, items, transferService);
                        task.start();
                    }
                })
                .show();
    }
}
