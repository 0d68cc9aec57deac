/*
 * Lists the uploads that failed, each file with its reason. The list is read once from the
 * transfer service off the main thread (reading it clears it there), and kept across rotation.
 */
package com.quanoren.aw.android.ui.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.cache.CachedItem;
import com.quanoren.aw.android.ui.fragment.listing.FailedUploadsAdapter;

import java.util.ArrayList;
import java.util.List;

public class FailedUploadsActivity extends BaseActivity {

  private final List<CachedItem> items = new ArrayList<>();

  @Override
  @SuppressWarnings("unchecked")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.failedUploads_title);
    final RecyclerView list = new RecyclerView(this);
    list.setLayoutManager(new LinearLayoutManager(this));
    final FailedUploadsAdapter adapter = new FailedUploadsAdapter(items);
    list.setAdapter(adapter);
    setContentView(list);

    Object kept = getLastCustomNonConfigurationInstance();
    if (kept != null) {
      items.addAll((List<CachedItem>) kept);
      return;
    }
    final HcpAnywhereApplication app = (HcpAnywhereApplication) getApplication();
    new Thread(() -> {
      final List<CachedItem> failed = app.getFileTransferService().drainUploadFailures();
      runOnUiThread(() -> {
        items.addAll(failed);
        adapter.notifyDataSetChanged();
      });
    }).start();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    return items;
  }
}
