/*
 * Listing fragment for picking entries. It fills the list through an OpenInListAdapter, appends
 * later pages around the end-of-listing marker, and hands a tapped item to the host's listener.
 * Views are bound only while the fragment is visible, and position selection is ignored.
 */
package com.quanoren.aw.android.ui.fragment;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.ui.fragment.listing.OpenInListAdapter;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;

import java.util.List;

/**
 * List folder entries
 */
public abstract class OpenInEntryListFragment extends BaseListingFragment {
    private static final TaggedLogger LOG = TaggedLogger.create("OpenInEntryLstFrag");
    protected OpenInListAdapter entryAdapter;
    SwipeRefreshLayout refreshLayout;

    @Override
    public void setupView() {
        // When the fragment is not visible, listView may stay unset, and onListingLoaded then
        // returns early.
        if (!isVisible()) {
            return;
        }

        setupRefresh();
    }

    @Override
    public void displayListing(Entry.DirectoryType type, List<Entry> entries, boolean done) {
        // Build entries list and adapter.
        setEntries(entries, done);
        // The adapter wraps this.entries itself, so changes made in appendEntries appear after
        // notifyDataSetChanged.
        entryAdapter = new OpenInListAdapter(
                (AppCompatActivity)getActivity(), R.layout.directory_listitemsview, this.entries);
        listView.setAdapter(entryAdapter);

        refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.activity_main_swipe_refresh);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        // Replaces the refresh listener installed by setupRefresh, so a refresh here only reloads
        // and never restarts transfers.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadListing();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void appendEntries(List<Entry> entries, boolean done) {
        // Remove end of listing item.
        this.entries.remove(EntryItem.EMPTY);

        // An empty page leaves the marker out even when done is false.
        if (!entries.isEmpty()) {
            // Add entries.
            this.entries.addAll(EntryItem.buildItems(entries, getFileTransferService().listAllEntries(), currentDirectory));

            // Add the end of listing item again while more entries may follow.
            if (!done) {
                this.entries.add(EntryItem.EMPTY);
            }
        }

        // Notify adapter.
        entryAdapter.notifyDataSetChanged();
    }

    @Override
    public void setupListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEntry(position);
            }
        });
    }

    public void openEntry(int position) {
        // The position comes from the list click and indexes the adapter's items.
        EntryItem item = entryAdapter.getItemAt(position);
        LOG.log(LogLevel.DEBUG, "Selected entry %s", item.getEntry().getName());
        listener.onEntrySelected(item);
    }

    @Override
    public void onPositionSelected(final int position) {
    }
}
