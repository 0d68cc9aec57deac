/*
 * Saves content shared from another app to a chosen server folder: a single stream, several
 * streams, or plain text. onCreate reads the launch intent into files (display name to content
 * Uri) or sharedText, and the save button checks the names, renames a lone file to the typed name
 * and starts an EntryLoader for the destination paths. Its callback stores the names of existing
 * file entries in existingFiles, and checkExistingFiles then either asks before overwriting or
 * goes straight to uploadFiles or uploadSharedText. uploadFiles rejects blacklisted or oversized
 * files, copies the streams with MultiUploadTask and queues the copies on the shared
 * FileTransferService. It also registers a listener for each copy that deletes the temporary file
 * when its transfer completes or fails.
 */
package com.quanoren.aw.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.collect.ImmutableList;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.fts.TransferItem;
import com.quanoren.aw.android.fts.TransferListener;
import com.quanoren.aw.android.fts.TransferListenerFactory;
import com.quanoren.aw.android.ui.dialog.DialogButtonListener;
import com.quanoren.aw.android.ui.dialog.DialogDismissListener;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.EntryLoader;
import com.quanoren.aw.android.ui.task.MultiUploadTask;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.filenames.FileNames;
import com.quanoren.filenames.InvalidNameException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectFileUploadActivity extends BaseActivity
                                  implements TextWatcher, View.OnClickListener, DialogDismissListener, DialogButtonListener
{
	private static final TaggedLogger LOG = TaggedLogger.create("SaveToAwDialog");

	/**
	 * Request code that ties the destination picker started in onClick to its result in
	 * onActivityResult.
	 */
	private static final int ACTIVITY_SELECT_DESTINATION = 1;

	/**
	 * Server folder that uploads go into, "/" meaning the root; set from the "currentDirectory"
	 * extra or from the picker result.
	 */
	private String destinationPath = "/";

	/**
	 * Last path component of the destination, shown on the destination button and passed back to
	 * the picker; null, empty or "/" shows the app name.
	 */
	private String destinationName = "/";

	private Button destinationButton;

	private Button saveButton;

	private Button cancelButton;

	private EditText nameText;

	/**
	 * Filled by the EntryLoader callback with the existing file entries at the destination, keyed
	 * by name; null until the first lookup succeeds, and read by getExistingFiles, the uploads and
	 * the version lookup for text.
	 */
	private ContentValues existingFiles;

	private Intent launchIntent;

	/**
	 * Set only for ACTION_SEND without a stream; a non-null value selects the text upload path
	 * when files is empty.
	 */
	private String sharedText;

	/**
	 * Display name to content Uri; keys are unique because onCreate rejects duplicates, and the
	 * map stays empty for a text share or ACTION_MAIN.
	 */
	private HashMap<String, Uri> files;

	private ArrayList<Entry> entries = new ArrayList<Entry>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without a stored auth token the user is sent to registration, and the return keeps the
		// rest of setup from running on a finishing activity.
		if (!PrivatePreferences.getInstance(getApplicationContext()).hasAuthToken())
		{
			startActivity(new Intent(this, RegistrationActivity.class));
			finish();
			return;
		}

		// Views must exist before the intent is handled, since every branch below sets the text or
		// visibility of nameText.
		initViews();

		launchIntent = getIntent();
		String actionString = launchIntent.getAction();

		files = new HashMap<>();

		if (actionString.equals(android.content.Intent.ACTION_SEND))
		{
			// In a single share a stream takes precedence over any EXTRA_TEXT.
			Uri sharedUri = launchIntent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);

			if (sharedUri == null)
			{
				sharedText = launchIntent.getStringExtra(android.content.Intent.EXTRA_TEXT);

				if (sharedText != null)
				{
					// The name field is still empty here, so the save button starts disabled until
					// the user types a name for the text.
					updateSaveButton();
				}
				else
				{
					showErrorAndFinish(getString(R.string.openInDialog_missingTextAndFileMessage));
				}
			}
			else
			{
				// The display name becomes both the map key and the editable starting name.
				String filename = FileUtils.getDisplayName(this, sharedUri);
				LOG.log(LogLevel.DEBUG, "Added for upload to HCP Anywhere: %s", filename);
				files.put(filename, sharedUri);
				nameText.setText(filename);
			}
		}
		else if (actionString.equals(android.content.Intent.ACTION_SEND_MULTIPLE))
		{
			ArrayList<Uri> sharedFiles = launchIntent.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);
			if (sharedFiles != null)
			{
				boolean missingFilename = false;
				boolean duplicateNames = false;

				// The loop stops at the first missing or duplicate name, so two shared photos both
				// called "image.jpg" end in the duplicate error, and the activity finishes once
				// the dialog is closed.
				for(Uri file : sharedFiles)
				{
					String filename = FileUtils.getDisplayName(this, file);
					if((filename == null) || (filename.isEmpty()))
					{
						missingFilename = true;
						break;
					}
					else if(files.containsKey(filename))
					{
						duplicateNames = true;
						break;
					}
					else
					{
						LOG.log(LogLevel.DEBUG, "Added for upload to HCP Anywhere: %s", filename);
						files.put(filename, file);
					}
				}

				if(missingFilename)
				{
					showErrorAndFinish(getString(R.string.openInDialog_missingFilenameMessage));
				}
				else if(duplicateNames)
				{
					showErrorAndFinish(getString(R.string.openInDialog_duplicateFilenameMessage));
				}
				else if(files.size() == 1)
				{
					String filename = files.keySet().iterator().next();
					nameText.setText(filename);
				}
				else
				{
					// Several files keep their own names, so the field and its label are hidden;
					// updateSaveButton then leaves the button as it is.
					nameText.setVisibility(View.GONE);
					findViewById(R.id.name).setVisibility(View.GONE);
				}
			}
			else
			{
				showErrorAndFinish(getString(R.string.openInDialog_sendOneItemMessage));
			}
		}
		else if(actionString.equals(android.content.Intent.ACTION_MAIN))
		{
			LOG.log(LogLevel.INFO, "Nothing has been shared!");
		}

		// A caller may pass a starting folder; without it the upload goes to the root.
		String defaultDestination = launchIntent.getStringExtra("currentDirectory");
		if(defaultDestination != null)
		{
			destinationPath = defaultDestination;
			destinationName = PathUtils.getFileName(defaultDestination);

			setDestinationLabel(destinationName);
		}

		if(nameText.getVisibility() == View.VISIBLE)
		{
			// When FileUtils.getHardKeyboardState returns 2, focusing the name field forces the
			// soft keyboard to stay visible.
			if (FileUtils.getHardKeyboardState(this) == 2)
			{
		        nameText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		        {
		            @Override
		            public void onFocusChange(View v, boolean hasFocus)
		            {
		                if(hasFocus)
		                {
		                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		                }

		            }
		        });
			}
			nameText.requestFocus();
			if(!nameText.getText().toString().isEmpty())
			{
				// Preselect the name without its extension
				int dotPosition = nameText.getText().toString().lastIndexOf('.');
				// For "report.final.pdf" lastIndexOf returns 12, so "report.final" is selected; a
				// name with no dot is selected whole.
				if(dotPosition != -1)
				{
					nameText.setSelection(0, dotPosition);
				}
				else
				{
					nameText.selectAll();
				}
			}
		}
	}

	/**
	 * Inflates the layout and wires this activity as the text watcher for the name and the click
	 * listener of all three buttons.
	 */
	public void initViews()
	{
		setContentView(R.layout.openin_saveto_dialog);

		nameText = (EditText) findViewById(R.id.txtName);
		nameText.addTextChangedListener(this);

		destinationButton = (Button) findViewById(R.id.btnDestination);
		saveButton = (Button) findViewById(R.id.btnSave);
		cancelButton = (Button) findViewById(R.id.btnCancel);

		destinationButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * The activity ends only when the user taps the close button of this dialog.
	 */
	public void showErrorAndFinish(String err)
	{
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_alert_dialog)
			.setTitle(getText(R.string.errorMessageBox_title).toString())
			.setMessage(err)
			.setPositiveButton(R.string.dialog_close_button, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			})
			.show();
	}

	/**
	 * Save is enabled only for a name with something besides whitespace, so "  " keeps it
	 * disabled; with the field hidden the button is not touched.
	 */
	private void updateSaveButton()
	{
		if(nameText.getVisibility() != View.GONE)
		{
			boolean enabled = (nameText.getText().toString().trim().length() > 0);

			saveButton.setEnabled(enabled);
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		updateSaveButton();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.btnCancel:
			finish();
			break;
		case R.id.btnDestination:
			// The current destination is handed to the picker so it opens there; the choice comes
			// back through onActivityResult.
			Intent intent = new Intent(this, OpenInActivity.class);
			intent.putExtra("currentDirectory", destinationName);
			intent.putExtra("currentDirectoryPath", destinationPath);
			startActivityForResult(intent, ACTIVITY_SELECT_DESTINATION);
			break;
		case R.id.btnSave:
			{
				boolean invalidFile = false;
				String invalidFilename = "";

				// With several files each display name is checked and the first invalid one is
				// reported; otherwise the typed name is checked, which also covers a text share
				// where files is empty.
				if (files.size() > 1)
				{
					for (String key : files.keySet())
					{
						if (isInvalidFileName(key))
						{
							invalidFile = true;
							invalidFilename = key;
							break;
						}
					}
				}
				else
				{
					invalidFilename = nameText.getText().toString();
					invalidFile = isInvalidFileName(invalidFilename);
				}

				if (invalidFile)
				{
					MessageDialog dialog = new MessageDialog(this, String.format(
					        getString(R.string.openInDialog_invalidFilenameMessage), invalidFilename), false);
					dialog.show();
					return;
				}
				else if (files.size() == 1)
				{
					// A single file is saved under the name entered by the user
					String name = null;
					// The map holds exactly one entry here, so the loop just yields its only key,
					// which is then replaced by the typed name while keeping the Uri.
					for (String key : files.keySet())
					{
						name = key;
					}
					Uri uri = files.remove(name);
					files.put(nameText.getText().toString(), uri);
				}

				// Disabled so a second tap cannot start another lookup; onError or
				// checkExistingFiles turns it back on.
				saveButton.setEnabled(false);

				ImmutableList.Builder<String> filesBuilder = ImmutableList.builder();
				for (String filename : files.keySet())
				{
					// Builds full server paths, e.g. destinationPath "/Docs" and "a.txt" give
					// "/Docs/a.txt"; for a text share files is empty and so is this list.
					File destFile = new File(destinationPath, filename);
					filesBuilder.add(destFile.toString());
				}
				ImmutableList<String> destinationFiles = filesBuilder.build();

				EntryLoader handler = new EntryLoader(this, new Callback<List<Entry>>()
				{
					@Override
					public void onSuccess(List<Entry> result)
					{
						// Only FILE entries are kept, so a folder sharing a name with an upload is
						// not treated as a conflict.
						existingFiles = FileUtils.toContentValues(filterFiles(result));
						checkExistingFiles();
					}

					@Override
					public void onError(ApiException e)
					{
						saveButton.setEnabled(true);
						ErrorDialogs.showError(DirectFileUploadActivity.this, e);
					}
				}, destinationFiles);
				handler.start();

				break;
			}
		}
	}

	/**
	 * A name is invalid when FileNames.validate throws or FileUtils finds an illegal character; it
	 * has to pass both checks.
	 */
	private boolean isInvalidFileName(String filename)
	{
		try
		{
			FileNames.validate(filename);
			return FileUtils.containsIllegalChar(filename);
		}
		catch(InvalidNameException e)
		{
			return true;
		}
	}

	/**
	 * Conflicts lead to the overwrite question, otherwise an empty files map means text and a
	 * non-empty one means files; the button is re-enabled right away, whatever the dialog later
	 * decides.
	 */
	private void checkExistingFiles()
	{
		final List<String> existing = getExistingFiles();

		if(existing.size() > 0)
		{
			showOverwriteDialog(existing);
		}
		else if(files.isEmpty())
		{
			uploadSharedText();
		}
		else
		{
			uploadFiles();
		}

		saveButton.setEnabled(true);
	}

	/**
	 * An empty or missing folder name from the picker resets the path to the root; the label is
	 * set first and handles the null case itself.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == ACTIVITY_SELECT_DESTINATION)
		{
			if (resultCode == RESULT_OK)
			{
				destinationName = intent.getStringExtra("currentDirectory");
				setDestinationLabel(destinationName);

				if (destinationName != null && !destinationName.isEmpty())
				{
					destinationPath = new File(intent.getStringExtra("currentDirectoryPath")).getPath();
				}
				else
				{
					destinationPath = "/";
				}
			}
		}
	}

	public void setDestinationLabel(String dirName)
	{
		if(dirName != null && !dirName.isEmpty() && !dirName.equals("/"))
		{
			destinationButton.setText(dirName);
		}
		else
		{
			destinationButton.setText(getString(R.string.app_name));
		}
	}

	/**
	 * Compares existing names with what is being saved: the typed name when files is empty,
	 * otherwise the file keys, which for a single file already hold the typed name. Existing
	 * {a.txt, b.txt} against files {b.txt, c.txt} gives [b.txt].
	 */
	public List<String> getExistingFiles()
	{
		List<String> existing = new ArrayList<String>();

		for(String name : existingFiles.keySet())
		{
			if(files.size() <= 0)
			{
				if(nameText.getText().toString().equals(name))
				{
					existing.add(name);
				}
			}
			else
			{
				if(files.keySet().contains(name))
				{
					existing.add(name);
				}
			}
		}

		return existing;
	}

	public void showOverwriteDialog(List<String> existing)
	{
		String message1 = null;
		// The multiple-file message is formatted with the number of conflicts and the number of
		// files being saved, e.g. 2 and 5.
		if (files.size() > 1)
		{
			message1 = String.format(getString(R.string.overwriteDialog_multipleFileMessage),
			                        existing.size(),
			                        files.size());
		}
		else
		{
			message1 = getString(R.string.overwriteDialog_singleFileMessage);
		}

		String message2 = null;
		if (existing.size() > 1)
		{
			message2 = String.format(getString(R.string.overwriteDialog_multipleFileQuestion), existing.size());
		}
		else
		{
			message2 = getString(R.string.overwriteDialog_singleFileQuestion);
		}

		new AlertDialog.Builder(this)
		.setMessage(Joiner.on(" ").join(message1, message2))
		.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		})
		.setPositiveButton(R.string.overwriteDialog_overwriteButton, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (files.size() <= 0)
				{
					uploadSharedText();
				}
				else
				{
					uploadFiles();
				}
			}
		}).show();
	}

	private void uploadFiles()
	{
		// The first pass counts blacklisted names and remembers the first one, and it checks sizes
		// only for names that are not blacklisted; any error shows one dialog and uploads nothing,
		// and blacklist errors take precedence over size.
		int blacklistedExtensionCount = 0;
		boolean fileTooLarge = false;
		String blacklistedFilename = null;

		for(Map.Entry<String, Uri> entry : files.entrySet())
		{
			boolean blacklisted = FileUtils.matchesSettingsEntry(this, entry.getKey());
			if(blacklisted)
			{
				if(blacklistedExtensionCount == 0)
				{
					blacklistedFilename = entry.getKey();
				}
				++blacklistedExtensionCount;
			}
			else
			{
				// Once one file is too large, no more sizes are looked up.
				if(!fileTooLarge)
				{
					long fileSize = FileUtils.getFileSize(this, entry.getValue());
					long largestFile = getFileTransferService().getMaxFileSize();

					if(fileSize > largestFile)
					{
						fileTooLarge = true;
					}
				}
			}
		}

		if(blacklistedExtensionCount == 1)
		{
			String message = getString(R.string.content_blacklist_one_extension, blacklistedFilename);
			MessageDialog dialog = new MessageDialog(this, message, true);
			dialog.show();
		}
		else if(blacklistedExtensionCount > 1)
		{
			String message = getString(R.string.content_blacklist_multiple_extensions);
			MessageDialog dialog = new MessageDialog(this, message, true);
			dialog.show();
		}
		else if(fileTooLarge)
		{
			String message = getString(R.string.uploadNotification_failedText,
			                           getString(R.string.file_too_large));
			MessageDialog dialog = new MessageDialog(this, message, true);
			dialog.show();
		}
		else
		{
			// The progress dialog covers MultiUploadTask copying the shared streams; each result
			// maps a name to a pair whose first element is the local copy.
			final ProgressDialog progress = ProgressDialog.show(this,
			                                          getString(R.string.app_name),
			                                          getString(R.string.uploadNotification_uploadingInfo));
			final MultiUploadTask handler =
			            new MultiUploadTask(this,
			                                    new Callback<Map<String, Pair<File, String>>>()
			        {
			            @Override
			            public void onSuccess(Map<String, Pair<File, String>> copiedFiles)
			            {
			                try
			                {
			                    getFileTransferService().uploadFiles(copiedFiles, destinationPath, existingFiles);
			                    for(Map.Entry<String, Pair<File, String>> file : copiedFiles.entrySet())
			                    {
			                        Pair<File, String> localFile = file.getValue();
			                        // Each copy gets a cleanup listener tied to its destination
			                        // path, so the temporary file is deleted when that transfer
			                        // ends.
			                        registerTempFileCleanup(file.getKey(), localFile.first);
			                    }
			                    // The screen closes only after the upload is queued.
			                    finish();
			                }
			                finally
			                {
			                    // In finally so the progress dialog is dismissed even if handing
			                    // the files to the service throws.
			                    progress.dismiss();
			                }
			            }

			            @Override
			            public void onError(ApiException e)
			            {
			                progress.dismiss();
			                ErrorDialogs.showError(DirectFileUploadActivity.this, e);
			            }
			        },
			            files);
			handler.start();
		}
	}

	/**
	 * Only getName carries data, the full destination path built the same way as the lookup list
	 * in onClick; the other members return empty or zero.
	 */
	private void registerTempFileCleanup(final String filename, File tempFile)
	{
		TransferItem file = new TransferItem()
		{
			@Override
			public String getUniqueId()
			{
				return "";
			}

			@Override
			public String getParentId()
			{
				return "";
			}

			//TODO - is this what we want?
			@Override
			public long getSize()
			{
				return 0;
			}

			@Override
			public String getName()
			{
				return new File(destinationPath, filename).toString();
			}
		};

		getFileTransferService().registerCallbacks(Collections.singletonList(file), createCleanupListenerFactory(tempFile, this));
	}

	private void uploadSharedText()
	{
		// With sharedText null nothing happens and the activity stays open; otherwise it finishes,
		// even when no name was entered and nothing was uploaded.
		if(sharedText != null)
		{
			if (!Strings.isNullOrEmpty(nameText.getText().toString()))
			{
				// The version is looked up from the existing entry with the same name.
				// ContentValues returns null when there is none.
				uploadTextFile(new File(destinationPath, nameText.getText().toString()).toString(),
						 (String) existingFiles.get(nameText.getText().toString()),
						 null,
						 null,
						sharedText);
			}

			finish();
		}
	}

	/**
	 * Starts the upload, then registers a cleanup listener for destFile; with a null tempFile the
	 * listener only broadcasts on error.
	 */
	public void uploadTextFile(String destFile, String version, File tempFile, String localPath, String text)
	{
		// Shared text comes with no temporary file, so there is no Uri and nothing to clean up.
		getFileTransferService().uploadFile(destFile, version, tempFile != null ? Uri.fromFile(tempFile) : null, localPath, text);
		final String fileName = destFile;
		TransferItem file = new TransferItem()
		{
			@Override
			public String getUniqueId()
			{
				return "";
			}

			@Override
			public String getParentId()
			{
				return "";
			}

			//TODO - is this what we want?
			@Override
			public long getSize()
			{
				return 0;
			}

			@Override
			public String getName()
			{
				return fileName;
			}
		};

		getFileTransferService().registerCallbacks(Collections.singletonList(file), createCleanupListenerFactory(tempFile, this));
	}

	private FileTransferService getFileTransferService()
	{
		// The transfer service belongs to the application object, so uploads queued here outlive
		// this activity's finish.
		return ((HcpAnywhereApplication) getApplication()).getFileTransferService();
	}

	/**
	 * Keeps the entries of type FILE in their original order.
	 */
	private List<Entry> filterFiles(List<Entry> entries)
	{
		List<Entry> files = new ArrayList<Entry>();

		for (Entry entry : entries)
		{
			if (entry.getType().equals(Entry.EntryType.FILE))
			{
				files.add(entry);
			}
		}

		return files;
	}

	/**
	 * Re-checks the save button whenever a MessageDialog closes, whichever button was used.
	 */
	@Override
	public void onDialogDismissed()
	{
		updateSaveButton();
	}

	@Override
	public void onPositiveClick()
	{
		onDialogDismissed();
	}

	@Override
	public void onNegativeClick()
	{
		onDialogDismissed();
	}

	/**
	 * Every listener made by this factory deletes the same temporary file, whatever tag it is
	 * created for.
	 */
	private TransferListenerFactory<TransferItem> createCleanupListenerFactory(final File tempFile, final Activity activity)
	{
		return new TransferListenerFactory<TransferItem>()
		{
			@Override
			public TransferListener createListener(TransferItem tag)
			{
				return new UploadCleanupListener(tempFile, activity);
			}
		};
	}

	// Deletes the temporary copy once its upload has finished or failed
	private static class UploadCleanupListener implements TransferListener
	{
		private final File tempFile;

		private final Activity activity;

		UploadCleanupListener(File tempFile, Activity activity)
		{
			this.tempFile = tempFile;
			this.activity = activity;
		}

		@Override
		public void onUploadProgress(long value)
		{
		}

		@Override
		public void onDownloadProgress(long value)
		{
		}

		@Override
		public void onUploadStarted(long totalBytes, long bytesCopied)
		{
		}

		@Override
		public void onDownloadStarted(long totalBytes, long bytesCopied)
		{
		}

		@Override
		public void onUploadQueued()
		{
		}

		@Override
		public void onComplete(Uri uri, Entry file)
		{
			if (tempFile != null) tempFile.delete();
		}

		@Override
		public void onError(Exception e)
		{
			// Broadcasts "upload-file-failed" locally so receivers in the app can react, then
			// removes the temporary copy just as on success.
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("upload-file-failed"));
			if (tempFile != null) tempFile.delete();
		}

		@Override
		public void onErrorMessage(Exception e, String url)
		{
		}

		@Override
		public void onDownloadQueued()
		{
		}
	}
}
