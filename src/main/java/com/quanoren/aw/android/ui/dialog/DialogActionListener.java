package com.quanoren.aw.android.ui.dialog;

/**
 * Listener object used for various dialogs
 */

public interface DialogActionListener {
    /**
     * Callback to notify action was successful
     */
    void onSuccess();

    /**
     * Callback to support cancel operation
     */
    void onCancel();
}
