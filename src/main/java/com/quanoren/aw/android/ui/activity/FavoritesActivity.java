/*
 * Shows the favorites listing in a FavoritesFragment and routes list, dialog and menu events to
 * it. onCreate builds the fragment through showFavoritesFragment and onResume then reloads its listing, so the
 * fragment field must be set before any callback runs. Folder creation reloads the listing, dialog
 * success reloads the fragment, and dialog cancel shows its invalid-token error. Entry clicks and
 * loaded entries go to ActivityHelper with an error listener that reports back to this activity.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ui.dialog.DialogActionListener;
import com.quanoren.aw.android.ui.dialog.FolderCreatedListener;
import com.quanoren.aw.android.ui.dialog.ListenerFactory;
import com.quanoren.aw.android.ui.fragment.BaseListingFragment;
import com.quanoren.aw.android.ui.fragment.FavoritesFragment;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.appserver.shared.resource.Entry;

import java.util.List;

public class FavoritesActivity extends BaseActivity implements DialogActionListener,
        FolderCreatedListener, BaseListingFragment.OnEntrySelectedListener {

    /**
     * Set only by showFavoritesFragment; every callback uses it without a null check.
     */
    private FavoritesFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs before onResume, so the reload in onResume always finds a fragment.
        showFavoritesFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the screen, including the first one right after onCreate.
        onFolderCreated();
    }

    @Override
    public void onFolderCreated() {
        fragment.reloadListing();
    }

    @Override
    public void onSuccess() {
        fragment.reload();
    }

    @Override
    public void onCancel() {
        fragment.showInvalidTokenMessage();
    }

    /**
     * Releases any previous fragment before replacing it, so calling this again swaps in a fresh
     * FavoritesFragment instead of keeping two. The field takes whatever showFragment returns
     * rather than the local instance.
     */
    public void showFavoritesFragment() {
        if (fragment != null) {
            fragment.unregisterCallbacks();
        }

        final FavoritesFragment fragment = new FavoritesFragment();
        this.fragment = ActivityHelper.showFragment(this, fragment,
                null, null, true);
    }

    @Override
    public void onEntrySelected(EntryItem entryItem) {
        ActivityHelper.openEntry(this, entryItem,
                fragment, ListenerFactory.createErrorListener(this, this));
    }

    @Override
    public void onEntriesSelected(List<Entry> entries) {
        ActivityHelper.startTransfer(this, entries,
                fragment.getCurrentDirectory(),
                ListenerFactory.createErrorListener(this, this), false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_favorite_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                if (NavUtils.shouldUpRecreateTask(this, NavUtils.getParentActivityIntent(this))) {
                    // When Up would leave the current task, builds a new back stack ending in
                    // DirectoryListingActivity instead of navigating within the task.
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(new Intent(this,
                                    DirectoryListingActivity.class)).startActivities();
                } else {
                    NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
                }
                return true;
            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case R.id.menu_refresh:
                // Refresh restarts the fragment's transfers rather than reloading the list.
                fragment.restartTransfers();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
