/*
 * Wraps a listing Entry with the row's UI state. buildItems sets selected by matching each entry's
 * path against the cached entries. The transfer state, plus a weak reference to the row's
 * TransferViewHolder, lets transfer progress reach the visible row. EMPTY is one shared
 * placeholder built when the class loads.
 */
package com.quanoren.aw.android.ui.fragment.bean;

import com.quanoren.aw.android.api.rest.RestApiVersions;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.aw.commons.util.PathUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of a listing: an entry, whether it is kept offline (selected), and its transfer state.
 */
public class EntryItem {

  /**
   * The row shown while more entries load; compared by identity.
   */
  public static final EntryItem EMPTY;

  static {
    try {
      // A placeholder file with an empty name and zero values; if Entry.create throws, class
      // loading fails with ExceptionInInitializerError and no EntryItem can be used.
      EMPTY = new EntryItem(Entry.create(RestApiVersions.API_443, Entry.EntryType.FILE, null, null,
          "", null, null, 0L, 0L, 0L, "", false, false, false, null, null, 0L, false, null, null));
    } catch (ResourceJsonException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public enum TransferStatus {
    NONE, UP_QUEUED, UP_PROGRESS, DOWN_QUEUED, DOWN_PROGRESS
  }

  public static class TransferState {
    private final TransferStatus status;
    private final int progress;

    public TransferState(TransferStatus status, int progress) {
      this.status = status;
      this.progress = progress;
    }

    public TransferStatus getStatus() {
      return status;
    }

    public int getProgress() {
      return progress;
    }
  }

  private Entry entry;
  private boolean selected;
  /**
   * New rows start at NONE and 0, so TransferViewHolder.bind hides their bar.
   */
  private TransferState transferState = new TransferState(TransferStatus.NONE, 0);
  /**
   * Weak, so the item does not keep a discarded row's views alive; it may be null before being
   * set, or cleared once the holder is collected.
   */
  private WeakReference<TransferViewHolder> viewHolderRef;

  public EntryItem(Entry entry) {
    this.entry = entry;
  }

  /**
   * Wraps the entries of a folder, marking those kept offline: the ones whose path is among the
   * cached entries.
   */
  public static List<EntryItem> buildItems(List<Entry> entries, List<Entry> cachedEntries,
      String currentDirectory) {
    // Output keeps the input's order and count, one item per entry.
    List<EntryItem> items = new ArrayList<>(entries.size());
    for (Entry entry : entries) {
      EntryItem item = new EntryItem(entry);
      // The entry's full path, resolved against the folder, is compared with the cached entries'
      // names; the cost is entries times cached entries.
      String path = PathUtils.resolveEntryPath(currentDirectory, entry);
      for (Entry cached : cachedEntries) {
        if (PathUtils.isSamePath(path, cached.getName())) {
          item.setSelected(true);
          // The first match is enough to mark the row.
          break;
        }
      }
      items.add(item);
    }
    return items;
  }

  public Entry getEntry() {
    return entry;
  }

  /**
   * TransferViewHolder.bind compares entries by identity, so a holder bound to the old entry stops
   * updating until it is rebound to this one.
   */
  public void updateEntry(Entry entry) {
    this.entry = entry;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public TransferState getTransferState() {
    return transferState;
  }

  public void setTransferState(TransferState transferState) {
    this.transferState = transferState;
  }

  public long getSize() {
    // A missing size or change time reads as 0.
    return entry.getSize() == null ? 0 : entry.getSize();
  }

  public long getChangeTime() {
    return entry.getChangeTime() == null ? 0 : entry.getChangeTime();
  }

  public WeakReference<TransferViewHolder> getViewHolderRef() {
    return viewHolderRef;
  }

  public void setViewHolderRef(WeakReference<TransferViewHolder> viewHolderRef) {
    this.viewHolderRef = viewHolderRef;
  }
}
