/*
 * Lets the user rename a file or folder: it prefills the current name, checks the new name, asks
 * the server whether that name is already taken, and then creates the entry under the new name.
 * Name checks and the conflict lookup run when Rename is pressed; EntryLoader and EntryCreateTask
 * report back through callbacks. For entries that are not local-only, the old path's transfer is
 * replaced by one for the new path. The OK button is enabled only while the trimmed text is
 * non-empty.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.Lists;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.ConflictException;
import com.quanoren.aw.android.fts.BaseTransferItem;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.EntryCreateTask;
import com.quanoren.aw.android.ui.task.EntryLoader;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.filenames.FileNames;
import com.quanoren.filenames.InvalidNameException;

import java.util.LinkedList;
import java.util.List;

public class RenameDialog extends BaseDialog implements TextWatcher {
	private EditText nameEditText;
	private Button okButton;
	private final FolderCreatedListener refresher;
	/**
	 * Full path of the entry being renamed; show() splits it into parentPath and currentName.
	 */
	private final String path;
	private final boolean localOnly;
	private final FileTransferService transferService;
	private String currentName;
	private final EntryItem entryBean;
	private String parentPath;

	public RenameDialog(AppCompatActivity activity, FolderCreatedListener refresher,
						String path, boolean localOnly, FileTransferService transferService, EntryItem entry) {
		super(activity);
		this.refresher = refresher;
		this.path = path;
		this.localOnly = localOnly;
		this.transferService = transferService;
		this.entryBean = entry;
	}

	public void show() {
		final View view =
				(getActivity()).getLayoutInflater().inflate(R.layout.edit_text_dialog, null);
		// Splits at the last '/'. For example, "/docs/report.pdf" gives currentName "report.pdf"
		// and parentPath "/docs/".
		currentName = path.substring(path.lastIndexOf("/") + 1);
		parentPath = path.substring(0, path.lastIndexOf("/") + 1);

		Entry.EntryType type = entryBean.getEntry().getType();

		builder.setView(view);
		builder.setTitle(R.string.renameDialog_renameButton);
		builder.setMessage(String.format(activity.getString(R.string.renameDialog_Message), currentName));
		nameEditText = (EditText) view.findViewById(R.id.editText);
		nameEditText.setText(currentName);
		nameEditText.setHint(R.string.renameDialog_hint);
		switch(type) {
		case DIRECTORY:
			nameEditText.selectAll();
			break;
		// For files only the part before the last dot is selected, so "report.pdf" selects
		// "report" and typing keeps the extension; a name with no dot is fully selected.
		case FILE:
			int end = currentName.lastIndexOf('.');
			if(end >= 0) {
				nameEditText.setSelection(0, end);
			} else {
				nameEditText.selectAll();
			}
			break;
		}
		this.nameEditText.addTextChangedListener(this);
		// When the hardware keyboard is hidden, the soft keyboard is requested on each focus
		// change. The request is posted to the view so it runs after the focus change has been
		// handled.
		if(FileUtils.getHardKeyboardState(this.activity) == Configuration.HARDKEYBOARDHIDDEN_YES) {
			this.nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					nameEditText.post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager) activity
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
						}
					});
				}

			});
		}
		this.nameEditText.requestFocus();
		builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing
			}
		}).setPositiveButton(R.string.renameDialog_renameButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String newName = nameEditText.getText().toString();
				if(newName == null && newName.isEmpty()) {
					return;
				}
				// A name is valid only if FileNames.validate does not throw and FileUtils finds no
				// illegal character; a thrown InvalidNameException leaves it invalid.
				boolean isNameValid = false;
				try {
					FileNames.validate(newName);
					isNameValid = !FileUtils.containsIllegalChar(newName);
				} catch(InvalidNameException e) {
					// failed validation
				}
				if(isNameValid) {
					// The new path is built under PathUtils.getParentPath(path) and looked up; an
					// empty result means no entry has that name yet.
					String realParentPath = PathUtils.getParentPath(path);
					List<String> entryPaths = new LinkedList<>();
					entryPaths.add(PathUtils.joinPath(realParentPath, newName));
					(new EntryLoader(activity,  new Callback<List<Entry>>() {
						@Override
						public void onSuccess(List<Entry> result) {
							// check if the loaded entrylist(result) is empty. if it is empty then no entry found with
							// the new name. Proceed with creating entry
							if(result.isEmpty()) {
								(new EntryCreateTask(activity, new Callback<Boolean>() {
									@Override
									public void onSuccess(Boolean created) {
										// Only an explicit TRUE counts as success; queueRename
										// runs only for entries that are not local-only, and the
										// refresher is called after it.
										if(Boolean.TRUE.equals(created)) {
											if(!localOnly) {
												queueRename(currentName, parentPath, newName);
											}
											refresher.onFolderCreated();
										}
									}

									@Override
									public void onError(ApiException error) {
										ErrorDialogs.showError(activity, error);
									}
								}, entryBean.getEntry(), path, newName)).execute();
							}
							else {
								// An existing entry with the new name is reported as a conflict
								// without creating anything.
								ErrorDialogs.showError(activity, new ConflictException());
							}
						}

						@Override
						public void onError(ApiException e) {
							ErrorDialogs.showError(activity, e);
						}
					}, entryPaths)).execute();
				}
				else {
					(new MessageDialog(activity,
							String.format(activity.getString(R.string.renameDialog_invalidRenameMessage), newName), false)).show();
				}
			}
		});
		// The refresher is called once as soon as the dialog appears. OK is disabled after
		// showing, because the button only exists once the dialog is shown.
		AlertDialog dialog = builder.show();
		refresher.onFolderCreated();
		this.okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		this.okButton.setEnabled(false);
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		//We don't care
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		//We don't care
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Whitespace-only text keeps OK disabled. The prefilled name also leaves it disabled until
		// the text is edited.
		boolean okEnabled = this.nameEditText.getText().toString().trim().length() > 0;
		this.okButton.setEnabled(okEnabled);
	}

	/**
	 * The path parameter here receives parentPath, so path + currentName is the old full path and
	 * path + newName the new one. The old transfer is removed and a new item is added with the
	 * same id, parent id and size under the new path. Since this runs only when localOnly is
	 * false, the entry is always marked selected.
	 */
	private void queueRename(String currentName, String path, String newName) {
		transferService.removeTransfer(path + currentName);
		List<BaseTransferItem> list = Lists.newArrayListWithCapacity(1);
		final String newPath = path + newName;
		final long size = entryBean.getEntry().getSize();
		final String uniqueId = entryBean.getEntry().getUniqueId();
		final String parentId = entryBean.getEntry().getParentUniqueId();
		list.add(new BaseTransferItem() {
			@Override
			public String getName() {
				return newPath;
			}

			@Override
			public String getUniqueId() {
				return uniqueId;
			}

			@Override
			public String getParentId() {
				return parentId;
			}

			@Override
			public long getSize() {
				return size;
			}
		});
		entryBean.setSelected(!localOnly);
		transferService.addTransfers(list);
	}
}
