package com.quanoren.aw.android.ui.activity;

/**
 * An activity that is told which folder to show.
 */
public interface StringCallback {

  void onResult(String path);
}
