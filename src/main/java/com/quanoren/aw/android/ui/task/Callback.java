package com.quanoren.aw.android.ui.task;

import com.quanoren.aw.android.api.error.ApiException;

/**
 * Result callback from an async task
 *
 * @param <T>
 */
public interface Callback<T> {
  /** The job completed successfully and returned {@code value} */
  void onSuccess(T value);

  /** The job failed with an error */
  void onError(ApiException e);
}
