/*
 * Shows a paged listing of directory entries, keeps each file row's transfer state in step with
 * the file transfer service, and runs a contextual action mode for picking several rows. Pages
 * arrive through displayListing and appendEntries, which build EntryItem rows and register a
 * callback for each file under its normalized path in transfersByName; unregisterCallbacks undoes
 * this on pause and before each setupView. A plain tap opens an entry, with repeat taps within a
 * second ignored. While rows are selected, taps and long presses toggle selection instead, and
 * hideProgress starts, retitles or ends the action mode. The action mode enables menu items from
 * the selection and sends clicks to dialogs, the transfer service or the link screen. Transfer
 * listeners turn queue, progress, completion and error events into row states and post redraws to
 * the UI thread.
 */
package com.quanoren.aw.android.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.common.collect.Lists;
import com.quanoren.format.size.ByteUnit;
import com.quanoren.text.DomainNames;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.UnauthorizedException;
import com.quanoren.aw.android.fts.BaseTransferItem;
import com.quanoren.aw.android.fts.EntryTransferItem;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.fts.PathListener;
import com.quanoren.aw.android.fts.TransferListener;
import com.quanoren.aw.android.fts.TransferListenerFactory;
import com.quanoren.aw.android.ui.dialog.DeleteItemsDialog;
import com.quanoren.aw.android.ui.dialog.DeleteItemsListener;
import com.quanoren.aw.android.ui.dialog.FolderCreatedListener;
import com.quanoren.aw.android.ui.dialog.RenameDialog;
import com.quanoren.aw.android.ui.dialog.UnfavoriteDialog;
import com.quanoren.aw.android.ui.dialog.UnfavoriteListener;
import com.quanoren.aw.android.ui.activity.CreateLinkActivity;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.ui.fragment.bean.LabelValue;
import com.quanoren.aw.android.ui.fragment.bean.TransferViewHolder;
import com.quanoren.aw.android.ui.fragment.listing.DirectoryListAdapter;
import com.quanoren.aw.android.util.AccessPermissions;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the path listener and the context menu, and may hide Delete. The delete and
 * unfavorite dialogs report back through the two listener interfaces.
 */
public abstract class EntryListFragment extends BaseListingFragment implements DeleteItemsListener,UnfavoriteListener {

    private static final TaggedLogger logger = TaggedLogger.create("EntryListFragment");

    /**
     * Replaced by a new adapter in setListing and sortEntries. Most methods here call it without a
     * null check, so a listing must have been set before they run.
     */
    protected DirectoryListAdapter entryAdapter;
    /**
     * Set by setListing. It is null after showMessage empties the listing.
     */
    protected Entry.DirectoryType directoryType;
    /**
     * Looked up in onStart. Pull-to-refresh is disabled while rows are being selected and enabled
     * again wherever the selection is cleared.
     */
    SwipeRefreshLayout swipeRefresh;

    /**
     * These three statics pass the share target's type, permissions and transfer service to
     * CreateLinkActivity. They are written just before that activity starts, and nothing in this
     * class resets them.
     */
    public static Entry.EntryType sharedEntryType;
    public static com.quanoren.aw.android.util.AccessPermissions sharedPermissions;
    public static FileTransferService sharedTransferService;

    /**
     * Must run before any selection, dialog or action mode callback reaches swipeRefresh, since
     * this is the only place the field is set.
     */
    @Override
    public void onStart(){
        super.onStart();

        swipeRefresh = getView().findViewById(R.id.activity_main_swipe_refresh);
    }

    /**
     * finish() triggers onDestroyActionMode, which clears the selection. Callbacks are then
     * detached so the service stops updating rows while the fragment is paused.
     */
    @Override
    public void onPause(){

        super.onPause();
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        unregisterCallbacks();
    }

    /**
     * The service is touched only when some file callback or the path listener exists. Every
     * per-file item is detached together, and the map is emptied so the next registration starts
     * from nothing.
     */
    public void unregisterCallbacks() {
        if (transfersByName.size() > 0 || transferCallback != null) {
            FileTransferService fts = getFileTransferService();
            if (transferCallback != null) {
                fts.removeListener(transferCallback);
            }
            fts.detachCallbacks(Lists.newArrayList(transfersByName.values()));
        }
        transfersByName.clear();
    }

    /**
     * Drops callbacks left from a previous listing before setupRefresh runs.
     */
    @Override
    public void setupView() {
        unregisterCallbacks();
        setupRefresh();
    }

    /**
     * Besides showing the message, replaces the rows with an empty, final listing that has no
     * directory type.
     */
    @Override
    protected void showMessage(LabelValue labelValue) {
        super.showMessage(labelValue);
        setListing(null, Collections.<Entry>emptyList(), true);
    }

    /**
     * setListing only builds the adapter; it must also be attached here, or the list keeps showing
     * the old one.
     */
    @Override
    public void displayListing(Entry.DirectoryType directoryType, List<Entry> updatedEntries, boolean isFinalPage) {
        setListing(directoryType, updatedEntries, isFinalPage);
        listView.setAdapter(entryAdapter);
    }

    /**
     * The returned listener is added to the service in registerCallbacks and removed in
     * unregisterCallbacks.
     */
    public abstract PathListener createPathListener();

    /**
     * Does nothing until an adapter exists. Otherwise it puts the adapter into selection mode,
     * blocks pull-to-refresh, redraws, and lets hideProgress start or end the action mode to match
     * the selection.
     */
    public void stopRefreshing(){
        if(entryAdapter != null){
            entryAdapter.selectionMode = true;
            swipeRefresh.setEnabled(false);
            entryAdapter.notifyDataSetChanged();
            hideProgress();
        }
    }

    /**
     * Inflated into the action mode menu in onCreateActionMode.
     */
    public abstract int getContextMenuResource();

    /**
     * Sort order 0 is by name ignoring case, 1 is newest change time first; any other value leaves
     * the order as it is. Items with equal names or times compare as equal.
     */
    public void sortEntries(final int sortOrder){
        // The raw Comparator casts both arguments, so entries must hold only EntryItem objects.
        Collections.sort(entries, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((EntryItem) o1, (EntryItem) o2);
            }
            public int compareItems(EntryItem o1, EntryItem o2){
                // True only when the first entry has no directory type and the second has one;
                // such an entry sorts after the other, and the reverse before it.
                boolean isFolder1 = o1.getEntry().getDirectoryType() == null &&  o2.getEntry().getDirectoryType() != null;
                boolean isFolder2 = o2.getEntry().getDirectoryType() == null &&  o1.getEntry().getDirectoryType() != null;
                // Negative when the first name comes first alphabetically ignoring case, so
                // "apple" against "Banana" is negative.
                int isAb = o1.getEntry().getName().compareToIgnoreCase(o2.getEntry().getName());
                // The arguments are swapped so the newer time comes first. With change times 100
                // and 200, Long.compare(200, 100) gives 1, and the entry with 100 moves after the
                // one with 200.
                int isDt = Long.compare(o2.getEntry().getChangeTime().longValue(), o1.getEntry().getChangeTime().longValue());
                // Both comparisons are computed before the switch, though each case uses only one.
                // In case 0, an entry with no directory type named "apple" against one with a type
                // named "Box" returns 1, so "apple" is placed after "Box".
                switch (sortOrder) {
                    case 0:
                        if(isFolder1){
                           return 1;
                        }
                        if(isFolder2){
                           return -1;
                        }
                        return isAb;

                    case 1:
                        if(isFolder1){
                            return 1;
                        }
                        if(isFolder2){
                            return -1;
                        }
                        return isDt;

                    default:
                        return 0;
                }
            }
        });
        // A new adapter is put on the list and kept in the entryAdapter field.
        entryAdapter = new DirectoryListAdapter((AppCompatActivity)this.getActivity(), R.layout.directory_listview, entries, this);
        // This adapter uses the directory_listview layout, while setListing uses
        // directory_listitemsview.
        listView.setAdapter(entryAdapter);
    }

    /**
     * EMPTY is a placeholder row marking that more pages follow. It is removed first so new rows
     * go before it. It is added back only when the page had entries and was not the last, so an
     * empty page that is not final leaves no placeholder.
     */
    @Override
    public void appendEntries(List<Entry> updatedEntries, boolean isFinalPage) {
        entries.remove(EntryItem.EMPTY);
        if (!updatedEntries.isEmpty()) {
            // Rows are built against every entry the transfer service knows, so files already in
            // transit show their state. Callbacks are registered only for the new rows.
            FileTransferService fts = getFileTransferService();
            List<EntryItem> items = EntryItem.buildItems(updatedEntries, fts.listAllEntries(),
                    currentDirectory);
            entries.addAll(items);
            registerTransferCallbacks(items);
            if (!isFinalPage) {
                entries.add(EntryItem.EMPTY);
            }
        }
        entryAdapter.notifyDataSetChanged();
    }

    /**
     * Always builds a fresh adapter over the shared entries list. The caller decides whether to
     * attach it to the list view.
     */
    private void setListing(Entry.DirectoryType directoryType, List<Entry> updatedEntries, boolean isFinalPage) {
        setEntries(updatedEntries, isFinalPage);
        this.directoryType = directoryType;
        entryAdapter = new DirectoryListAdapter((AppCompatActivity)this.getActivity(), R.layout.directory_listitemsview, entries, this);
    }

    /**
     * A row tap with no action mode open calls onEntrySelected only when more than
     * ONE_SECOND_NANOS have passed since the last accepted tap. For example, a second tap 0.4 s
     * later is dropped. With an action mode open, a tap toggles the row instead.
     */
    @Override
    public void setupListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (actionMode == null) {
                    long nanos = System.nanoTime();
                    if ((nanos - BaseListingFragment.ONE_SECOND_NANOS) > lastRequestNanos) {
                        lastRequestNanos = nanos;
                        onEntrySelected(position);
                    }
                } else {
                    onPositionSelected(position);
                }
            }
        });

        // A long press always toggles the row and returns true, so no ordinary click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                onPositionSelected(position);
                return true;
            }
        });
        // Needs entryAdapter to be set already, because it registers callbacks for all of its
        // rows.
        registerCallbacks();
    }

    /**
     * The placeholder row opens nothing; every other row is handed to the listener.
     */
    public void onEntrySelected(int position) {
        EntryItem bean = entryAdapter.getItemAt(position);
        logger.log(LogLevel.DEBUG, "Selected entry %s", bean.getEntry().getName());
        if (bean == EntryItem.EMPTY) {
            return;
        }
        listener.onEntrySelected(bean);
    }

    /**
     * Each toggle switches the adapter into selection mode and brings the action mode in line with
     * the new selection count.
     */
    @Override
    public void onPositionSelected(int position) {
        entryAdapter.toggleSelection(position);
        stopRefreshing();
        hideProgress();
    }


    private void hideProgress(){
       // The action mode runs while at least one row is selected.
       boolean isDataSelected = entryAdapter.getSelectedCount() > 0;
       // A fragment no longer attached has no activity, so no action mode is started.
       if(actionMode == null && isDataSelected){
           if(getActivity() != null){
               actionMode = getActivity().startActionMode(createActionModeCallback());
           }
       }else if(!isDataSelected && actionMode != null){
           actionMode.finish();
       }

       //Contextual ActionBar
       if (actionMode != null && isAdded()) {
           // Shows the number of selected rows in the title, for example 3 when three rows are
           // selected. isAdded guards getString, which needs an attached fragment. invalidate
           // makes the callback run onPrepareActionMode again.
           actionMode.setTitle(getString(R.string.contextualAction_selected, entryAdapter.getSelectedCount()));
           actionMode.invalidate();
       }
    }

    /**
     * The callback keeps two values between calls: the permissions and the favorite direction
     * found by the last onPrepareActionMode. onActionItemClicked reads both, so it acts on
     * whatever the most recent prepare found.
     */
    public ActionMode.Callback createActionModeCallback() {
        return new ActionMode.Callback() {
            // The permissions of the last item checked in onPrepareActionMode. The share action
            // hands them on.
            private AccessPermissions permissions;
            // True means Favorite queues transfers; false means it opens the unfavorite dialog. It
            // is also passed to RenameDialog.
            private boolean allFavorited = true;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(getContextMenuResource(), menu);

                //Set the StatusBar ActionMode Color
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getActivity().getWindow().setStatusBarColor(
                            ContextCompat.getColor(getContext(), R.color.colorActionModeStatusBar));
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // These counts are kept on the adapter and set back to zero in
                // onDestroyActionMode.
                int fileCount = entryAdapter.fileCount;
                int directoryCount = entryAdapter.directoryCount;
                int totalCount = fileCount + directoryCount;

                MenuItem share = menu.findItem(R.id.share);
                MenuItem goTo = menu.findItem(R.id.goTo);
                MenuItem favorite = menu.findItem(R.id.favorite);
                MenuItem cancel = menu.findItem(R.id.cancel);
                MenuItem openwith = menu.findItem(R.id.openwith);
                MenuItem delete = menu.findItem(R.id.delete);
                MenuItem rename = menu.findItem(R.id.renameItem);

                List<EntryItem> selectedItems = entryAdapter.getSelectedItems();

                PrivatePreferences prefs = PrivatePreferences.getInstance(getActivity());

                // hasFiles is set when any selected item lacks the isSelected flag. allCanWrite
                // decides whether Delete may show, and hasTransfers decides whether Cancel shows.
                boolean hasFiles = false;
                boolean allCanWrite = true;
                boolean hasTransfers = false;
                com.quanoren.aw.android.util.AccessPermissions permissions = new com.quanoren.aw.android.util.AccessPermissions();
                for (EntryItem entryItem : selectedItems) {
                    // isSelected is the flag that the favorite action sets to true and
                    // onUnfavorited clears.
                    if (!entryItem.isSelected()) {
                        hasFiles = true;
                    }
                    // Any item whose transfer status is not NONE makes Cancel visible.
                    if (entryItem.getTransferState().getStatus() != EntryItem.TransferStatus.NONE) {
                        if (entryItem.getEntry().getVersion() == null) {
                            // no version yet, so it can't be shared
                            share.setVisible(false);
                            allCanWrite = false;
                        }
                        hasTransfers = true;
                    }

                    // A single selected item without WRITE access hides Delete for the whole
                    // selection.
                    Set<com.quanoren.aw.android.util.AccessMode> entryAccessModes = com.quanoren.aw.android.util.AccessUtils.getAccessModes(entryItem.getEntry().getAccess());
                    boolean canWrite = entryAccessModes.contains(com.quanoren.aw.android.util.AccessMode.WRITE);
                    if (!canWrite) {
                        allCanWrite = false;
                    }

                    /*Check for share enable*/
                    permissions = com.quanoren.aw.android.util.AccessUtils.buildPermissions(entryItem.getEntry(), prefs);
                    // Share is enabled only when the combined count is exactly one and the item
                    // has some permission. Each loop pass overwrites the last one's result, and
                    // alpha 100 dims the icon while 255 shows it fully.
                    if(permissions.getPermissions().isEmpty() || totalCount != 1){
                        share.setEnabled(false);
                        share.getIcon().setAlpha(100);
                    }else{
                        share.setEnabled(true);
                        share.getIcon().setAlpha(255);
                    }

                    // Rows of the MOBILIZED directory type also keep Delete hidden.
                    if (entryItem.getEntry().getDirectoryType() == Entry.DirectoryType.MOBILIZED) {
                        allCanWrite = false;
                    }

                }

                // One unflagged item is enough to offer Favorite; only when every item is flagged
                // is Unfavorite offered. For example, with three items of which two are flagged,
                // Favorite is shown.
                if (hasFiles) {
                    allFavorited = true;
                    favorite.setIcon(R.drawable.file_favorited);
                    favorite.setTitle(R.string.contextualAction_favorite);
                } else {
                    allFavorited = false;
                    favorite.setIcon(R.drawable.file_unfavorited);
                    favorite.setTitle(R.string.contextualAction_unfavorite);
                }

                // With nothing counted, items are dimmed and disabled. The visibility of Delete
                // and Cancel is still decided further down.
                if(directoryCount == 0 && fileCount == 0){
                    share.getIcon().setAlpha(100);
                    if(delete.getIcon() != null){
                        delete.getIcon().setAlpha(100);
                    }

                    setMenuItemColor(rename, Color.LTGRAY);
                    rename.setEnabled(false);
                    setMenuItemColor(favorite, Color.LTGRAY);
                    favorite.setEnabled(false);
                    favorite.setTitle(R.string.contextualAction_favorite);
                    setMenuItemColor(openwith, Color.LTGRAY);
                    openwith.setEnabled(false);
                }else{
                    if(delete.getIcon() != null){
                        delete.getIcon().setAlpha(255);
                    }

                    // Rename is enabled only when the combined count is at most one.
                    if(totalCount <=1){
                        setMenuItemColor(rename, Color.BLACK);
                        rename.setEnabled(true);
                    }else{
                        setMenuItemColor(rename, Color.LTGRAY);
                        rename.setEnabled(false);
                    }

                    // Favorite and Open with need at least one file and no directory. For example,
                    // two files and one directory disable both.
                    if(directoryCount == 0 && fileCount > 0){
                        favorite.setEnabled(true);
                        openwith.setEnabled(true);
                        setMenuItemColor(favorite, Color.BLACK);
                        setMenuItemColor(openwith, Color.BLACK);
                    }else{
                        favorite.setEnabled(false);
                        openwith.setEnabled(false);
                        setMenuItemColor(favorite, Color.LTGRAY);
                        setMenuItemColor(openwith, Color.LTGRAY);
                    }
                }
                cancel.setVisible(hasTransfers);
                // Delete shows only when every item was writable and the subclass's
                // shouldShowDelete agrees.
                if (allCanWrite) {
                    delete.setVisible(shouldShowDelete());
                } else {
                    delete.setVisible(false);
                }
                // Some subclass menus have no goTo item, hence the null check. When present it is
                // enabled only for a single row.
                if (goTo != null) {
                    if (totalCount == 1) {
                        goTo.setEnabled(true);
                        setMenuItemColor(goTo, Color.BLACK);
                    } else {
                        goTo.setEnabled(false);
                        setMenuItemColor(goTo, Color.LTGRAY);
                    }
                }
                this.permissions = permissions;
                return true;
            }

            // With an empty selection it returns false and leaves the action mode open. Each other
            // path ends with finish(), which clears the selection through onDestroyActionMode.
            @Override
            public boolean onActionItemClicked(ActionMode action, MenuItem item) {
                List<EntryItem> selectedItems  = entryAdapter.getSelectedItems();
                List<Entry> selectedEntries = Lists.newArrayListWithCapacity(selectedItems.size());
                for (EntryItem item2 : selectedItems) {
                    selectedEntries.add(item2.getEntry());
                }
                if (selectedEntries.isEmpty()) {
                    return false;
                }
                switch (item.getItemId()) {
                    case R.id.openwith:
                        listener.onEntriesSelected(selectedEntries);
                        break;
                    case R.id.favorite:
                        // The favorite path queues a transfer for every selected item; the
                        // unfavorite dialog reports back through onUnfavorited.
                        if (allFavorited) {
                            getFileTransferService().addTransfers(toTransferItems(selectedItems));
                        } else {
                            //Custom Dialog
                            new UnfavoriteDialog((AppCompatActivity) getActivity(), EntryListFragment.this, selectedItems,
                                    currentDirectory, getFileTransferService()).show();
                        }
                        break;
                    case R.id.cancel:
                        // Cancels the downloads for the keys built from the current directory and
                        // the selected rows, then reloads the listing so the rows drop their
                        // transfer state.
                        getFileTransferService().cancelDownloads(
                                ActivityHelper.collectEntryKeys(currentDirectory, selectedItems));
                        reloadListing();
                        break;
                    case R.id.delete:
                        new DeleteItemsDialog((AppCompatActivity) getActivity(), EntryListFragment.this,
                                selectedItems, currentDirectory, getFileTransferService()).show();
                        break;
                    case R.id.renameItem:
                        // Works on the first selected item only. The hosting activity must
                        // implement FolderCreatedListener, or the cast throws ClassCastException.
                        new RenameDialog((AppCompatActivity) getActivity(), (FolderCreatedListener) getActivity(),
                                PathUtils.resolveEntryPath(currentDirectory, selectedEntries.get(0)), allFavorited,
                                getFileTransferService(),
                                selectedItems.get(0)).show();
                        break;
                    case R.id.goTo:
                        // Opens the parent of the first entry's own name, which is not resolved
                        // against the current directory.
                        ActivityHelper.openDirectory((AppCompatActivity)getActivity(),
                                PathUtils.getParentPath(selectedEntries.get(0).getName()));
                        break;
                    case R.id.share:
                        // The intent carries the resolved path and unique id, while the statics
                        // carry the type, permissions and service. All of them are set before
                        // startActivity.
                        Intent intent = new Intent(getActivity(), CreateLinkActivity.class);
                        intent.putExtra("objectname", PathUtils.resolveEntryPath(currentDirectory, selectedEntries.get(0)));
                        intent.putExtra("uniqueId", selectedEntries.get(0).getUniqueId());
                        sharedEntryType = selectedEntries.get(0).getType();
                        sharedPermissions = permissions;
                        sharedTransferService = getFileTransferService();
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                action.finish();
                return true;
            }

            // Resets selection, pull-to-refresh and the adapter's counts, then clears actionMode
            // so hideProgress can start a new mode on the next selection.
            @Override
            public void onDestroyActionMode(ActionMode actionmode) {
                entryAdapter.clearSelection();
                swipeRefresh.setEnabled(true);
                entryAdapter.directoryCount = 0;
                entryAdapter.fileCount = 0;
                actionMode = null;
                //Set the StatusBar As per Original Color
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getActivity().getWindow().setStatusBarColor(
                            ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                }
            }

            // Copies the path, size and ids into final locals, so each transfer item keeps
            // returning the values it had when queued. Each entry is also flagged with
            // allFavorited, which is true whenever the favorite path reaches here.
            private Collection<BaseTransferItem> toTransferItems(List<EntryItem> selectedItems) {
                List<BaseTransferItem> transferItems = Lists.newArrayListWithCapacity(selectedItems.size());
                for (final EntryItem entryItem : selectedItems) {
                    final String resolvedName = PathUtils.resolveEntryPath(currentDirectory, entryItem.getEntry());
                    final long size = entryItem.getEntry().getSize();
                    final String uniqueId = entryItem.getEntry().getUniqueId();
                    final String parentId = entryItem.getEntry().getParentUniqueId();
                    transferItems.add(new BaseTransferItem() {
                        @Override
                        public String getName() {
                            return resolvedName;
                        }
                        @Override
                        public String getUniqueId() {
                            return uniqueId;
                        }
                        @Override
                        public long getSize() {
                            return size;
                        }
                        @Override
                        public String getParentId() {
                            return parentId;
                        }
                    });
                    entryItem.setSelected(allFavorited);
                }
                return transferItems;
            }
        };
    }

    /**
     * In the favorites view, unfavorited rows are removed the same way as deleted ones, and the
     * storage subtitle is refreshed. Elsewhere the rows stay and only lose their flag.
     */
    @Override
    public void onUnfavorited(List<EntryItem> directoryItems) {
        if (showsFavorites) {
            addItems(directoryItems);
            updateFavoritesSubtitle();
        } else {
            entryAdapter.setNotifyOnChange(false);
            for(EntryItem _entry : directoryItems){
                _entry.setSelected(false);
            }
            entryAdapter.clearSelection();
            swipeRefresh.setEnabled(true);
        }
    }

    @Override
    public void onItemsDeleted(List<EntryItem> entryItems) {
        addItems(entryItems);
    }

    /**
     * Removes each given row, clears the selection and enables refresh again. If no rows remain
     * and the fragment is attached, the no-results message also empties the listing.
     */
    private void addItems(List<EntryItem> entryItems) {
        entryAdapter.setNotifyOnChange(false);
        for (EntryItem entryItem : entryItems) {
            entryAdapter.removeItem(entryItem);
        }
        entryAdapter.clearSelection();
        swipeRefresh.setEnabled(true);
        if (entryAdapter.isEmpty() && isAdded()) {
            showMessage(new LabelValue(getString(R.string.directoryListingPage_noResults), null));
        }
    }

    /**
     * Wraps the whole current title in a color span, because MenuItem has no text color setting of
     * its own.
     */
    private void setMenuItemColor(MenuItem item, int color) {
        SpannableString spanString = new SpannableString(item.getTitle());
        spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
        item.setTitle(spanString);
    }


    /**
     * Registers per-file callbacks for every current row, then adds a new path listener. It needs
     * entryAdapter to be set first.
     */
    protected void registerCallbacks() {
        logger.log(LogLevel.DEBUG, "Beginning callback registration for: %s", currentDirectory);
        registerTransferCallbacks(entryAdapter.getAllItems());
        transferCallback = createPathListener();
        getFileTransferService().addListener(transferCallback);
    }

    /**
     * Directories get no callback. Keys are normalized resolved paths, so two rows that normalize
     * to the same key keep only the later one. putAll then replaces any existing item under that
     * key.
     */
    protected void registerTransferCallbacks(List<EntryItem> items) {
        Map<String, EntryTransferItem> newItemsByName = new HashMap<>();
        for (EntryItem item : items) {
            if (Entry.EntryType.DIRECTORY.equals(item.getEntry().getType())) {
                continue;
            }
            String itemName = PathUtils.resolveEntryPath(currentDirectory, item.getEntry());
            logger.log(LogLevel.DEBUG, "Setting callback for %s", itemName);
            newItemsByName.put(DomainNames.normalize(itemName), new EntryTransferItem(currentDirectory, item));
        }
        getFileTransferService().registerCallbacks(
                Lists.newArrayList(newItemsByName.values()), createTransferListener());
        transfersByName.putAll(newItemsByName);
    }

    /**
     * Re-registers the item stored under the normalized path. For example, path "/docs" and
     * filename "a.txt" look up "/docs/a.txt".
     */
    protected void addCallback(String path, String filename) {
        String convertedPath = new File(path, filename).getPath();
        logger.log(LogLevel.DEBUG, "Adding callback for %s", convertedPath);
        EntryTransferItem pendingCallback = transfersByName.get(DomainNames.normalize(convertedPath));
        getFileTransferService().registerCallbacks(Collections.singletonList(pendingCallback), createTransferListener());
    }

    /**
     * Formats the favorite storage in use for the device locale. It needs an attached activity
     * with a support action bar.
     */
    protected void updateFavoritesSubtitle() {
        Locale locale = getResources().getConfiguration().locale;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(
                getString(R.string.favoritesPage_subTitle,
                        ByteUnit.format(getFileTransferService().getFavoriteStorageUsed(), locale)));
    }

    /**
     * Removes the subtitle that updateFavoritesSubtitle shows.
     */
    protected void clearSubtitle() {
        Locale locale = getResources().getConfiguration().locale;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
    }

    /**
     * Each listener made by the factory serves one transfer item and is attached to it before
     * being returned. The size, started flag and last-update second belong to that listener alone.
     */
    private TransferListenerFactory<EntryTransferItem> createTransferListener() {
        return new TransferListenerFactory<EntryTransferItem>() {
            @Override
            public TransferListener createListener(final EntryTransferItem transfer) {

                TransferListener list = new TransferListener() {

                    private EntryItem item = transfer.getBean();
                    // Starts at the entry's size and is replaced by the total reported when an
                    // upload or download starts.
                    private long size = item.getEntry().getSize();
                    // Set only when an upload starts, so onError can tell an upload that began
                    // from one that never did.
                    private boolean started = false;
                    // The whole second of the last throttled refresh.
                    private long lastUpdate = 0;

                    @Override
                    public void onUploadQueued() {
                        logger.log(LogLevel.DEBUG, "uploadQueued(%s)", transfer.getName());

                            item.setTransferState(new EntryItem.TransferState(EntryItem.TransferStatus.UP_QUEUED, 0));
                            notifyView(true);

                    }

                    @Override
                    public void onUploadStarted(long totalSize, long progress) {
                        logger.log(LogLevel.DEBUG, "uploadBegin(%s)", transfer.getName());
                        size = totalSize;
                        started = true;
                        item.setTransferState(new EntryItem.TransferState(EntryItem.TransferStatus.UP_PROGRESS, 0));
                        notifyView(true);
                    }

                    @Override
                    public void onUploadProgress(long bytesSoFar) {
                        logger.log(LogLevel.DEBUG, "uploadProgress(%s)", transfer.getName());
                        // Progress is a percentage of the size last reported by onUploadStarted, or of
                        // the entry's own size if none came yet; a zero size gives 0 rather than a
                        // division error. For example, 512 against a size of 2048 gives 25.
                        int progress = size != 0 ? (int) ((bytesSoFar * 100) / size) : 0;
                        item.setTransferState(new EntryItem.TransferState(EntryItem.TransferStatus.UP_PROGRESS, progress));
                        notifyView(false);
                    }

                    @Override
                    public void onDownloadStarted(long totalSize, long progress) {
                        logger.log(LogLevel.DEBUG, "downloadBegin(%s)", transfer.getName());
                        size = totalSize;
                        item.setTransferState(new EntryItem.TransferState(EntryItem.TransferStatus.DOWN_PROGRESS, 0));
                        notifyView(true);
                    }

                    @Override
                    public void onDownloadQueued() {
                        logger.log(LogLevel.DEBUG, "downQueued(%s)", transfer.getName());
                        item.setTransferState(new EntryItem.TransferState(EntryItem.TransferStatus.DOWN_QUEUED, 0));
                        notifyView(true);
                    }

                    @Override
                    public void onDownloadProgress(long totalTransferred) {
                        logger.log(LogLevel.DEBUG, "downloadProgress(%s)", transfer.getName());
                        // Percentage of the size from onDownloadStarted, or of the entry's size
                        // before that; for example 300 of 1200 gives 25, and a zero size gives 0
                        // rather than a division error.
                        int transferred = size != 0 ? (int) ((totalTransferred * 100) / size) : 0;
                        item.setTransferState(new EntryItem.TransferState(EntryItem.TransferStatus.DOWN_PROGRESS, transferred));
                        notifyView(false);
                    }

                    @Override
                    public void onComplete(Uri filePath, Entry entry) {
                        logger.log(LogLevel.DEBUG, "complete(%s)", transfer.getName());
                        item.setTransferState(new EntryItem.TransferState(EntryItem.TransferStatus.NONE, 0));
                        item.updateEntry(entry);

                        // a conflict reloads the whole directory listing
                        if (entry.isConflict()) {
                            startBaseListingTask();
                        } else {
                            notifyView(true);
                        }
                        transfer.setListener(null);
                    }

                    @Override
                    public void onError(Exception e) {
                        logger.log(LogLevel.DEBUG, "failed(%s)", transfer.getName());
                        item.setTransferState(new EntryItem.TransferState(EntryItem.TransferStatus.NONE, 0));
                        // && binds tighter than ||, so a row is removed when an upload had started
                        // for an entry with no version, or on any UnauthorizedException. For
                        // example, a failed first upload of a new file drops its row.
                        if (started && item.getEntry().getVersion() == null || e instanceof UnauthorizedException) {
                            // drop the item from the listing
                            postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    entryAdapter.removeItem(item);
                                }
                            });
                        }
                        notifyView(true);
                        // The listener is detached after an error, just as after completion.
                        transfer.setListener(null);
                    }

                    /**
                     * Notifies the list item that it needs to update its view or we need to
                     * refresh the listView depending on the boolean. In the case where we need to
                     * refresh the listView, the update call is throttled to once per second via
                     * {@code lastUpdate}.
                     */
                    private void notifyView(boolean refreshListView) {
                        // Time is counted in whole seconds. Progress events at 10.2 s and 10.7 s
                        // both give 10, so the second one skips the list refresh.
                        long currentTime = System.currentTimeMillis() / 1000;
                        WeakReference<TransferViewHolder> holderRef = item.getViewHolderRef();
                        final TransferViewHolder holder = holderRef != null ? holderRef.get() : null;

                        // When no refresh is forced and the row's holder is still reachable, only
                        // that row is rebound. The weak reference may have been cleared once the
                        // row view went away.
                        if (refreshListView || holder == null) {
                            if (refreshListView || currentTime != lastUpdate) {
                                lastUpdate = currentTime;
                                postToUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A finished transfer in the favorites view can change the
                                        // storage used, so the subtitle is recomputed.
                                        if (item.getTransferState().getStatus() == EntryItem.TransferStatus.NONE
                                                && showsFavorites) {
                                            updateFavoritesSubtitle();

                                        }
                                        entryAdapter.notifyDataSetChanged();

                                    }
                                });
                            }
                        } else {
                            postToUi(new Runnable() {
                                @Override
                                public void run() {
                                    holder.bind(item);
                                }
                            });
                        }
                    }

                    // Runnables are dropped when the fragment has no activity.
                    private void postToUi(Runnable runnable) {
                        AppCompatActivity activity = (AppCompatActivity) getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(runnable);
                        }
                    }

                    @Override
                    public void onErrorMessage(Exception e, String errorMessage) {
                    }
                };
                transfer.setListener(list);
                return list;
            }
        };
    }

    /**
     * Subclasses override this to hide Delete. Even when it returns true, an item without write
     * access hides Delete.
     */
    protected boolean shouldShowDelete() {
        return true;
    }

    /**
     * Callback type for reporting a changed Entry.Access value.
     */
    public interface OnAccessChangeListener {
        void onAccessChanged(Entry.Access access);
    }

}
