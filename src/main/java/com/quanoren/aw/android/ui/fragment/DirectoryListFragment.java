/*
 * Shows one directory's contents as a paged list, loading pages with DirListingTask and appending
 * more as the user scrolls. The paging state (pageToken, lastEntry, endReached, locale and sortBy)
 * is captured into each new loader, updated by that loader's success callback and reset by
 * restartLoader. The first page also reports the directory's access to the hosting activity. A
 * load error either redisplays the cached first page, shows a dialog, or walks up to a parent
 * directory and asks the activity to navigate there.
 */
package com.quanoren.aw.android.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.widget.AbsListView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.text.DomainNames;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.InvalidRequestException;
import com.quanoren.aw.android.api.error.NetworkUnavailableException;
import com.quanoren.aw.android.api.error.NotFoundException;
import com.quanoren.aw.android.api.error.UnauthorizedException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.fts.PathListener;
import com.quanoren.aw.android.ui.activity.StringCallback;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.ui.fragment.bean.LabelValue;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.DirListingTask;
import com.quanoren.aw.android.ui.task.ListingTask;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;
import com.quanoren.aw.commons.util.PathUtils;

import java.util.List;
import java.util.Locale;

public class DirectoryListFragment extends EntryListFragment {

    private static final TaggedLogger logger = TaggedLogger.create("DirListFragment");

    private OnAccessChangeListener activityCallback;
    /**
     * Limits fallbackToParent to one error dialog per fragment instance, even when the fallback
     * climbs through several ancestors.
     */
    private boolean errorShown = false;
    /**
     * These form the paging cursor passed to the next DirListingTask. A null lastEntry means the
     * next result is treated as the first page.
     */
    private String pageToken = null;
    private Entry lastEntry = null;
    private boolean endReached = false;
    private Locale locale = HcpAnywhereApplication.getSupportedLocale();
    private ListingRequest.SortBy sortBy = ListingRequest.SortBy.NAME;
    /**
     * Cached from the last non-empty first page, so that a later network failure can show that
     * page again.
     */
    Entry.DirectoryType lastDirectoryType = null;
    List<Entry> entries = null;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the hosting activity implements
        // OnAccessChangeListener.
        activityCallback = (OnAccessChangeListener) context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.updateTitle(getCurrentDirectory(), null);
        createTransferListener();
        // The "sorting" argument must name a ListingRequest.SortBy constant, or valueOf throws. A
        // missing argument falls back to the current sortBy, which starts as NAME.
        setSortBy(ListingRequest.SortBy.valueOf(getArguments().getString("sorting", sortBy.toString())));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        createTransferListener();
        clearSubtitle();
    }

    @Override
    public int getContextMenuResource() {
        return R.menu.context_menu;
    }

    @Override
    public PathListener createPathListener() {
        return new PathListener() {
            @Override
            public void onPathResolved(String name) {
                // The resolved name and each item's file name are both passed through
                // DomainNames.normalize before comparing, so a match ignores any difference
                // normalize removes.
                String normalizedName = DomainNames.normalize(name);
                logger.log(LogLevel.DEBUG, "Firing callback for %s [%s]", name, currentDirectory);
                // Only paths whose parent is the shown directory are handled. For a path of
                // "/docs", a resolved "/docs/a.txt" qualifies and "/docs/sub/a.txt" is ignored.
                if (PathUtils.isSamePath(currentDirectory, PathUtils.getParentPath(name))) {
                    String fileName = PathUtils.getFileName(normalizedName);
                    boolean set = false;
                    for (EntryItem item : entryAdapter.getAllItems()) {
                        final String normalised = DomainNames.normalize(PathUtils.getFileName(item.getEntry().getName()));
                        if (normalised.equals(fileName)) {
                            addCallback(currentDirectory, PathUtils.getFileName(item.getEntry().getName()));
                            set = true;
                            break;
                        }
                    }
                    // A resolved file with no matching row reloads the whole listing instead of
                    // refreshing a single item.
                    if (!set) {
                        logger.log(LogLevel.DEBUG, "List item not found, setting listing");
                        reloadListing();
                    }
                }
            }
        };
    }

    public void setSortBy(final ListingRequest.SortBy sortBy) {
        this.sortBy = sortBy;
    }

    @Override
    public ListingTask<Listing> createListingTask() {
        // Clears the cursor so the returned loader fetches the first page again, and picks up the
        // current supported locale.
        this.pageToken = null;
        this.lastEntry = null;
        this.endReached = false;
        this.locale = HcpAnywhereApplication.getSupportedLocale();
        return createMoreListingTask();
    }

    @Override
    public ListingTask<Listing> createMoreListingTask() {
        // The loader captures pageToken, lastEntry, locale and sortBy as they are now. Each call
        // therefore builds a loader for the next page relative to the last success.
        return new DirListingTask((AppCompatActivity) getActivity(), new Callback<Listing>() {
            @Override
            public void onSuccess(final Listing result) {
                pageToken = result.getPageToken();
                endReached = pageToken == null;

                if (lastEntry == null) {
                    // we are requesting first page
                    if (result.getEntries().isEmpty()) {
                        // empty listing
                        showMessage(new LabelValue(getString(R.string.directoryListingPage_noResults), null));
                    } else {
                        Entry.DirectoryType directoryType = null;

                        if (result.getDirectory() != null) {
                            directoryType = result.getDirectory().getDirectoryType();
                            activityCallback.onAccessChanged(result.getDirectory().getAccess());
                        } else {
                            // When the result has no directory object, the activity is told the
                            // access is COLLABORATOR.
                            activityCallback.onAccessChanged(Entry.Access.COLLABORATOR);
                        }

                        lastDirectoryType = directoryType;
                        entries = result.getEntries();

                        onListingLoaded(directoryType, result.getEntries(), endReached);
                    }
                } else {
                    // we are requesting next page
                    onMoreEntriesLoaded(result.getEntries(),
                            endReached);
                }

                // Keeps the last entry as the cursor for the next page. For example, a 50-entry
                // page that carries a token sets lastEntry to the 50th entry. The last page or an
                // empty page resets lastEntry to null, so a further load would be handled as a
                // first page.
                lastEntry = endReached || result.getEntries().isEmpty() ? null : result.getEntries().get(result.getEntries().size() - 1);
            }

            @Override
            public void onError(final ApiException e) {
                // Marking the end stops scroll-triggered paging after a failed load.
                endReached = true;
                handleError(getCurrentDirectory(), e);
            }
        }, getCurrentDirectory(), pageToken, lastEntry, locale, sortBy);
    }

    @Override
    public void setupListeners() {
        super.setupListeners();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                logger.log(LogLevel.WARN, "onScrollStateChanged: %d", scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                logger.log(LogLevel.WARN, "onScroll(first: %d, visible: %d, total: %d)", firstVisibleItem, visibleItemCount, totalItemCount);
                // Prefetches while fewer than two screens of rows remain. With first 10, visible 5
                // and total 20, 10 + 5 × 2 = 20 >= 20, so loadMore runs.
                if (!endReached && firstVisibleItem + visibleItemCount * 2 >= totalItemCount) {
                    loadMore();
                }
            }
        });
    }

    private void handleError(final String path, final ApiException e) {
        // Unauthorized and not-found errors send the user to the parent directory.
        if (e instanceof UnauthorizedException || e instanceof NotFoundException) {
            fallbackToParent(path, e);
        } else if (e instanceof InvalidRequestException && "invalid_path".equals(e.getErrorKey())) {
            fallbackToParent(path, new NotFoundException(e));
        } else if (e instanceof VersionedApiException) {
            showApiError((VersionedApiException) e);
        } else if (e instanceof NetworkUnavailableException) {
            // If a first page was loaded earlier, it is shown again as complete, with a no-network
            // message. Otherwise the generic error handling applies.
            if (lastDirectoryType != null && entries != null) {
                onListingLoaded(lastDirectoryType, entries, true);
                new MessageDialog((AppCompatActivity) getActivity(), getString(R.string.network_not_available), false).show();
            } else {
                showExceptionMessage(e);
            }
        } else {
            showExceptionMessage(e);
        }
    }

    private void fallbackToParent(final String path, final ApiException e) {
        if (!errorShown) {
            errorShown = true;
            ErrorDialogs.showError((AppCompatActivity) getActivity(), e);
        }

        String parent = PathUtils.getParentPath(path);
        // A path with no parent, or an empty parent, falls back to the root "/".
        if (parent == null || parent.isEmpty()) {
            parent = "/";
        }
        final String target = parent;
        // The root has no parent to fall back to, so the error shown is where it ends.
        if (target.equals(path)) {
            return;
        }

        logger.log(LogLevel.INFO, path + " not found, navigating to " + target);

        // Probes the parent by listing its first page. On success the activity, which must
        // implement StringCallback, is told to show that path. On failure handleError runs again
        // with the parent, so the fallback keeps climbing until a listable ancestor or the root.
        DirListingTask task = new DirListingTask((AppCompatActivity) getActivity(),
                new Callback<Listing>() {
                    @Override
                    public void onSuccess(final Listing result) {
                        ((StringCallback) getActivity()).onResult(target);
                    }

                    @Override
                    public void onError(final ApiException e) {
                        handleError(target, e);
                    }
                }, target, null, null, locale, sortBy);
        setListingTask(task);
        task.start();
    }

    private void createTransferListener() {

        // At the root the up button is hidden and disabled; any deeper path shows and enables it.
        if ("/".equals(getCurrentDirectory())) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((AppCompatActivity) (getActivity())).getSupportActionBar().setHomeButtonEnabled(false);
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) (getActivity())).getSupportActionBar().setHomeButtonEnabled(true);
        }
    }
}
