package com.quanoren.aw.android.ui.dialog;

/**
 * Told when a dialog is dismissed.
 */
public interface DialogDismissListener {

  void onDialogDismissed();
}
