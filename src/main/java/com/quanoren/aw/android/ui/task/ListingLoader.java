/*
 * Runs a search under a directory path as a background listing task and packages the matches as a
 * Listing sorted for the app's locale. A missing query, or one shorter than three characters,
 * never reaches the server and yields an empty listing instead. Either way the callback gets a
 * Listing or an ApiException.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.Lists;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.commons.RestApiVersion;

import java.util.Collections;
import java.util.List;

public class ListingLoader extends ListingTask<Listing>{

    private final String path;
    private final String query;
    private final int pageSize;


    public ListingLoader(final AppCompatActivity activity,
                         final Callback<Listing> callback,
                         final String path,
                         final String query,
                         final int pageSize) {
        super(activity, callback);
        this.path = path;
        this.query = query;
        this.pageSize = pageSize;
    }

    @Override
    protected TaskResult<Listing> compute() {
        try {
            // The threshold is three characters: "ab" skips the search, while "abc" calls search
            // with the path, the query and pageSize.
            if (query != null && 3 <= query.length()) {
                List<Entry> searchEntries = ((HcpAnywhereApplication) (getActivity()
                        .getApplication())).getApi().search(getActivity(), path, query, pageSize).getEntries();
                searchEntries = Lists.newArrayList(searchEntries);
                // Sorting happens on the client with the supported locale's comparator, so the
                // order can differ from the order the server sent.
                Collections.sort(searchEntries, Entry.comparatorForLocale(HcpAnywhereApplication.getSupportedLocale()));
                Listing listing = Listing.create(RestApiVersion.getLatest(), null, null, null, searchEntries, null);
                return new TaskResult<>(listing);
            } else {
                List<Entry> emptyEntries = Lists.newArrayListWithCapacity(0);
                // Unlike the search branch, this branch passes the path to Listing.create,
                // alongside an empty entry list.
                Listing listing = Listing.create(RestApiVersion.getLatest(), null, path, null, emptyEntries, null);
                return new TaskResult<>(listing);

            }
        } catch (ApiException e) {
            return new TaskResult<>(e);
        }
    }
}
