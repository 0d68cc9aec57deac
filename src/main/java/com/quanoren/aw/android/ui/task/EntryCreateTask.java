/*
 * Creates an entry on the server through the application's API as a background listing task. The
 * callback learns only whether the server returned something, not the created object itself.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.appserver.shared.resource.Entry;

public class EntryCreateTask extends ListingTask<Boolean> {

    private final Entry entry;
    private final String path;
    private final String newName;

    public EntryCreateTask(final AppCompatActivity activity, final Callback<Boolean> callback, final Entry entry, final String path, final String newName) {
        super(activity, callback);
        this.entry = entry;
        this.path = path;
        this.newName = newName;
    }

    @Override
    protected TaskResult<Boolean> compute() {
        try {
            // A non-null reply maps to TRUE and a null reply to FALSE, so FALSE means the call
            // threw nothing but produced no entry. API failures arrive through the error result
            // instead.
            return ((HcpAnywhereApplication) getActivity().getApplication()).getApi()
                    .renameEntry(getActivity(), entry, path, newName) != null ?
                            new TaskResult<>(Boolean.TRUE) : new TaskResult<>(Boolean.FALSE);
        } catch (ApiException e) {
            return new TaskResult<>(e);
        }
    }
}
