/*
 * Lets the user pick a writable destination folder and returns it to the caller. Every navigation
 * goes through onResult, which refreshes the header and replaces the listing with a new
 * OpenInListFragment for the chosen path. Because of this, directoryFragment always holds the
 * folder on screen, and every button reads the current path from it. Up, folder clicks, folder
 * creation and dialog results all re-enter onResult. Upload hands the path back on the launching
 * intent with RESULT_OK.
 */
package com.quanoren.aw.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.ui.dialog.CreateFolderDialog;
import com.quanoren.aw.android.ui.dialog.DialogActionListener;
import com.quanoren.aw.android.ui.dialog.FolderCreatedListener;
import com.quanoren.aw.android.ui.fragment.BaseListingFragment;
import com.quanoren.aw.android.ui.fragment.OpenInListFragment;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.util.AccessMode;
import com.quanoren.aw.android.util.AccessUtils;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;

import java.io.File;
import java.util.List;

/**
 * Class that handles the opening of the folder selection fragment.
 */
public class OpenInActivity extends BaseActivity implements DialogActionListener, FolderCreatedListener, StringCallback, BaseListingFragment.OnEntrySelectedListener {

    private TextView titleText;
    private Button upButton = null;

    private Button cancelButton;
    private Button uploadButton;
    private ImageButton createFolderButton;
    private OpenInListFragment directoryFragment;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Read before the switch, so every button acts on the folder currently shown.
            String currentDirectory = directoryFragment.getCurrentDirectory();
            switch (view.getId()) {
                case R.id.btnFolderNavigation:
                    String parent = PathUtils.getParentPath(currentDirectory);
                    // A missing or empty parent means the current folder sits at the top, so the
                    // listing falls back to the root "/".
                    if (parent == null || parent.equals("")) {
                        parent = "/";
                    }

                    onResult(parent);
                    break;
                case R.id.btnCreateFolder:
                    CreateFolderDialog dialog = new CreateFolderDialog(OpenInActivity.this, OpenInActivity.this, currentDirectory);
                    dialog.show();
                    break;
                case R.id.btnCancel:
                    OpenInActivity.this.finish();
                    break;
                case R.id.btnUpload:
                    // The launching intent is reused as the result, so any extras it already
                    // carried go back to the caller along with the two added here.
                    Intent intent = getIntent();

                    // The full path and its last segment are both returned, under separate keys.
                    intent.putExtra("currentDirectoryPath", currentDirectory);
                    intent.putExtra("currentDirectory", PathUtils.getFileName(currentDirectory));
                    OpenInActivity.this.setResult(Activity.RESULT_OK, intent);
                    OpenInActivity.this.finish();
                    break;
                default:
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, which is why it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        final PrivatePreferences settings =
                PrivatePreferences.getInstance(getApplicationContext());
        if (!settings.hasAuthToken()) {
            // Without an auth token, direct the user to the login page.
            Intent intent = new Intent(this, RegistrationActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        setTheme(R.style.AlertDialogCustom);
        setContentView(R.layout.openin_dialoglist);

        upButton = (Button) findViewById(R.id.btnFolderNavigation);
        // Hidden until updateHeader finds the path is not the root.
        upButton.setVisibility(View.GONE);
        upButton.setOnClickListener(clickListener);
        createFolderButton = (ImageButton) findViewById(R.id.btnCreateFolder);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        uploadButton = (Button) findViewById(R.id.btnUpload);
        titleText  = (TextView) findViewById(R.id.titleView);

        createFolderButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        uploadButton.setOnClickListener(clickListener);

        String path = getIntent().getStringExtra("currentDirectoryPath");
        // With no path extra, the picker starts at the root.
        if (path == null) {
            path = "/";
        }
        onResult(path);
    }

    @Override
    public void onFolderCreated() {
        onResult(directoryFragment.getCurrentDirectory());
    }

    @Override
    public void onSuccess() {
        // Both dialog outcomes simply reload the current folder.
        onFolderCreated();
    }

    @Override
    public void onCancel() {
        onFolderCreated();
    }

    @Override
    public void onEntrySelected(EntryItem entryItem) {
        // Only directories the user can write to are entered; files and read-only folders are
        // ignored.
        if (Entry.EntryType.DIRECTORY.equals(entryItem.getEntry().getType())) {
            if (AccessUtils.getAccessModes(entryItem.getEntry().getAccess()).contains(AccessMode.WRITE))
            {
                String filePath = entryItem.getEntry().getName();
                // Joins the folder name onto the current path, e.g. current "/docs" and name
                // "reports" give "/docs/reports".
                filePath = new File(directoryFragment.getCurrentDirectory(), filePath).getPath();
                onResult(filePath);
            }
        }
    }

    @Override
    public void onResult(String folderPath) {
        updateHeader(folderPath);
        // A new fragment is created on every navigation rather than reusing the old one. The
        // returned instance becomes the one the buttons read from.
        directoryFragment = ActivityHelper.showFragment(this, new OpenInListFragment(),
                folderPath, null, false);
    }

    public void updateHeader(String path) {
        // Only the exact string "/" counts as the root; there the title shows the app name and the
        // Up button is hidden.
        if (path.equals("/")) {
            titleText.setText(getString(R.string.app_name));
            upButton.setVisibility(View.GONE);
        } else {
            titleText.setText(PathUtils.getFileName(path));
            upButton.setVisibility(View.VISIBLE);

            String parent = PathUtils.getFileName(PathUtils.getParentPath(path));
            // When the parent's name is null or empty, the Up label names the app instead of a
            // folder.
            if (parent == null || parent.isEmpty()) {
                upButton.setText(String.format(getString(R.string.pickDestinationDialog_upToFolderLabel),
                        getString(R.string.app_name)));
            } else {
                upButton.setText(String.format(getString(R.string.pickDestinationDialog_upToFolderLabel), parent));
            }
        }
    }

    /**
     * Left empty: the picker does nothing with loaded entries.
     */
    @Override
    public void onEntriesSelected(List<Entry> entries) {
    }
}
