/*
 * Re-authenticates the user through SAML: a non-cancelable dialog with a Reauthenticate button
 * first checks the network and the stored server. It then runs ClientInitTask to obtain a callback
 * token, saves the token, and opens the SAML redirect URL in a viewer activity. A second dialog
 * shows that URL. The listener is told on success, or on cancel when the host is a
 * SaveToAnywhereActivity.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.DeviceDeregisteredException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.ui.activity.SaveToAnywhereActivity;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.ClientInitTask;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.NetworkUtils;
import com.quanoren.aw.android.util.logging.TaggedLogger;

/**
 * SAML authentication dialog.
 * Opens the SAML redirect URL in a viewer activity.
 */
public class SamlAuthDialog extends BaseDialog {

	private static final TaggedLogger logger = TaggedLogger.create("SamlAuthDialog");
	private final DialogActionListener listener;
	private AlertDialog reauthDialog;

	public SamlAuthDialog(AppCompatActivity activity, DialogActionListener listener) {
		super(activity, R.drawable.ic_alert_dialog, R.string.authenticationDialog_title);
		this.listener = listener;
	}
	/**
	 * Reuses the builder configured in show(), swapping in the detail view, so the title and
	 * buttons set there carry over to this second dialog.
	 */
	private AlertDialog showInfoDialog(String redirectUrl) {
		View infoView = (activity).getLayoutInflater().inflate(R.layout.reauth_saml_detail_dialog, null);
		final TextView infoUrl = (TextView)infoView.findViewById(R.id.txtInfoUrl);
		infoUrl.setText(redirectUrl);
		builder.setView(infoView);
		return builder.show();
	}

	public void show() {
		final View view =
			(activity).getLayoutInflater().inflate(R.layout.reauth_saml_dialog, null);

		// The positive button gets a null listener here and its real click handler is set on the
		// shown button. Because of this, a click does not dismiss the dialog, and it stays open
		// for retries.
		builder
			.setView(view)
			.setCancelable(false)
			.setPositiveButton(R.string.authenticationDialog_reauthButton, null);

		// only SaveToAnywhereActivity offers a cancel button
		if(activity instanceof SaveToAnywhereActivity) {
			builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			});
		}

		(reauthDialog = builder.show()).getButton(
					AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View onClickView) {
				// The stored provider id is parsed as a long before the network and server checks.
				final PrivatePreferences prefs = PrivatePreferences.getInstance(activity);
				final String awServer = prefs.getAwServer();
				final long providerId = Long.parseLong(prefs.getProviderId());
				NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(activity);
				// With no network, or with an empty stored server, a message dialog is shown and
				// the reauth dialog stays open.
				if (!networkType.equals(NetworkUtils.NetworkType.NONE)) {
					if (awServer.length() > 0) {
						new ClientInitTask(new Callback<String>() {
							@Override
							public void onSuccess(String callbackToken) {
								// dismiss the credential dialog
								reauthDialog.dismiss();
								prefs.setInitialToken(callbackToken);
								if (openSamlPage(providerId, callbackToken)) {
									listener.onSuccess();
								}
							}

							@Override
							public void onError(ApiException error) {
								// A deregistered device closes the dialog and reports the error
								// with the stored REST API version. Other errors leave the dialog
								// open so the user can try again.
								if(error instanceof DeviceDeregisteredException) {
									reauthDialog.dismiss();
									ErrorDialogs.showError(activity, new DeviceDeregisteredException(prefs.getRestApiVersion()));
								}
								else {
									ErrorDialogs.showErrorDialog(activity, "samlAuthentication",
											error.getErrorKey(), error);
								}
							}
						}, awServer, providerId, activity).execute();

					} else {
						MessageDialog noServerAlertDialog = new MessageDialog(activity,
								activity.getString(R.string.authentication_invalid_token), false);
						noServerAlertDialog.show();
					}
				} else {
					MessageDialog notConnectedAlertDialog = new MessageDialog(activity,
							activity.getString(R.string.authenticationDialog_networkNotAvailableMessage), false);
					notConnectedAlertDialog.show();
				}
			}
		});
	}

	/**
	 * Builds the redirect URL from the provider id and token; if building it fails, an error
	 * dialog is shown and false returned. Otherwise the info dialog is shown and the URL is opened
	 * with an ACTION_VIEW intent.
	 */
	private boolean openSamlPage(long providerId, String initialToken) {
		String redirectUrl = "";
		try{
			 redirectUrl = RestWrapper.buildSamlRedirectUrl(activity, providerId, initialToken);
			}
			catch(UnknownErrorException ux) {
				ErrorDialogs.showErrorDialog(activity, "redirectError",
						ux.getErrorKey(), ux);
				return false;
			}
		showInfoDialog(redirectUrl);
		Intent samlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
		activity.startActivity(samlIntent);
		return true;
	}
}
