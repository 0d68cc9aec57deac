package com.quanoren.aw.android.ui.dialog;

/**
 * Told which button of a dialog was pressed.
 */
public interface DialogButtonListener {

  void onPositiveClick();

  void onNegativeClick();
}
