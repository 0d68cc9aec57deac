/*
 * Builds a listing of every upload known to the transfer service, sorted by file name with a
 * collator for the app's supported locale. The listing is tagged with the latest REST version and
 * has no directory or next-page token. It never reports an error.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.util.PathUtils;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedListingTask extends ListingTask<Listing> {
  public SortedListingTask(AppCompatActivity activity, Callback<Listing> callback) {
    super(activity, callback);
  }

  @Override
  protected TaskResult<Listing> compute() {
    FileTransferService fileTransferService = ((HcpAnywhereApplication) getActivity().getApplication()).getFileTransferService();
    List<Entry> entries = fileTransferService.listAllEntries();
    // Sorts in place, so the list returned by getUploads must be mutable.
    Collections.sort(entries, new Comparator<Entry>() {
      @Override
      public int compare(Entry lhs, Entry rhs) {
        String lb = PathUtils.getFileName(lhs.getName());
        String rb = PathUtils.getFileName(rhs.getName());
        // Only the file-name part of each name is compared, so entries from different folders
        // interleave by name.
        return Collator.getInstance(HcpAnywhereApplication.getSupportedLocale()).compare(lb, rb);
      }
    });
    Listing listing = Listing.create(RestApiVersion.getLatest(), null, null, null, entries, null);
    return new TaskResult<>(listing);
  }
}
