/*
 * Builds a notice message box whose text always ends with a contact-admin string, after a caller
 * message, a string resource, or both.
 */
package com.quanoren.aw.android.ui.dialog;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.util.ActivityHelper;

public class AppCloseMessageBox extends BaseMessageBox {
    public AppCloseMessageBox(AppCompatActivity activity, String message, int errorStringKey) {
        super(activity, R.string.noticeMessageBox_title, message);

        // A space is added only when a message is given. With message "A" and resource text "B",
        // the text becomes "A B", then showMessage appends " " and the contact string.
        String combined = message + (TextUtils.isEmpty(message) ? "" : " ") + activity.getString(errorStringKey);
        showMessage(combined);
    }

    public AppCloseMessageBox(AppCompatActivity activity, int errorStringKey) {
        this(activity, "", errorStringKey);
    }

    public AppCloseMessageBox(AppCompatActivity activity, String message) {
        super(activity, R.string.noticeMessageBox_title, message);

        showMessage(message);
    }

    /**
     * Appends a space and the contact-admin string to the given text, replacing the message the
     * super constructor set.
     */
    public void showMessage(String message) {
        String contactAdminString = ActivityHelper.getStringResource(activity, "contact_admin_app_close");
        super.setMessage(message + " " + contactAdminString);
    }
}
