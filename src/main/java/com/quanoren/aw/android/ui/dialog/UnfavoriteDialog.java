/*
 * Asks the user to confirm removing entries from favorites. On OK it removes their transfers from
 * the file transfer service, using keys built from the folder path and the entries, and then
 * passes the same entries to the UnfavoriteListener. Cancel makes no changes.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.util.ActivityHelper;

import java.util.List;

public class UnfavoriteDialog extends BaseDialog {

	private final List<EntryItem> entries;
	private final String path;
	private final UnfavoriteListener listener;
	private final FileTransferService transferService;

	public UnfavoriteDialog(AppCompatActivity activity, UnfavoriteListener listener,
							List<EntryItem> entries, String path, FileTransferService transferService) {
		super(activity, R.drawable.ic_alert_dialog, R.string.contextualAction_unfavorite);
		this.entries = entries;
		this.path = path;
		this.listener = listener;
		this.transferService = transferService;
	}

	public void show() {
		// The confirmation text comes from the delete-message builder with its flag set to true.
		builder.setMessage(DeleteConfirmationMessages.buildDeleteMessage(activity, entries, true))
					.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		}).setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Transfers are removed before the listener is called, so the listener sees the
				// entries after their transfers have been removed.
				transferService.removeTransfers(ActivityHelper.collectEntryKeys(path, entries));
				listener.onUnfavorited(entries);
			}
		}).show();
	}
}
