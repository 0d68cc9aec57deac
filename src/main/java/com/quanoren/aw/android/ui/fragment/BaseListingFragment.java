/*
 * Provides the shared machinery for fragments that show a directory listing fetched by a
 * background ListingTask. It builds a frame holding the list layout and a progress overlay, starts
 * first-page or next-page tasks, and passes results to the subclass hooks. A load runs as follows:
 * onResume calls reloadListing, showProgress sets inProgress, startBaseListingTask runs
 * createListingTask, and the task callbacks defined in subclasses call onListingLoaded or
 * onMoreEntriesLoaded. The inProgress flag gates every new load; only showProgress sets it and
 * only hideProgress clears it. onPause cancels a task that has not finished.
 */
package com.quanoren.aw.android.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.common.collect.ImmutableList;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.NetworkUnavailableException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.fts.EntryTransferItem;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.fts.PathListener;
import com.quanoren.aw.android.ui.task.ListingTask;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.ui.fragment.bean.LabelValue;
import com.quanoren.aw.android.ui.fragment.listing.ErrorListAdapter;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.commons.util.PathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Base listing fragment.
 */
public abstract class BaseListingFragment extends Fragment implements OnPositionSelectedListener {
    private static final TaggedLogger LOG = TaggedLogger.create("EntryListFragBase");
    protected static final long ONE_SECOND_NANOS = TimeUnit.SECONDS.toNanos(1);
    /**
     * Implemented by the host activity, which onAttach checks; it receives either one chosen item
     * or a list of entries.
     */
    public interface OnEntrySelectedListener {
        /**
         * Callback for when a single entry has been selected.
         */
        public void onEntrySelected(EntryItem selected);

        public void onEntriesSelected(List<Entry> selected);
    }

    /**
     * The most recently started task; each start replaces it, and onPause cancels it unless its
     * status is FINISHED.
     */
    private ListingTask<Listing> listingTask;
    /**
     * reloadListing and loadMore do nothing while this is true; startBaseListingTask and
     * setListingTask throw while it is false.
     */
    private boolean inProgress = false;

    protected HashMap<String, EntryTransferItem> transfersByName = new HashMap<>();

    /**
     * False here; a subclass constructor sets it to true.
     */
    protected boolean showsFavorites = false;
    protected long lastRequestNanos = Long.MIN_VALUE;

    /**
     * A reference to the OnURLSelectedListener 'owner'
     */
    protected OnEntrySelectedListener listener;

    /**
     * Taken from the "currentDirectory" argument in onCreate, with "/" when absent, and passed to
     * EntryItem.buildItems.
     */
    protected String currentDirectory;
    protected ActionMode actionMode;
    protected PathListener transferCallback;

    SwipeRefreshLayout swipeRefreshLayout;
    protected ListView listView;
    protected ErrorListAdapter adapter;
    /**
     * The items being shown; the list ends with EntryItem.EMPTY while more pages may follow.
     */
    protected List<EntryItem> entries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle; a missing key yields null, which
        // setCurrentDirectory turns into "/".
        setCurrentDirectory(getArguments().getString("currentDirectory"));
    }

    @Override
    public synchronized void onPause() {
        super.onPause();

        // Only a pending or running task is cancelled; cancel(true) may interrupt its worker
        // thread, and a false result means it could not be cancelled. hideProgress then clears
        // inProgress so the next resume can load again.
        if (listingTask != null && !listingTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            boolean result = listingTask.cancel(true);
            LOG.log(LogLevel.INFO, "ListingTask in progress, canceling. Status: %s", result);
            hideProgress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a fresh first-page load unless one is already running.
        reloadListing();
    }

    /**
     * Reload file listing.
     */
    public void reloadListing() {
        // showProgress must come first because it sets inProgress, which startBaseListingTask
        // requires.
        if (!inProgress) {
            showProgress();
            startBaseListingTask();
        }
    }

    /**
     * Load more file entries.
     */
    public synchronized void loadMore() {
        // Same guard as reloadListing, but it requests the next page instead of the first.
        if (!inProgress) {
            showProgress();
            startMoreListingTask();
        }
    }

    /**
     * Refresh transfers.
     */
    public void restartTransfers() {
        getFileTransferService().refreshTransfers();
    }

    /**
     * Precondition: inProgress must be true, which normally means showProgress has already run.
     */
    public synchronized void startBaseListingTask() {
        if (!inProgress) {
            LOG.log(LogLevel.ERROR, "setListing called while not in progress");
            throw new IllegalStateException("setListing called while not in progress");
        }

        this.listingTask = createListingTask();
        LOG.log(LogLevel.WARN, "FIRING BASE LISTING TASK");
        this.listingTask.execute();
    }

    /**
     * Has no guard of its own; loadMore calls it only after showProgress.
     */
    private synchronized void startMoreListingTask() {
        this.listingTask = createMoreListingTask();
        LOG.log(LogLevel.WARN, "FIRING MORE LISTING TASK");
        this.listingTask.execute();
    }

    /**
     * Replaces the tracked task, so onPause cancels this one; it has the same precondition as
     * startBaseListingTask.
     */
    public synchronized void setListingTask(ListingTask<Listing> listingTask) {
        if (!inProgress) {
            LOG.log(LogLevel.ERROR, "setListingTask called while not in progress");
            throw new IllegalStateException("setListingTask called while not in progress");
        }

        this.listingTask = listingTask;
    }

    /**
     * Called by onListingLoaded with the first page; done tells whether more pages remain.
     */
    public abstract void displayListing(Entry.DirectoryType type, List<Entry> entries, boolean done);
    /**
     * Called by onMoreEntriesLoaded with a further page.
     */
    public abstract void appendEntries(List<Entry> entries, boolean done);

    /**
     * Runs from startBaseListingTask for every first-page load.
     */
    public abstract ListingTask<Listing> createListingTask();
    public abstract ListingTask<Listing> createMoreListingTask();

    /**
     * setupListeners runs after displayListing; setupView runs before it and before showMessage,
     * and must assign listView.
     */
    public abstract void setupListeners();
    public abstract void setupView();

    /**
     * Build entry items from listing requests.
     */
    public void setEntries(List<Entry> entries, boolean isDone) {
        // Replaces the whole list, merging the entries with every entry the transfer service lists
        // and with the current directory.
        this.entries = EntryItem.buildItems(entries, getFileTransferService().listAllEntries(), currentDirectory);

        // If the directory isn't done listing, add the end-of-listing marker item.
        if (!isDone) {
            // For example, 50 entries with isDone false give 51 items, the last of which is the
            // marker.
            this.entries.add(EntryItem.EMPTY);
        }
    }

    public void updateTitle(String path, String title) {
        // Requires an AppCompatActivity host whose support action bar is not null.
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if ("/".equals(path)) {
            bar.setTitle(R.string.app_name);
        } else {
            // Any other path shows its final name component as the title.
            bar.setTitle(PathUtils.getFileName(path));
        }

        // When title is null the subtitle is left untouched, so an earlier one remains.
        if (title != null) {
            bar.setSubtitle(getString(R.string.searchPage_resultsFor, title));
        }

        bar.setDisplayHomeAsUpEnabled(true);
    }

    public String getCurrentDirectory() {
        return currentDirectory;
    }

    public void onListingLoaded(Entry.DirectoryType type, List<Entry> entries, boolean isDone) {
        // setupView runs first because it may be what assigns listView; if listView is still null,
        // the page is dropped and nothing is displayed.
        setupView();

        if (listView != null) {
            listView.setEnabled(true);
            listView.setFooterDividersEnabled(true);
        } else {
            return;
        }

        displayListing(type, entries, isDone);
        setupListeners();
    }

    public void onMoreEntriesLoaded(List<Entry> entries, boolean isDone) {
        // hideProgress clears inProgress, so the next loadMore can start.
        appendEntries(entries, isDone);
        hideProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container the fragment creates no view.
        if (container == null) {
            return null;
        }

        FrameLayout frame = new FrameLayout(getActivity());
        View view = inflater.inflate(R.layout.directory_listview, container, false);
        // The list layout gets id 1 and the overlay gets id 0; showProgress, hideProgress,
        // showMessage and showEmptyState look up the overlay through the activity by that id.
        view.setId(1);
        frame.addView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout barLayout = new LinearLayout(getActivity());
        barLayout.setId(0);
        barLayout.setOrientation(LinearLayout.VERTICAL);
        // The overlay is added after the list and fills the frame, so when visible it sits on top;
        // it starts hidden.
        barLayout.setVisibility(View.GONE);
        barLayout.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(getActivity(), null,
            android.R.attr.progressBarStyleLarge);
        barLayout.addView(progressBar, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));
        frame.addView(barLayout, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        frame.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        return frame;
    }

    public void reload() {
        // Calls startBaseListingTask without showProgress, so it throws IllegalStateException
        // unless a load is already marked in progress.
        startBaseListingTask();
    }

    public void showInvalidTokenMessage() {
        CharSequence message = getActivity().getText(R.string.authentication_invalid_token);
        LOG.log(LogLevel.INFO, "Showing Error: %s", message);
        // The message becomes the label of one list row, with an empty value.
        showMessage(new LabelValue(message, ""));
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface.
        try {
            // Subclasses use listener, for example in openEntry; a host of the wrong type fails
            // attachment at once.
            listener = (OnEntrySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnURLSelectedListener");
        }
    }

    protected FileTransferService getFileTransferService() {
        // Needs an attached activity whose application is this app's Application subclass.
        return ((HcpAnywhereApplication) getActivity().getApplication()).getFileTransferService();
    }

    protected void setupRefresh() {
        // Hides the overlay and clears inProgress. listView is looked up through the activity, and
        // the refresh layout through this fragment's own view.
        hideProgress();
        listView = (ListView) getActivity().findViewById(R.id.listoffiles);
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.activity_main_swipe_refresh);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadListing();
                // Only a fragment whose tag is "Favorites" also refreshes transfers.
                if (getTag() != null && getTag().equals("Favorites")) {
                    restartTransfers();
                }
                // The swipe spinner is stopped at once; load progress is shown by the overlay.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    protected void showExceptionMessage(final ApiException e) {
        LOG.log(LogLevel.WARN, "showExceptionMessage: %s", e, e);
        CharSequence title;
        CharSequence description = "";
        // Network loss gets a fixed title and description; any other error gets a title from
        // ErrorDialogs and an empty description.
        if (e instanceof NetworkUnavailableException) {
        	title = getActivity().getText(R.string.network_not_available);
        	description = getActivity().getText(R.string.network_not_available_message);
        } else {
        	title = ErrorDialogs.getErrorMessage(getActivity(), e);
        }
        LOG.log(LogLevel.INFO, "Showing Error: %s; %s", title, description);
        showMessage(new LabelValue(title, description));
    }

    protected void showMessage(LabelValue messageContent) {
        View progressLayout = getActivity().findViewById(0);
        progressLayout.startAnimation(AnimationUtils.loadAnimation(
                getActivity(), android.R.anim.fade_out));
        progressLayout.setVisibility(View.GONE);

        // setupView must leave listView assigned. The list is disabled so that the message row
        // cannot be selected.
        setupView();
        listView.setEnabled(false);
        listView.setFooterDividersEnabled(false);

        List<LabelValue> entries = new ArrayList<>();
        entries.add(messageContent);
        // The listing adapter is replaced by a one-row ErrorListAdapter.
        adapter = new ErrorListAdapter(
                (AppCompatActivity)getActivity(),
                R.layout.directory_listitemsview, entries);
        listView.setAdapter(adapter);
    }

    protected void showEmptyState() {
        View progressLayout = getActivity().findViewById(0);
        progressLayout.startAnimation(AnimationUtils.loadAnimation(
                getActivity(), android.R.anim.fade_out));
        progressLayout.setVisibility(View.GONE);

        setupView();
        listView.setEnabled(false);
        listView.setFooterDividersEnabled(false);

        // One row whose label and value are both null.
        ImmutableList<LabelValue> entries = ImmutableList.of(new LabelValue(null, null));
        adapter = new ErrorListAdapter(
                (AppCompatActivity)getActivity(),
                R.layout.directory_listitemsview, entries);
        listView.setAdapter(adapter);
    }

    protected void showApiError(VersionedApiException exception) {
        // Shows the error as a dialog, leaving the list as it is.
        ErrorDialogs.showError((AppCompatActivity)getActivity(), exception);
    }

    private void setCurrentDirectory(String directory) {
        if (directory != null) {
            this.currentDirectory = directory;
        } else {
            this.currentDirectory = "/";
        }
    }

    private void showProgress() {
        final View progress = getActivity().findViewById(0);
        // Stops a running fade-out so the overlay shows at once.
        progress.clearAnimation();
        progress.setVisibility(View.VISIBLE);
        inProgress = true;
    }

    private void hideProgress() {
        final View progress = getActivity().findViewById(0);
        progress.startAnimation(AnimationUtils.loadAnimation(
                getActivity(), android.R.anim.fade_out));
        progress.setVisibility(View.GONE);
        inProgress = false;
    }
}
