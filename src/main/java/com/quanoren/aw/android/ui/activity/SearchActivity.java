/*
 * Shows search results for the folder given in the "currentDirectory" extra inside a
 * SearchListFragment. The fragment is created in onCreate with no query and replaced whenever the
 * SearchView query changes to three or more characters or is submitted. Selections and dialog
 * outcomes are forwarded to ActivityHelper or back to the fragment, and the menu entries open
 * DirectoryListingActivity at a named first fragment.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ui.dialog.DialogActionListener;
import com.quanoren.aw.android.ui.dialog.FolderCreatedListener;
import com.quanoren.aw.android.ui.dialog.ListenerFactory;
import com.quanoren.aw.android.ui.fragment.BaseListingFragment;
import com.quanoren.aw.android.ui.fragment.SearchListFragment;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.ui.navigation.MenuHelper;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;

import java.util.List;

public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener,
    DialogActionListener, FolderCreatedListener, BaseListingFragment.OnEntrySelectedListener
{
    private static final TaggedLogger logger = TaggedLogger.create("SearchActivity");
    /**
     * Folder the search is limited to; it comes from the launching intent and is reused for every
     * new query.
     */
    private String currentDirectory;
    private MenuItem searchMenuItem;
    /**
     * Latest accepted query; null until the user enters at least three characters.
     */
    private String query = null;
    private SearchListFragment resultsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_layout_activity);
        currentDirectory = this.getIntent().getStringExtra("currentDirectory");
        // Registers the menu runnables; each opens DirectoryListingActivity with a different
        // "firstFragment" name.
        createMenu();
        // The first search has a null query; resultsFragment must exist here because onResume and
        // the dialog callbacks use it.
        startSearch(currentDirectory, query);
    }

    private void createMenu(){
       MenuHelper.create(this,
                new Runnable() {
                    @Override
                    public void run() {
                        openDirectoryListing("Directory");
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        openDirectoryListing("Favorites");
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        openDirectoryListing("Settings");
                    }
                }
        );
    }


    /**
     * Each call replaces resultsFragment with a new SearchListFragment, so later callbacks reach
     * the latest results.
     */
    private void startSearch(String currentDirectory, String query)
    {
        resultsFragment = ActivityHelper.showFragment(this, new SearchListFragment(), currentDirectory, query, true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads the listing every time the screen comes back, so changes made elsewhere show up.
        onFolderCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_search_menu, menu);

        searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();
        // Removes the SearchView width cap so the field can fill the action bar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getResources().getString(R.string.searching_query_hint));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up navigation returns to the folder the fragment is showing, then hides the
                // keyboard.
                ActivityHelper.openDirectory(this, resultsFragment.getCurrentDirectory());
                hideKeyboard();
                return true;

            case R.id.menu_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Searches only once three or more characters are typed; shorter text keeps the previous
        // results. Returning false leaves the default SearchView handling in place.
        if (newText.length() >= 3)
        {
            query = newText;
            startSearch(currentDirectory, query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Submitting fewer than three characters shows an error and starts no search; a valid
        // submit also hides the keyboard.
        if (query.length() < 3)
        {
            ErrorDialogs.showErrorWithKey(this, "searchPage_queryTooShort", null);
            return false;
        }

        this.query = query;
        startSearch(currentDirectory, this.query);
        hideKeyboard();
        return true;
    }

    @Override
    public void onEntrySelected(EntryItem item)
    {
        ActivityHelper.openEntry(this, item, resultsFragment, ListenerFactory.createErrorListener(this, this));
    }

    @Override
    public void onEntriesSelected(List<Entry> resources)
    {
        ActivityHelper.startTransfer(this, resources, resultsFragment.getCurrentDirectory(), ListenerFactory
                        .createErrorListener(this, this), false);
    }

    @Override
    public void onFolderCreated()
    {
        resultsFragment.reloadListing();
    }

    @Override
    public void onSuccess()
    {
        resultsFragment.reload();
    }

    @Override
    public void onCancel()
    {
        // A cancelled dialog action is reported through the fragment as an invalid token error.
        resultsFragment.showInvalidTokenMessage();
    }

    /**
     * Hides the soft keyboard when some view has focus; with nothing focused it does nothing.
     */
    private void hideKeyboard(){
        View view = getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * "firstFragment" tells DirectoryListingActivity which section to show first: "Directory",
     * "Favorites" or "Settings".
     */
    private void openDirectoryListing(String directoryName){
        Intent intent = new Intent(this, DirectoryListingActivity.class);
        intent.putExtra("firstFragment", directoryName);
        startActivity(intent);
    }

}
