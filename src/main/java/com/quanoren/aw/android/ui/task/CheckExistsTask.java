/*
 * Tries to create folder name under parentPath on a background thread. It reports true when
 * createFolder returns a non-null result, false when it returns null, and the ApiException if the
 * call throws.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.error.ApiException;

public class CheckExistsTask extends ListingTask<Boolean> {
  private final String parentPath;
  private final String name;

  public CheckExistsTask(AppCompatActivity activity, Callback<Boolean> callback, String parentPath, String name) {
    super(activity, callback);
    this.parentPath = parentPath;
    this.name = name;
  }

  @Override
  protected TaskResult<Boolean> compute() {
    try {
      HcpAnywhereApplication app = (HcpAnywhereApplication) getActivity().getApplication();
      // We try to create the folder & report whether the creation succeed
      if (app.getApi().createFolder(getActivity(), parentPath, name) != null) {
        return new TaskResult<>(true);
      }
      // A null from createFolder is a normal false result, not an error.
      return new TaskResult<Boolean>(false);
    } catch (ApiException e) {
      return new TaskResult<Boolean>(e);
    }
  }
}
