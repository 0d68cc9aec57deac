/*
 * Base for the dialog classes. It keeps the host activity and one AlertDialog.Builder, styled with
 * AlertDialogCustom, which each subclass fills in and shows.
 */
package com.quanoren.aw.android.ui.dialog;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;

public abstract class BaseDialog {
    protected final AppCompatActivity activity;
    protected AlertDialog.Builder builder;

    /**
     * Adds an icon and a title to the builder made by the one-argument constructor.
     */
    public BaseDialog(AppCompatActivity activity, @DrawableRes int iconId, @StringRes int titleId) {
        this(activity);

        builder.setIcon(iconId).setTitle(titleId);
    }

    public BaseDialog(AppCompatActivity activity) {
        this.activity = activity;
        builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
    }

    public AppCompatActivity getActivity() {
        return activity;
    }
}
