/*
 * Message box that shows fixed title and message string resources for the deregistered-device
 * error.
 */
package com.quanoren.aw.android.ui.dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;

public class DeregisteredDeviceMessageBox extends BaseMessageBox {
    public DeregisteredDeviceMessageBox(AppCompatActivity activity) {
        super(activity, R.string.deregisteredDeviceError_title, R.string.deregisteredDeviceError_message);
    }
}
