/*
 * Prompts for a folder name under a parent path and keeps OK enabled only while the trimmed name
 * is non-empty. On OK it validates the name, then starts a CheckExistsTask with the parent path
 * and the name. An invalid name opens a message dialog that names it. A task result of true
 * notifies the FolderCreatedListener, and a task error is shown by ErrorDialogs. The dialog is its
 * own TextWatcher, and afterTextChanged relies on the OK button that show stores.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.CheckExistsTask;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.filenames.FileNames;
import com.quanoren.filenames.InvalidNameException;

public class CreateFolderDialog extends BaseDialog implements TextWatcher {
    private final FolderCreatedListener listener;
    /**
     * Parent folder path, passed to the task together with the typed name.
     */
    private final String parentPath;

    private EditText folderNameField;
    /**
     * Stored after show, since AlertDialog buttons exist only once the dialog is shown.
     * afterTextChanged toggles it.
     */
    private Button okButton;

    public CreateFolderDialog(AppCompatActivity activity, FolderCreatedListener listener, String parentPath) {
        super(activity);
        this.listener = listener;
        this.parentPath = parentPath;
    }

    public void show() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.edit_text_dialog, null);
        builder.setView(view);

        builder.setTitle(R.string.createFolderDialog_createFolderButton);

        folderNameField = (EditText) view.findViewById(R.id.editText);
        folderNameField.setHint(R.string.createFolderDialog_hint);
        folderNameField.addTextChangedListener(this);
        // With the hardware keyboard hidden, each focus change asks for the soft keyboard, posted
        // so it runs after the focus change is handled.
        if (FileUtils.getHardKeyboardState(activity) == Configuration.HARDKEYBOARDHIDDEN_YES) {
            folderNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    folderNameField.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(folderNameField, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });
        }
        // Focus is requested before show, so the field is focused when the dialog appears.
        folderNameField.requestFocus();

        builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Do nothing
            }
        }).setPositiveButton(R.string.createFolderDialog_createFolderButton, new DialogInterface.OnClickListener() {
            // This listener is wired through the builder, so the dialog closes on the click before
            // validation runs. An invalid name therefore shows a separate message instead of
            // keeping this prompt open.
            public void onClick(DialogInterface dialogInterface, int i) {
                // The name is used untrimmed, so leading or trailing spaces reach validation and
                // the task. Only the enable check trims.
                String folderName = folderNameField.getText().toString();
                if ((folderName != null) || !folderName.isEmpty()) {
                    boolean invalidFolderName;
                    try {
                        // The name must pass FileNames.validate, which signals failure with
                        // InvalidNameException. It must also contain no character that FileUtils
                        // treats as illegal.
                        FileNames.validate(folderName);
                        invalidFolderName = FileUtils.containsIllegalChar(folderName);
                    } catch (InvalidNameException e) {
                        invalidFolderName = true;
                    }
                    if (invalidFolderName) {
                        String message = String.format(activity.getString(R.string.createFolderDialog_invalidFolderNameMessage), folderName);
                        MessageDialog messageDialog = new MessageDialog(activity, message, false);
                        messageDialog.show();
                    } else {
                        CheckExistsTask task = new CheckExistsTask(activity, new Callback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean t) {
                                // A false or null result ends quietly, without notifying the
                                // listener.
                                if (Boolean.TRUE.equals(t)) {
                                    listener.onFolderCreated();
                                }
                            }

                            @Override
                            public void onError(ApiException error) {
                                ErrorDialogs.showError(activity, error);
                            }
                        }, parentPath, folderName);
                        task.start();
                    }
                }
            }
        });

        AlertDialog dialog = builder.show();
        okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);  // Enable OK button after user enters name, see afterTextChanged()
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // For example, three spaces trim to length 0 and disable OK, while " a" enables it.
        boolean enableOK = folderNameField.getText().toString().trim().length() > 0;
        okButton.setEnabled(enableOK);
    }

}
