/*
 * Lets the user save content shared from another app (one file, several files or plain text) into
 * a folder chosen on the server. onCreate fills pendingUploads (target name to source Uri) or
 * sharedText from the incoming intent, and the destination button picks currentPath via
 * OpenInActivity. Save validates names, then an EntryLoader looks up files already at the target
 * paths into existingEntries. uploadPendingFiles asks before overwriting and then either uploads
 * the text or runs startUpload. startUpload copies the files with MultiUploadTask, hands them to
 * the FileTransferService and registers CleanupCallbacks that delete the copies once a transfer
 * ends.
 */
package com.quanoren.aw.android.ui.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.common.collect.ImmutableList;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.fts.BaseTransferItem;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.fts.TransferListener;
import com.quanoren.aw.android.fts.TransferListenerFactory;
import com.quanoren.aw.android.ui.dialog.DialogActionListener;
import com.quanoren.aw.android.ui.dialog.FolderCreatedListener;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.EntryLoader;
import com.quanoren.aw.android.ui.task.MultiUploadTask;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.filenames.FileNames;
import com.quanoren.filenames.InvalidNameException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SaveToAnywhereActivity extends BaseActivity implements TextWatcher,
        View.OnClickListener, DialogActionListener, FolderCreatedListener {
    /**
     * Tag used for every log line written by this screen.
     */
    private static final TaggedLogger logger = TaggedLogger.create("SaveToAwDialog");

    private Intent intent;
    private EditText nameEditText;
    private Button destinationButton;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Maps each target file name to the Uri it is read from; it stays empty when only text was
     * shared, and that emptiness is how later steps choose the text path.
     */
    private HashMap<String, Uri> pendingUploads;
    /**
     * Text from EXTRA_TEXT; it is set only when ACTION_SEND carries no stream.
     */
    private String sharedText;
    /**
     * Remote folder the uploads go into; "/" until onActivityResult returns a chosen folder.
     */
    private String currentPath = "/";
    private String destinationName = "/";
    private ContentValues existingEntries;//existing files of the destination directory, used to find name clashes.
    private ArrayList<Entry> entries = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes ahead of initViews,
        // which calls setContentView and then sets the left icon this feature enables.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        PrivatePreferences prefs = PrivatePreferences.getInstance(getApplicationContext());
        if (!prefs.hasAuthToken()) {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
        }
        // Builds the layout and assigns the views and listeners; every later use of nameEditText
        // and the buttons relies on this having run.
        initViews();

        intent = getIntent();
        String action = intent.getAction();


        pendingUploads = new HashMap<>();

        // Single file sharing
        if (action.equals(Intent.ACTION_SEND)){
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if(uri == null) {
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

                if (sharedText != null)
                    updateSaveButton();
                else
                    showError(getString(R.string.openInDialog_missingTextAndFileMessage));
            }
            else{
                String fileName = FileUtils.getDisplayName(this, uri);
                logger.log(LogLevel.DEBUG, "Added for upload to HCP Anywhere: %s", fileName);
                pendingUploads.put(fileName, uri);
                nameEditText.setText(fileName);
            }
        }
        // Multiple file sharing
        else if(action.equals(Intent.ACTION_SEND_MULTIPLE)){
            ArrayList<Uri> pendingUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if(pendingUris != null){
                boolean missingFilenames = false;
                boolean duplicateFilenames = false;
                // The loop stops at the first Uri with no display name or with a name already
                // taken, since names are map keys and two files cannot share one; the error dialog
                // then closes the task.
                for(Uri uri : pendingUris){
                    String fileName = FileUtils.getDisplayName(this, uri);

                    if(fileName == null || fileName.isEmpty()){
                        missingFilenames = true;
                        break;
                    }
                    if(pendingUploads.containsKey(fileName)){
                        duplicateFilenames = true;
                        break;
                    }
                    logger.log(LogLevel.DEBUG, "Added for upload to HCP Anywhere: %s", fileName);
                    pendingUploads.put(fileName, uri);
                }

                if(missingFilenames){
                    showError(getString(R.string.openInDialog_missingFilenameMessage));
                }
                else if(duplicateFilenames){
                    showError(getString(R.string.openInDialog_duplicateFilenameMessage));
                }
                else{
                    // A multi-file share that holds only one item behaves like a single share and
                    // its name can be edited.
                    if(pendingUploads.size() == 1){
                        String fileName = pendingUploads.keySet().iterator().next();

                        nameEditText.setText(fileName);
                    }
                    else {
                        // Only a single file can be renamed
                        nameEditText.setVisibility(View.GONE);
                        // Hides the label next to the name field as well, so no empty row is left.
                        findViewById(R.id.name).setVisibility(View.GONE);
                    }
                }
            }
            else
                showError(getString(R.string.openInDialog_sendOneItemMessage));
        }
        else if(action.equals(Intent.ACTION_MAIN)) {
            logger.log(LogLevel.INFO, "Nothing has been shared!");
        }

        if(nameEditText.getVisibility() == View.VISIBLE){
            // The focus listener forces the soft keyboard visible only when
            // FileUtils.getHardKeyboardState returns 2.
            if(FileUtils.getHardKeyboardState(this) == 2)
                nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus)
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                });
            nameEditText.requestFocus();
            // Preselects the part before the last period so typing replaces only the base name:
            // for "report.pdf" the period is at 6 and characters 0 to 6 ("report") are selected;
            // "README" has no period, so the whole text is selected.
            if (!nameEditText.getText().toString().isEmpty()) {
                int periodPosition = nameEditText.getText().toString().lastIndexOf('.');
                if (periodPosition != -1)
                    nameEditText.setSelection(0, periodPosition);
                else
                    nameEditText.selectAll();
            }
        }//end of nameEditText.getVisibility() == View.VISIBLE
    }


    /**
     * Sets up the dialog-style layout: title with left icon and wrapping text, the name field
     * wired to this TextWatcher, and the three buttons wired to onClick.
     */
    public void initViews(){
        setContentView(R.layout.openin_saveto_dialog);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.up);
        setTitle(getString(R.string.openInDialog_title));

        // Allow the title to grow as large as it wants to display a possibly long filename
        View title = findViewById(android.R.id.title);
        if(title instanceof TextView)
            ((TextView)title).setSingleLine(false);

        nameEditText = (EditText)findViewById(R.id.txtName);
        nameEditText.addTextChangedListener(this);

        destinationButton = (Button) findViewById(R.id.btnDestination);
        saveButton = (Button)findViewById(R.id.btnSave);
        cancelButton = (Button)findViewById(R.id.btnCancel);


        destinationButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }


    /**
     * Shows a modal error whose only button ends the whole task, used when the shared data cannot
     * be saved at all.
     */
    public void showError(String errorMessage) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert_dialog)
                .setTitle(getText(R.string.errorMessageBox_title).toString())
                .setMessage(errorMessage)
                .setPositiveButton(R.string.dialog_close_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishAndRemoveTask();
                    }
                })
                .show();
    }


    /**
     * Save stays enabled only while the name holds a non-whitespace character; when the field is
     * hidden for multiple files, the button state is left as it is.
     */
    private void updateSaveButton(){
        if(nameEditText.getVisibility() != View.GONE) {
            boolean enabled = nameEditText.getText().toString().trim().length() > 0;
            saveButton.setEnabled(enabled);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateSaveButton();
    }


    @Override
    public void onClick(View v) {
        // Request code 1 for OpenInActivity is the one onActivityResult checks before reading the
        // chosen folder.
        switch(v.getId())
        {
            case R.id.btnDestination:
                startActivityForResult(new Intent(this, OpenInActivity.class), 1);
                break;
            case R.id.btnSave:
                save();
                break;
            case R.id.btnCancel:
                finishAndRemoveTask();
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String permissions[], int[] grantResults) {
        switch (requestCode)
        {
            // 103 matches the code passed to requestPermissions in save; when it is granted, save
            // runs again, this time past the permission check.
            case 103:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    save();
                } else {
                    FileUtils.showPermissionDialog(this, R.string.directoryListingPage_unableToAccessStorage, R.string.directoryListingPage_fileStorageAccessMessage);
                }
                return;
        }
    }

    private void save(){
        // Until read permission is granted on API 23 and above, save only asks for it, and
        // onRequestPermissionsResult resumes the save.
        if(!FileUtils.hasStoragePermission(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
        else{
            String invalidFileName = "";
            boolean invalidName;

            // With several files each key is validated and the loop stops at the first invalid
            // one, so invalidFileName names the culprit; with one file or text only, the edited
            // name is checked instead.
            if(pendingUploads.size() > 1){
                Iterator<String> pendingNames = pendingUploads.keySet().iterator();
                invalidName = false;

                while(pendingNames.hasNext()){
                    invalidFileName = pendingNames.next();
                    invalidName = isInvalidName(invalidFileName);
                    if(invalidName)
                        break;
                }
            }
            else {
                invalidFileName = nameEditText.getText().toString();
                invalidName = isInvalidName(invalidFileName);
            }

            if(invalidName){
                String message = String.format(getString(R.string.openInDialog_invalidFilenameMessage), invalidFileName);

                new MessageDialog(this, message, false).show();
                return;
            }

            // The loop simply fetches the only key; remove returns its Uri, which is stored again
            // under the name the user typed, so the upload uses the edited name.
            if(pendingUploads.size() == 1){
                // Make sure to use the name the user selected in the alias dialog
                String fileName = null;

                for(String key : pendingUploads.keySet()){
                    fileName = key;
                }

                // Replace the key
                pendingUploads.put(nameEditText.getText().toString(), pendingUploads.remove(fileName));
            }

            // Disabled while the lookup runs so a second tap cannot start a second save; onFailure
            // or uploadPendingFiles enables it again.
            saveButton.setEnabled(false);

            ImmutableList.Builder<String> resources = ImmutableList.builder();

            for(String currentFile : pendingUploads.keySet()){
                // Each target path is the folder plus the name, e.g. currentPath "/Docs" and
                // "a.txt" give "/Docs/a.txt", and "/" gives "/a.txt".
                String uploadTargetPath = new File(currentPath, currentFile).toString();

                resources.add(uploadTargetPath);
            }
            // Use EntryLoader to pull back existing resources with the same name
            new EntryLoader(this, new Callback<List<Entry>>() {
                @Override
                public void onSuccess(List<Entry> result) {
                    // Only plain files are kept, so a folder with the same name does not count as
                    // a clash.
                    existingEntries = FileUtils.toContentValues(filterFiles(result));
                    uploadPendingFiles();
                }

                @Override
                public void onError(ApiException exception) {
                    saveButton.setEnabled(true);
                    ErrorDialogs.showError(SaveToAnywhereActivity.this, exception);
                }
            }, resources.build()).start();
        }
    }


    /**
     * A name is invalid if FileNames.validate throws InvalidNameException or, after it passes,
     * FileUtils.containsIllegalChar reports a character.
     */
    private boolean isInvalidName(String fileName){
        boolean invalidName = false;

        try {
            FileNames.validate(fileName);

            // Extra check on top of validate()
            if(FileUtils.containsIllegalChar(fileName))
                invalidName = true;
        }
        catch(InvalidNameException e) {
            invalidName = true;
        }

        return invalidName;
    }


    /**
     * Runs after the existing-entry lookup: any name clash goes through confirmOverwrite first;
     * otherwise text or files are sent at once. The button is enabled again in every branch.
     */
    private void uploadPendingFiles(){
        List<String> existingNames = getExistingFiles();
        int count = existingNames.size();

        if(count > 0)
            confirmOverwrite(existingNames);
        else{
            if(pendingUploads.isEmpty())
                saveSharedText();
            else
                startUpload();
        }

        saveButton.setEnabled(true);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // If no longer in a folder, just use the app name
                destinationName = data.getStringExtra("currentDirectory");

                // A missing or empty folder name means the root was chosen, so the label falls
                // back to the app name and the path resets to "/".
                if(destinationName == null || destinationName.isEmpty()){
                    destinationButton.setText(getString(R.string.app_name));
                    currentPath = "/";
                }
                else{
                    destinationButton.setText(destinationName);
                    // Passing through java.io.File makes the path a File pathname string, which
                    // drops a trailing separator, e.g. "/Docs/" becomes "/Docs".
                    currentPath = new File(data.getStringExtra("currentDirectoryPath")).getPath();
                }
            }
        }
    }


    /**
     * Returns the existing file names that clash with what is being saved: the pending file names,
     * or the typed name when only text is shared. Example: existing {a.txt, b.txt} and pending
     * {b.txt, c.txt} give [b.txt].
     */
    public List<String> getExistingFiles(){
        ArrayList<String> existingNames = new ArrayList<>();

        for(String existingName : existingEntries.keySet()){
            if(pendingUploads.size() > 0){
                Set<String> currentFiles = pendingUploads.keySet();

                if(currentFiles.contains(existingName))
                    existingNames.add(existingName);
            }
            else{
                if(nameEditText.getText().toString().equals(existingName))
                    existingNames.add(existingName);
            }
        }

        return existingNames;
    }


    /**
     * Builds the prompt from two parts joined by a space: how many of the files already exist and
     * a question in the singular or plural. Example: 2 clashes among 3 files use the multiple-file
     * message with (2, 3) and the plural question with 2. Cancel only closes the dialog.
     */
    public void confirmOverwrite(List<String> existingNames){
        String toUpload;
        String toConfirm;
        int duplicates = existingNames.size();

        if(pendingUploads.size() > 1)
            toUpload = String.format(getString(R.string.overwriteDialog_multipleFileMessage), duplicates,
                    pendingUploads.size());
        else
            toUpload = getString(R.string.overwriteDialog_singleFileMessage);

        if(duplicates > 1)
            toConfirm = String.format(getString(R.string.overwriteDialog_multipleFileQuestion), duplicates);
        else
            toConfirm = getString(R.string.overwriteDialog_singleFileQuestion);

        new AlertDialog.Builder(this)
                .setMessage(Joiner.on(" ").join(toUpload, toConfirm))
                .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setPositiveButton(R.string.overwriteDialog_overwriteButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Repeats the text-or-files choice made in uploadPendingFiles, since
                        // confirming is the only way on after a clash.
                        if(pendingUploads.size() <= 0)
                            saveSharedText();
                        else
                            startUpload();
                    }
                })
                .show();
    }


    private void startUpload(){
        // Once one file is found larger than the transfer cache, sizes are no longer read; names
        // are still checked against settings for every file.
        boolean maxSizeAlert = false;
        int filteredCount = 0;
        String filtered = null;

        for(Map.Entry<String, Uri> pendingUpload : pendingUploads.entrySet()){

            // The first matching name is kept for the single-match message; with two or more
            // matches only the count decides the wording.
            if (FileUtils.matchesSettingsEntry(this, pendingUpload.getKey())) {
                if (filteredCount == 0)
                    filtered = pendingUpload.getKey();
                filteredCount++;
            }
            else if (!maxSizeAlert){
                // try getting file size from Android
                long fileSize = FileUtils.getFileSize(this, pendingUpload.getValue());

                // if file is bigger we cannot upload this file.
                if (fileSize > fileTransferService().getMaxFileSize())
                    maxSizeAlert = true;
            }
        }
        // Priority is name matches first, then size, then the upload; any of the first two shows a
        // message and nothing is uploaded.
        if(filteredCount == 1) {
            String restrict = getString(R.string.content_blacklist_one_extension, filtered);
            MessageDialog dl = new MessageDialog(this, restrict, true);

            dl.show();
        }
        else if(filteredCount > 1) {
            String restrict = getString(R.string.content_blacklist_multiple_extensions);
            MessageDialog dl = new MessageDialog(this, restrict, true);

            dl.show();
        }
        else if (maxSizeAlert) {
            String maxSizeText = getString(R.string.file_too_large);
            String fullText = getString(R.string.uploadNotification_failedText, maxSizeText);
            MessageDialog dl = new MessageDialog(this, fullText, true);

            dl.show();
        }
        else {
            // The progress dialog covers the copy done by MultiUploadTask and is dismissed on
            // every path, in finally or in onFailure.
            final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.uploadNotification_uploadingInfo));
            new MultiUploadTask(this, new Callback<Map<String, Pair<File, String>>>() {
                @Override
                public void onSuccess(Map<String, Pair<File, String>> files) {
                    try {
                        // existingEntries is passed along with the copied files and the folder;
                        // the task closes only after every cleanup callback is registered.
                        fileTransferService().uploadFiles(files, currentPath, existingEntries);

                        for(Map.Entry<String, Pair<File, String>> currentUpload : files.entrySet()){
                            Pair<File, String> filePairs = currentUpload.getValue();
                            File pendingUpload = filePairs.first;

                            // Register a cleanup callback for each file created by MultiUploadTask.
                            uploadFile(new File(currentPath, currentUpload.getKey()).toString(), pendingUpload);
                        }
                        finishAndRemoveTask();
                    } finally {
                        progress.dismiss();
                    }
                }

                @Override
                public void onError(ApiException exception) {
                    progress.dismiss();
                    ErrorDialogs.showError(SaveToAnywhereActivity.this, exception);
                }
            }, pendingUploads).start();
        }
    }


    /**
     * Registers a CleanupCallback for one upload path; the transfer item only carries the path,
     * its other fields are blank or zero.
     */
    private void uploadFile(final String path, final File pendingUpload){
        BaseTransferItem item = new BaseTransferItem() {

            @Override
            public String getName() {
                return path;
            }

            @Override
            public String getParentId() {
                return "";
            }

            @Override
            public long getSize() {
                return 0;
            }

            @Override
            public String getUniqueId() {
                return "";
            }

        };

        fileTransferService().registerCallbacks(Collections.singletonList(item), transferCallbackFor(pendingUpload));
    }


    /**
     * Only acts when text was shared; an empty name skips the upload but the task still closes.
     * The value stored under the typed name in existingEntries is passed as the version argument,
     * and is null when no file by that name exists.
     */
    private void saveSharedText(){
        try{
            // For copy paste functionality
            if(sharedText != null){
                // Skip saving when no name was entered.
                if(!Strings.isNullOrEmpty(nameEditText.getText().toString())) {
                    String version = (String) existingEntries.get(nameEditText.getText().toString());
                    String saveText = new File(currentPath, nameEditText.getText().toString()).toString();

                    queueUpload(saveText, version, null, null, sharedText);
                }

                finishAndRemoveTask();
            }
        }
        catch (ApiException e){
            ErrorDialogs.showError(this, e);
        }
    }


    /**
     * Starts uploading a file to the given path.
     * @throws ApiException
     */
    public void queueUpload(String fullPath, String version, File file, String localPath, String text) throws ApiException {
        // Text uploads pass no file, so uri stays null and the registered CleanupCallback has
        // nothing to delete.
        Uri uri = null;

        if(file != null)
            uri = Uri.fromFile(file);

        fileTransferService().uploadFile(fullPath, version, uri, localPath, text);

        BaseTransferItem item = new BaseTransferItem() {

            @Override
            public String getName() {
                return fullPath;
            }

            @Override
            public String getParentId() {
                return "";
            }

            @Override
            public long getSize() {
                return 0;
            }

            @Override
            public String getUniqueId() {
                return "";
            }

        };

        fileTransferService().registerCallbacks(Collections.singletonList(item), transferCallbackFor(file));
    }

    /**
     * Looks the service up on the application object on every call instead of caching it here.
     */
    private FileTransferService fileTransferService(){
        return ((HcpAnywhereApplication)getApplication()).getFileTransferService();
    }

    /**
     * Keeps only entries whose type is FILE, in their original order.
     */
    private List<Entry> filterFiles(List<Entry> result) {
        List<Entry> files = new ArrayList<>();

        for(Entry entry : result)
            if(entry.getType().equals(Entry.EntryType.FILE))
                files.add(entry);

        return files;
    }


    /**
     * A created folder, a dialog success or a dialog cancel each just re-check whether Save should
     * be enabled.
     */
    @Override
    public void onFolderCreated() {
        updateSaveButton();
    }

    @Override
    public void onSuccess() {
        onFolderCreated();
    }

    @Override
    public void onCancel() {
        onFolderCreated();
    }

    /**
     * Transfer listener that deletes the local file given to it once its transfer completes or
     * fails; every other event is ignored, and a null file is skipped.
     */
    private static class CleanupCallback implements TransferListener {

        private final File file;

        CleanupCallback(File file){
            this.file = file;
        }

        @Override
        public void onUploadQueued() {

        }

        @Override
        public void onUploadProgress(long bytesSoFar) {

        }

        @Override
        public void onUploadStarted(long totalSize, long bytesSoFar) {

        }

        @Override
        public void onErrorMessage(Exception e, String message) {

        }

        @Override
        public void onComplete(Uri uri, Entry entry) {
            if(file != null)
                file.delete();
        }

        @Override
        public void onDownloadQueued() {

        }

        @Override
        public void onError(Exception e) {
            if(file != null)
                file.delete();
        }

        @Override
        public void onDownloadProgress(long bytesSoFar) {

        }

        @Override
        public void onDownloadStarted(long totalSize, long bytesSoFar) {

        }
    }

    /**
     * Each item gets its own listener, but all listeners from one factory share the same file.
     */
    private TransferListenerFactory<BaseTransferItem> transferCallbackFor(final File file) {
        return new TransferListenerFactory<BaseTransferItem>() {
            @Override
            public TransferListener createListener(BaseTransferItem item) {
                return new CleanupCallback(file);
            }
        };
    }
}
