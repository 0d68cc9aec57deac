/*
 * The main screen: one folder's listing, with the bottom bar switching between the listing, the
 * files kept offline and the settings. Each folder opens in its own screen; the options menu
 * searches below the folder, creates a folder where it may be written, sorts the listing by name
 * or by date and opens the help.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ui.dialog.CreateFolderDialog;
import com.quanoren.aw.android.ui.dialog.DialogActionListener;
import com.quanoren.aw.android.ui.dialog.FolderCreatedListener;
import com.quanoren.aw.android.ui.dialog.ListenerFactory;
import com.quanoren.aw.android.ui.fragment.BaseListingFragment;
import com.quanoren.aw.android.ui.fragment.DirectoryListFragment;
import com.quanoren.aw.android.ui.fragment.EntryListFragment;
import com.quanoren.aw.android.ui.fragment.FavoritesFragment;
import com.quanoren.aw.android.ui.fragment.SettingsFragment;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.ui.navigation.MenuHelper;
import com.quanoren.aw.android.util.AccessMode;
import com.quanoren.aw.android.util.AccessUtils;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;
import com.quanoren.aw.commons.util.PathUtils;

import java.util.List;

/**
 * The listeners this screen implements are how its fragments and dialogs report back: entry taps
 * and multi-selection from the listing, the shown folder's access, a folder path to show, a
 * created folder, and the outcome of signing in again.
 */
public class DirectoryListingActivity extends BaseActivity implements
    BaseListingFragment.OnEntrySelectedListener, EntryListFragment.OnAccessChangeListener,
    StringCallback, FolderCreatedListener, DialogActionListener {

  /**
   * These three names are the section keys that show() takes, and also the tags given to the
   * fragments.
   */
  private static final String DIRECTORY = "Directory";
  private static final String FAVORITES = "Favorites";
  private static final String SETTINGS = "Settings";

  /**
   * Falls back to "/" when the starting intent names no folder; onResult replaces it later.
   */
  private String currentDirectory;
  /**
   * Kept only while this activity lives and used only by the directory section; favorites are
   * always sorted by name.
   */
  private ListingRequest.SortBy sortBy = ListingRequest.SortBy.NAME;
  /**
   * The section on screen, read by onCreateOptionsMenu to decide whether the listing menu appears.
   */
  private String shown;
  /**
   * Starts false, so "create folder" stays hidden until onAccessChanged reports WRITE for the
   * shown folder.
   */
  private boolean writable;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.directory_list);
    currentDirectory = getIntent().getStringExtra("currentDirectory");
    if (currentDirectory == null) {
      currentDirectory = "/";
    }
    // Each of the three actions switches this same screen to one section instead of starting a new
    // one.
    MenuHelper.create(this, () -> show(DIRECTORY), () -> show(FAVORITES), () -> show(SETTINGS));
    String first = getIntent().getStringExtra("firstFragment");
    // A missing or unknown "firstFragment" value ends in the directory section through show's last
    // branch.
    show(first != null ? first : DIRECTORY);
  }

  /**
   * Any section other than FAVORITES or SETTINGS, null included, shows the directory listing and
   * resets shown to DIRECTORY, so the menu always matches the fragment.
   */
  private void show(String section) {
    shown = section;
    if (FAVORITES.equals(section)) {
      ActivityHelper.showSortedFragment(this, new FavoritesFragment(), null,
          ListingRequest.SortBy.NAME, null, FAVORITES, true);
    } else if (SETTINGS.equals(section)) {
      // Settings is not a sorted listing, so it replaces the container directly instead of going
      // through showSortedFragment.
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.directoryList, new SettingsFragment(), SETTINGS).commit();
    } else {
      shown = DIRECTORY;
      ActivityHelper.showSortedFragment(this, new DirectoryListFragment(), currentDirectory,
          sortBy, null, DIRECTORY, true);
    }
    // Makes onCreateOptionsMenu run again for the new section.
    invalidateOptionsMenu();
  }

  private Fragment currentFragment() {
    // Whatever fragment now fills the container, whichever section it belongs to; callers check or
    // cast it themselves.
    return getSupportFragmentManager().findFragmentById(R.id.directoryList);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Only the directory section inflates a menu; favorites and settings keep just what the
    // superclass adds.
    if (DIRECTORY.equals(shown)) {
      getMenuInflater().inflate(R.menu.directory_menu, menu);
      // Hides the item unless the folder's access includes WRITE, as last reported to
      // onAccessChanged.
      menu.findItem(R.id.menu_create_folder).setVisible(writable);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // When this screen is the task's root, nothing lies beneath it, so the parent folder is
        // opened first and Up still lands on a listing.
        if (isTaskRoot()) {
          ActivityHelper.openDirectory(this, PathUtils.getParentPath(currentDirectory));
        }
        finish();
        return true;
      case R.id.menu_search:
        // Search is limited to the folder this screen shows.
        startActivity(new Intent(this, SearchActivity.class).putExtra("currentDirectory", currentDirectory));
        return true;
      case R.id.menu_create_folder:
        new CreateFolderDialog(this, this, currentDirectory).show();
        return true;
      case R.id.menu_sort_name:
        // A new sort order rebuilds the listing fragment rather than re-sorting the current one.
        sortBy = ListingRequest.SortBy.NAME;
        show(DIRECTORY);
        return true;
      case R.id.menu_sort_date:
        sortBy = ListingRequest.SortBy.MODIFY_DATE;
        show(DIRECTORY);
        return true;
      case R.id.menu_help:
        startActivity(new Intent(this, HelpActivity.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onEntrySelected(EntryItem item) {
    // Passes the shown fragment to ActivityHelper as the entry list; errors go to a listener built
    // on this activity.
    ActivityHelper.openEntry(this, item, (EntryListFragment) currentFragment(),
        ListenerFactory.createErrorListener(this, this));
  }

  @Override
  public void onEntriesSelected(List<Entry> entries) {
    // The target folder comes from the fragment itself, not from currentDirectory.
    ActivityHelper.startTransfer(this, entries,
        ((BaseListingFragment) currentFragment()).getCurrentDirectory(),
        ListenerFactory.createErrorListener(this, this), false);
  }

  @Override
  public void onAccessChanged(Entry.Access access) {
    // Recomputed on each report, so moving to a read-only folder hides "create folder" again.
    writable = AccessUtils.getAccessModes(access).contains(AccessMode.WRITE);
    invalidateOptionsMenu();
  }

  @Override
  public void onResult(String path) {
    // A new folder is shown in this screen by rebuilding the listing, without starting another
    // activity.
    currentDirectory = path;
    show(DIRECTORY);
  }

  @Override
  public void onFolderCreated() {
    // With settings on screen there is no listing to refresh, so nothing happens.
    Fragment fragment = currentFragment();
    if (fragment instanceof BaseListingFragment) {
      ((BaseListingFragment) fragment).reloadListing();
    }
  }

  /**
   * Signed in again: a listing that was stopped by the expired session runs again.
   */
  @Override
  public void onSuccess() {
    Fragment fragment = currentFragment();
    if (fragment instanceof BaseListingFragment) {
      // reload() resumes the listing that was stopped; when it throws IllegalStateException, the
      // listing is loaded afresh instead.
      try {
        ((BaseListingFragment) fragment).reload();
      } catch (IllegalStateException noListingWaiting) {
        ((BaseListingFragment) fragment).reloadListing();
      }
    }
  }

  @Override
  public void onCancel() {
    // A declined sign-in leaves the listing showing its invalid-token message.
    Fragment fragment = currentFragment();
    if (fragment instanceof BaseListingFragment) {
      ((BaseListingFragment) fragment).showInvalidTokenMessage();
    }
  }
}
