/*
 * Deletes each selected entry under the given directory path on the server, in list order, on a
 * background thread. An item whose transfer state is not NONE first has its downloads cancelled.
 * After each successful delete, the entry's transfer record is removed from the transfer service.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.fragment.bean.EntryItem;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.util.PathUtils;

import java.util.ArrayList;
import java.util.List;

public class CopyFilesTask extends ListingTask<Void> {
  private final String path;
  private final List<EntryItem> selectedItems;
  private final FileTransferService transferService;

  public CopyFilesTask(AppCompatActivity activity,
                       Callback<Void> callback,
                       String path,
                       List<EntryItem> selectedItems,
                       FileTransferService transferService) {
    super(activity, callback);
    this.path = path;
    this.selectedItems = selectedItems;
    this.transferService = transferService;
  }

  @Override
  protected TaskResult<Void> compute() {
    HcpAnywhereApplication app = (HcpAnywhereApplication) getActivity().getApplication();

    for (EntryItem item : selectedItems) {
      if (item.getTransferState().getStatus() != EntryItem.TransferStatus.NONE) {
        // cancel the transfer in progress for this item
        List<EntryItem> list = new ArrayList<>();
        list.add(item);
        transferService.cancelDownloads(ActivityHelper.collectEntryKeys(path, list));
      }
      Entry entry = item.getEntry();
      try {
        app.getApi().deleteEntry(getActivity(), path, entry);
        // also remove from transfer service
        transferService.removeTransfer(PathUtils.resolveEntryPath(path, entry));
      } catch (ApiException e) {
        // The first failed delete ends the loop and is delivered as the error; items already
        // deleted stay deleted, and the remaining items are never tried.
        return new TaskResult<>(e);
      }
    }

    return new TaskResult((Void)null);
  }
}
