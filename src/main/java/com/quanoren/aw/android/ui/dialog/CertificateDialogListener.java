/*
 * Callbacks a certificate dialog uses to report cancel, delete or an API error.
 */
package com.quanoren.aw.android.ui.dialog;

import com.quanoren.aw.android.api.error.ApiException;

public interface CertificateDialogListener {
    void onCancel();

    void onDelete();

    void onError(ApiException error);
}
