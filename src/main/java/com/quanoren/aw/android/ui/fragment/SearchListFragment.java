/*
 * Shows search results for one criterion inside the current directory, reusing the
 * EntryListFragment list behaviour. The criterion is read from the fragment arguments in onCreate
 * and feeds both the title and the ListingLoader, which asks for at most 100 results in one
 * request. Paging is refused, so every result comes with the first listing. Paths resolved on the
 * file transfer side are matched back to the shown items by normalized name, so a callback can be
 * attached to the matching entry.
 */
package com.quanoren.aw.android.ui.fragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.fts.PathListener;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.ui.fragment.bean.LabelValue;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.ListingLoader;
import com.quanoren.aw.android.ui.task.ListingTask;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.text.DomainNames;

public class SearchListFragment extends EntryListFragment {

    private static final TaggedLogger log = TaggedLogger.create("SearchListFragment");

    private String searchCriterion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set before onCreate. A missing "searchCriterion" key leaves the field
        // null, and load errors then go to the invalid token message.
        searchCriterion = getArguments().getString("searchCriterion");
        // and now that we have it, update the title bar...
        super.updateTitle(getCurrentDirectory(), searchCriterion);
    }
    
    @Override
    public PathListener createPathListener() {
        return new PathListener() {
            @Override
            public void onPathResolved(String path) {
                // Both sides are normalized before they are compared, so spelling differences do
                // not stop a match. Only paths under the current directory are looked at, and the
                // scan stops at the first item whose name matches.
                String normalizedPath = DomainNames.normalize(path);
                if (normalizedPath.startsWith(DomainNames.normalize(currentDirectory))) {
                    log.log(LogLevel.DEBUG, "Firing callback for %s [%s]", path, currentDirectory);
                    for (EntryItem item : entryAdapter.getAllItems()) {
                        String itemPath = item.getEntry().getName();
                        if (DomainNames.normalize(itemPath).equals(normalizedPath)) {
                            SearchListFragment.this.addCallback(null, itemPath);
                            break;
                        }
                    }
                }
            }
        };
    }

    
    @Override
    public ListingTask<Listing> createListingTask() {
        return new ListingLoader((AppCompatActivity) getActivity(), new Callback<Listing>() {
            @Override
            public void onSuccess(Listing entryListing) {
                // An empty result set shows one no-results message row instead of an empty list.
                if (entryListing.getEntries().isEmpty()) {
                    // Show no result message
                    showMessage(new LabelValue(getString(R.string.searchPage_noResults), null));
                }
                else {
                    onListingLoaded(null, entryListing.getEntries(), true);
                }
            }
            @Override
            public void onError(ApiException error) {
                // With no criterion, every error is reported as an invalid token. With a
                // criterion, versioned API errors get their own display and all other errors get
                // the generic one.
                if (searchCriterion != null) {
                    if (error instanceof VersionedApiException) {
                        showApiError((VersionedApiException) error);
                    }
                    else {
                        showExceptionMessage(error);
                    }
                } else {
                    showInvalidTokenMessage();
                }
            }
        }, currentDirectory, searchCriterion, 100);
    }

    @Override
    public ListingTask<Listing> createMoreListingTask() {
        // Always throws, because the single listing task delivers all search results.
        throw new UnsupportedOperationException("no paging");
    }

    @Override
    public int getContextMenuResource() {
        return R.menu.context_search_menu;
    }
    
}
