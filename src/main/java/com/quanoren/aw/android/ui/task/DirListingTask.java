/*
 * Loads one page of up to 100 directory entries on a background thread and merges in the local
 * transfer entries that fall within that page, so files still being transferred show up in the
 * listing. A transfer entry replaces a server entry with the same type and name. The remaining
 * transfer entries are appended, and the page is re-sorted with the locale comparator. Paging
 * state is pageToken plus the previous page's last entry, which together decide which transfer
 * entries belong to this page.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class DirListingTask extends ListingTask<Listing> {
  private static final TaggedLogger log = TaggedLogger.create("DirListItemGetTask");

  private final String path;
  private final String pageToken;
  private final Entry previousEntry;
  private final ListingRequest.SortBy sortBy;
  private final Locale locale;
  private final Comparator<Entry> comparator;

  /**
   * Listing task creates the data required to refresh a single directory and deliver back a list of
   * entries.
   *
   * @param activity      base activity
   * @param callback      our callback function to make progress on the UI
   * @param path          the path to the directory
   * @param pageToken      pagination material used to get the next page
   * @param previousEntry     last entry of the previous page
   * @param locale        current locale
   */
  public DirListingTask(AppCompatActivity activity, Callback<Listing> callback, String path,
                        String pageToken, Entry previousEntry, Locale locale, ListingRequest.SortBy sortBy) {
    super(activity, callback);
    this.path = path;
    this.pageToken = pageToken;
    this.previousEntry = previousEntry;
    this.sortBy = sortBy;

    // Both or neither: a null token means the first page, which has no lower bound, while any
    // later page needs previousEntry as its lower bound.
    if ((pageToken == null) != (previousEntry == null)) {
      throw new IllegalArgumentException("must supply both listToken and previousEntry or neither");
    }
    this.locale = locale;
    // Built once from the locale; used both for the page bounds and for the final re-sort.
    this.comparator = Entry.comparatorForLocale(locale);
  }

  @Override
  protected TaskResult<Listing> compute() {
    try {
      // page size 100
      Listing listing = ((HcpAnywhereApplication) getActivity().getApplication()).getApi()
          .getListing(getActivity(), path, pageToken, 100, locale, sortBy);
      // A cancelled AsyncTask skips onPostExecute, so this null never reaches deliverResult.
      if (isCancelled()) {
        // Stop here if we were asked to abort
        return null;
      }

      // Build the list of proposed updates
      FileTransferService fileTransferService = ((HcpAnywhereApplication) getActivity().getApplication()).getFileTransferService();
      if (listing != null) {
        List<Entry> updatedEntries = Lists.newArrayList();

        List<Entry> entries = Lists.newArrayList(listing.getEntries());
        boolean firstPage = pageToken == null;
        // No next-page token from the server means this is the last page, so the page has no upper
        // bound.
        boolean lastPage = listing.getPageToken() == null;
        // Upper bound of this page; null when the server returned no entries.
        Entry lastKnownEntry = entries.isEmpty() ? null
            : entries.get(entries.size() - 1);

        // collect the local transfer entries for this directory
        for (Entry transferEntry : fileTransferService.listEntries(path)) {
          // check if the upload should be within the bounds of this list call
          boolean withinFirst = firstPage || comparator.compare(transferEntry, previousEntry) > 0;
          // A transfer entry is kept when it sorts after previousEntry (or this is the first page)
          // and at or before this page's last entry (or this is the last page). Example: the
          // previous page ended at "b" and this one ends at "m"; then "c" is kept, while "b" and
          // "n" are skipped.
          boolean withinLast = lastPage || comparator.compare(transferEntry, lastKnownEntry) <= 0;
          if (!(withinFirst && withinLast)) {
            continue;
          }
          updatedEntries.add(transferEntry);
        }
        // remove duplicates and purge the updates list
        for (ListIterator<Entry> iterator = entries.listIterator(); iterator.hasNext(); ) {
          Entry entry = iterator.next();
          for (ListIterator<Entry> uploadEntryListIterator = updatedEntries.listIterator(); uploadEntryListIterator.hasNext(); ) {
            Entry uploadEntry = uploadEntryListIterator.next();
            // Entries match on type and name only, through k.a. The transfer entry takes the
            // server entry's slot and leaves the update list, so it cannot be added a second time.
            if (Objects.equal(entry.getType(), uploadEntry.getType()) &&
                Objects.equal(entry.getName(), uploadEntry.getName())) {
              iterator.set(uploadEntry);
              uploadEntryListIterator.remove();
            }
          }
        }
        // insert any remaining updates where they fit
        boolean modified = entries.addAll(updatedEntries);
        if (modified) {
          Collections.sort(entries, comparator);
        }

        // Rebuilt with the merged entries but with the server's version, directory and next-page
        // token, tagged with the stored REST version.
        listing = Listing.create(
            PrivatePreferences.getInstance(getActivity()).getRestApiVersion(),
            listing.getVersion(), listing.getDirectoryPath(), listing.getDirectory(), entries,
            listing.getPageToken());
      } else {
        // A null listing becomes an empty listing with no next-page token, which the caller sees
        // as an empty last page.
        listing = Listing.create(
            PrivatePreferences.getInstance(getActivity()).getRestApiVersion(),
            null, null, null, Collections.emptyList(), null);
      }
      return new TaskResult<>(listing);
    } catch (ApiException e) {
      return new TaskResult<>(e);
    }
  }
}
