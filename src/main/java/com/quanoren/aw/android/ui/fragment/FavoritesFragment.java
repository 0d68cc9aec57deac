/*
 * Lists the entries fetched by a SortedListingTask in one page under the favorites title, building
 * on EntryListFragment. A successful empty result shows the no-favorites message; otherwise every
 * entry goes to onListingLoaded marked as complete, so no end marker is added. Errors appear as a
 * dialog for versioned API errors and as a list message for others. Its path listener matches a
 * resolved path to a listed item by normalized name, and paging is not supported.
 */
package com.quanoren.aw.android.ui.fragment;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.fts.PathListener;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.SortedListingTask;
import com.quanoren.aw.android.ui.task.ListingTask;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.ui.fragment.bean.LabelValue;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.text.DomainNames;

/**
 * Lists favorite entries.
 */
public class FavoritesFragment extends EntryListFragment {
    private static final TaggedLogger LOG = TaggedLogger.create("FavoritesFragment");

    public FavoritesFragment() {
        // Set in the constructor, so it already holds before any lifecycle callback runs.
        this.showsFavorites = true;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        // The title is set after super.onResume has started the reload.
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.favorites);
    }

    @Override
    public PathListener createPathListener() {
        return new PathListener() {

            @Override
            public void onPathResolved(String completePath) {
                // Both the resolved path and each item name go through DomainNames.normalize, so
                // they are compared in the same form.
                String name = DomainNames.normalize(completePath);
                LOG.log(LogLevel.DEBUG, "Firing callback for %s", completePath);
                for (EntryItem item : entryAdapter.getAllItems()) {
                    String path = DomainNames.normalize(item.getEntry().getName());
                    if (path.equals(name)) {
                        // Only the first matching item triggers addCallback, with the normalized
                        // name.
                        addCallback(null, path);
                        break;
                    }
                }
            }
        };
    }

    @Override
    public ListingTask<Listing> createListingTask() {
        return new SortedListingTask((AppCompatActivity)getActivity(),
                new Callback<Listing>() {
                    @Override
                    public void onSuccess(Listing result) {
                        // The subtitle is updated before either branch, including the empty one.
                        updateFavoritesSubtitle();

                        // If there are no entries, display no favorites text.
                        if (result.getEntries().isEmpty()) {
                            showMessage(new LabelValue(getString(R.string.favoritesPage_noFavorites),
                                    null));
                        } else {
                            // Passes a null directory type and done=true, because the whole result
                            // is a single page.
                            onListingLoaded(null, result.getEntries(), true);
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        if (e instanceof VersionedApiException) {
                            showApiError((VersionedApiException)e);
                            return;
                        }

                        showExceptionMessage(e);
                    }
                });
    }

    @Override
    public ListingTask<Listing> createMoreListingTask() {
        // Nothing may call loadMore on this fragment, since it would reach this method and throw.
        throw new UnsupportedOperationException("no paging");
    }

    @Override
    protected boolean shouldShowDelete() {
        return false;
    }

    @Override
    public int getContextMenuResource() {
        return R.menu.context_search_menu;
    }
}
