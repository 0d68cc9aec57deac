/*
 * Message box that shows fixed title and message string resources for the client-not-allowed
 * error.
 */
package com.quanoren.aw.android.ui.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;

public class ClientNotAllowedMessageBox extends BaseMessageBox {
    public ClientNotAllowedMessageBox(AppCompatActivity activity) {
        super(activity, R.string.clientNotAllowedError_title, R.string.clientNotAllowedError_message);
    }
}
