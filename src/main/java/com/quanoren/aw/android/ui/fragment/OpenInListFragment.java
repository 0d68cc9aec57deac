/*
 * Pages through a directory listing with DirListingTask, sorted by name, keeping a page token and
 * the last entry received as the cursor between requests. The first page goes to onListingLoaded
 * and later pages to onMoreEntriesLoaded, and a scroll listener asks for the next page when the
 * list nears its end. An UnauthorizedException walks up through parent directories until one
 * lists, then reports that path to the host's StringCallback. Other errors appear as a dialog or
 * as a list message.
 */
package com.quanoren.aw.android.ui.fragment;

import android.os.Bundle;
import android.widget.AbsListView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.UnauthorizedException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.ui.activity.StringCallback;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.DirListingTask;
import com.quanoren.aw.android.ui.task.ListingTask;
import com.quanoren.aw.android.ui.fragment.bean.LabelValue;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;
import com.quanoren.aw.commons.util.PathUtils;

import java.util.List;
import java.util.Locale;

public class OpenInListFragment extends OpenInEntryListFragment {
    private static final TaggedLogger LOG = TaggedLogger.create("OpenInListFragment");
    /**
     * Ensures the unauthorized dialog appears at most once for each fragment instance.
     */
    private boolean warned = false;
    /**
     * pageToken, lastEntry and reachedEnd form the paging cursor; createListingTask resets them,
     * and so does an empty page.
     */
    private String pageToken = null;
    private Entry lastEntry = null;
    private boolean reachedEnd = false;
    /**
     * Captured when the fragment is constructed and refreshed at each first-page load.
     */
    private Locale locale = HcpAnywhereApplication.getSupportedLocale();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets currentDirectory again with the same rule the base onCreate applies, mapping null
        // to "/".
        setCurrentDirectory(getArguments().getString("currentDirectory"));
    }
    @Override
    public String getCurrentDirectory() {
        return currentDirectory;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public ListingTask<Listing> createListingTask() {
        // The reset has to happen before the delegation, because createMoreListingTask reads these
        // fields when it builds the task; without it a reload would continue from the old cursor.
        pageToken = null;
        lastEntry = null;
        reachedEnd = false;
        locale = HcpAnywhereApplication.getSupportedLocale();
        return createMoreListingTask();
    }

    @Override
    public ListingTask<Listing> createMoreListingTask() {
        return new DirListingTask((AppCompatActivity) getActivity(),
                new Callback<Listing>() {
                    @Override
                    public void onSuccess(Listing result) {
                        List<Entry> entries = result.getEntries();

                        // Determine if no entries were received.
                        if (entries.isEmpty()) {
                            // If no entries found, either display no entries view, or clear refresh.
                            if (lastEntry == null) {
                                showMessage(new LabelValue(getString(R.string.directoryListingPage_noResults), null));
                            } else {
                                // Hides the progress overlay and clears inProgress after a final
                                // empty page.
                                onMoreEntriesLoaded(entries, true);
                            }

                            reachedEnd = true;
                            pageToken = null;
                            lastEntry = null;
                        } else {
                            pageToken = result.getPageToken();
                            // A null page token marks the end.
                            reachedEnd = result.getPageToken() == null;
                            if (lastEntry == null) {
                                onListingLoaded(
                                        result.getDirectory() != null ?
                                                result.getDirectory().getDirectoryType() : null,
                                        entries, reachedEnd);
                            } else {
                                onMoreEntriesLoaded(entries, reachedEnd);
                            }

                            // For example, a 100-entry page that has a token leaves lastEntry at
                            // entry 99, the last index; the final page sets it to null.
                            lastEntry = !reachedEnd ? entries.get(entries.size() - 1) : null;
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        handleError(getCurrentDirectory(), e);
                    }
                }, getCurrentDirectory(), pageToken, lastEntry, locale, ListingRequest.SortBy.NAME);
    }

    @Override
    public void setupListeners() {
        super.setupListeners();
        final AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                LOG.log(LogLevel.WARN, "onScrollStateChanged: %d", scrollState);
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
                LOG.log(LogLevel.WARN, "onScroll(first: %d, visible: %d, total: %d)",
                        firstVisibleItem, visibleItemCount, totalItemCount);
                // For example, first 30, visible 10 and total 50 give 30 + 20 >= 50, so the next
                // page is requested; loadMore ignores the call while a load is in progress.
                if (!reachedEnd && (firstVisibleItem + visibleItemCount * 2) >= totalItemCount) {
                    loadMore();
                }
            }
        };
        listView.setOnScrollListener(listener);
    }

    private void handleError(final String path, final ApiException e) {
        // Unauthorized errors trigger the fallback walk, versioned errors show a dialog, and all
        // other errors show a list message.
        if (e instanceof UnauthorizedException) {
            navigateToFallback(path, (UnauthorizedException)e);
        } else if (e instanceof VersionedApiException) {
            showApiError((VersionedApiException) e);
        } else {
            showExceptionMessage(e);
        }
    }

    private void navigateToFallback(final String path, UnauthorizedException cause) {
        if (!warned) {
            warned = true;
            ErrorDialogs.showError((AppCompatActivity)getActivity(), cause);
        }

        // For example, an unauthorized "/a/b" tries "/a"; if that is also unauthorized,
        // handleError repeats the step from "/a".
        String parent = PathUtils.getParentPath(path);
        // An empty or null parent maps to "/". The root has no parent to fall back to, so the
        // error shown is where it ends.
        final String fallback = parent == null || parent.isEmpty() ? "/" : parent;
        // The walk stops once the fallback equals the path it came from, and the error already
        // shown stays.
        if (fallback.equals(path)) {
            return;
        }
        LOG.log(LogLevel.INFO, "%s not found, navigating to %s", path, fallback);

        // Attempt to navigate to the next level up, handling errors recursively if need be, until we
        // succeed.
        new DirListingTask((AppCompatActivity)getActivity(),
                new Callback<Listing>() {
                    // On success the host activity, which must implement StringCallback, receives
                    // the fallback path.
                    @Override
                    public void onSuccess(Listing result) {
                        ((StringCallback)getActivity()).onResult(fallback);
                    }

                    @Override
                    public void onError(ApiException e) {
                        // A failure at the fallback goes through the same dispatch, so the walk
                        // can continue upward.
                        handleError(fallback, e);
                    }
                }, fallback, null, null, locale, ListingRequest.SortBy.NAME).execute();
    }

    private void setCurrentDirectory(String directory) {
        // Maps a null directory to "/".
        if (directory != null) {
            this.currentDirectory = directory;
        } else {
            this.currentDirectory = "/";
        }
    }
}
