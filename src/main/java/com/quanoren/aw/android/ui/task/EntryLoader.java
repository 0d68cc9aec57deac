/*
 * Fetches the Entry metadata for each given path in order, with one request per path, on a
 * background thread, and delivers the entries it could read.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.UnauthorizedException;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.Entry;

import java.util.List;

/**
 * We use this task to fetch the metadata of selected files
 */
public class EntryLoader extends ListingTask<List<Entry>> {
  private static final TaggedLogger log = TaggedLogger.create("CheckFileExTask");
  private final List<String> paths;

  public EntryLoader(AppCompatActivity activity, Callback<List<Entry>> callback, List<String> paths) {
    super(activity, callback);
    // Copy the parameters
    this.paths = ImmutableList.copyOf(paths);
  }

  @Override
  protected TaskResult<List<Entry>> compute() {
    HcpAnywhereApplication app = (HcpAnywhereApplication) getActivity().getApplication();
    List<Entry> entries = Lists.newArrayListWithCapacity(paths.size());
    for (String entryPath : paths) {
      // Checked before each request. When the task is cancelled, the null return never reaches
      // deliverResult, because a cancelled AsyncTask calls onCancelled instead of onPostExecute,
      // so the callback hears nothing.
      if (isCancelled()) {
        return null;
      }
      try {
        Entry entry = app.getApi().getEntry(entryPath);
        entries.add(entry);
      } catch (UnauthorizedException e) {
        // skip entries we're not allowed to read
      } catch (ApiException e) {
        log.log(LogLevel.ERROR, "unexpected error fetching file metadata", e);
        // Any ApiException other than UnauthorizedException stops the whole load and drops the
        // entries fetched so far. An unauthorized path only drops that one entry, so the list can
        // be shorter than paths.
        return new TaskResult<>(e);
      }
    }
    return new TaskResult<>(entries);
  }
}
