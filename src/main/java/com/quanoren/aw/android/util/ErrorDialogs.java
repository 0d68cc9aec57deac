/*
 * Shows the dialog or screen that fits an exception raised by an API call. showErrorWithArgs sorts
 * exceptions by type. Deregistration and client-not-allowed errors reset the deregistered flag and
 * show a message box. A VersionedApiException fetches the server's realms so checkAuthProviders
 * can choose a reauthentication path. An invalid client certificate shows the certificate dialog,
 * and any other exception shows a formatted message. Text comes from string resources looked up by
 * key, and several paths cast the activity to DialogActionListener, so the activity passed in must
 * implement it.
 */
package com.quanoren.aw.android.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.base.Joiner;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.AuthMethod;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.Realm;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.BadServerException;
import com.quanoren.aw.android.api.error.ClientNotAllowedException;
import com.quanoren.aw.android.api.error.DeviceDeregisteredException;
import com.quanoren.aw.android.api.error.InvalidClientCertException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.ui.activity.BaseActivity;
import com.quanoren.aw.android.ui.activity.RegistrationActivity;
import com.quanoren.aw.android.ui.dialog.AdLoginDialog;
import com.quanoren.aw.android.ui.dialog.ClientCertificateDialog;
import com.quanoren.aw.android.ui.dialog.ClientNotAllowedMessageBox;
import com.quanoren.aw.android.ui.dialog.DeregisteredDeviceMessageBox;
import com.quanoren.aw.android.ui.dialog.DialogActionListener;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.ui.dialog.SamlAuthDialog;
import com.quanoren.aw.android.ui.task.AsyncFetch;
import com.quanoren.aw.android.ui.task.AuthDialogType;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.CertificateAuthTask;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.RestApiVersion;

import java.util.ArrayList;
import java.util.List;

public class ErrorDialogs {
  private static final TaggedLogger LOG = TaggedLogger.create("UIExceptionHandler");
  /**
   * Shared empty varargs array for the calls that format no arguments.
   */
  private static final Object[] EMPTY_ARGS = new Object[] {};

  public static void showError(final AppCompatActivity activity, Exception exception) {
    showErrorWithArgs(activity, null, exception, EMPTY_ARGS);
  }

  public static void showErrorWithKey(final AppCompatActivity activity, String key, Exception exception) {
    showErrorWithArgs(activity, key, exception, EMPTY_ARGS);
  }

  public static void showErrorWithArgs(final AppCompatActivity activity, String key, Exception exception, Object...args) {
    LOG.log(LogLevel.ERROR, "Exception", exception);
    // Once the activity is finishing nothing is shown, although the exception above is still
    // logged.
    if (!activity.isFinishing()) {
      if (exception instanceof DeviceDeregisteredException) {
        PrivatePreferences.getInstance(activity).setDeregistered(false);
        new DeregisteredDeviceMessageBox(activity).show();
      } else if (exception instanceof ClientNotAllowedException) {
        PrivatePreferences.getInstance(activity).setDeregistered(false);
        new ClientNotAllowedMessageBox(activity).show();
      } else if (exception instanceof VersionedApiException) {
        LOG.log(LogLevel.ERROR, "showing auth dialog");
        final PrivatePreferences preferences = PrivatePreferences.getInstance(activity);
        // The realm fetch runs asynchronously; on success the callback gathers the auth methods of
        // every returned realm and treats a null list as no methods.
        new AsyncFetch(new Callback<List<Realm>>() {
          List<AuthMethod> methods = new ArrayList<>();

          @Override
          public void onSuccess(List<Realm> realms) {
            if (realms != null) {
              for (Realm realm : realms) {
                methods.addAll(realm.getMethods());
              }
            }
            checkAuthProviders(preferences, methods, activity);
          }

          @Override
          public void onError(ApiException exception) {
            // After a failed fetch the method list is empty, so the certificate and password
            // branches of checkAuthProviders lead to registration.
            methods = new ArrayList<>();
            checkAuthProviders(preferences, methods, activity);
          }
        }, preferences.getAwServer(), activity).start();
      } else if (exception instanceof InvalidClientCertException) {
        String errorMessage = buildErrorMessage(activity, "", "invalid_client_cert", exception);
        new ClientCertificateDialog(activity, (DialogActionListener) activity, errorMessage).show();
      } else {
        String message;
        if (key != null) {
          message = ActivityHelper.getStringResource(activity, key);
        } else {
          message = getErrorMessage(activity, exception);
        }

        // The resource text is used as a format string and args fill it; text without format
        // specifiers passes through unchanged.
        new MessageDialog(activity, String.format(message, args), false).show();
      }
    }
  }

  /**
   * Picks the reauthentication path from the stored preferences. A certificate-based first factor
   * needs a certificate-based method with an ACTIVE_DIRECTORY provider. An empty provider id needs
   * a user/password method with that provider. Otherwise a SAML dialog appears unless SAML
   * reauthentication has already completed. When no matching method is found, the user is sent to
   * registration.
   */
  private static void checkAuthProviders(PrivatePreferences preferences, List<AuthMethod> methods, AppCompatActivity activity) {
    LOG.log(LogLevel.INFO, "Validate auth providers and display dialog");
    if (preferences.getInitAuthFactorType().equals(AuthMethod.LoginType.CERTIFICATE_BASED)) {
      boolean found = false;
      for (AuthMethod method: methods) {
        // Matching compares enum names, so a method counts when both its login type name and its
        // provider type name agree.
        if (method.getLoginType().name().equals(AuthMethod.LoginType.CERTIFICATE_BASED.name())
            && method.getProviderType().name().equals(AuthProvider.ProviderType.ACTIVE_DIRECTORY.name())) {
          found = true;
          break;
        }
      }

      if (found) {
        showAuthDialog(activity, (DialogActionListener) activity, preferences);
      } else {
        showRegistration(activity);
      }
    } else if (TextUtils.isEmpty(preferences.getProviderId())) {
      boolean found = false;
      for (AuthMethod method: methods) {
        if (method.getLoginType().name().equals(AuthMethod.LoginType.USER_PASSWORD.name())
            && method.getProviderType().name().equals(AuthProvider.ProviderType.ACTIVE_DIRECTORY.name())) {
          found = true;
          break;
        }
      }

      if (found) {
        new AdLoginDialog(activity, (DialogActionListener)activity).show();
      } else {
        showRegistration(activity);
      }
    } else {
      if (preferences.isSamlReauthCompleted()) {
        showRegistration(activity);
      } else {
        new SamlAuthDialog(activity, (DialogActionListener) activity).show();
      }
    }
  }

  public static void showRegistration(AppCompatActivity activity) {
    Intent registrationIntent = new Intent(activity, RegistrationActivity.class);
    registrationIntent.putExtra("reauthFlow", true);
    activity.startActivity(registrationIntent);
  }

  /**
   * Without a network, only a no-network message is shown. Otherwise a CertificateAuthTask is
   * handed to ActivityHelper.startAuthentication with the stored first-factor type. On success
   * BaseActivity.enforceMdmIfApplicable runs before the listener is told; on failure an error
   * message is built and shown in a ClientCertificateDialog.
   */
  public static void showAuthDialog(final AppCompatActivity activity, final DialogActionListener listener,
                                    final PrivatePreferences preferences) {
    NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(activity);
    if (!networkType.equals(NetworkUtils.NetworkType.NONE)) {
      CertificateAuthTask certAuthTask = new CertificateAuthTask(
          new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
              BaseActivity.enforceMdmIfApplicable(activity);
              listener.onSuccess();
            }

            @Override
            public void onError(ApiException exception) {
              // An UnknownErrorException is replaced by a BadServerException wrapping it, and the
              // replacement's error key is then used for the message.
              if (exception instanceof UnknownErrorException) {
                exception = new BadServerException(exception);
              }

              if (exception instanceof DeviceDeregisteredException) {
                // A fresh DeviceDeregisteredException carrying the stored REST API version goes
                // back through showError, which shows the deregistered-device box.
                showError(activity, new DeviceDeregisteredException(preferences.getRestApiVersion()));
              } else {
                String errorMessage;
                if (exception instanceof InvalidClientCertException) {
                  errorMessage = buildErrorMessage(activity, "", "invalid_client_cert", exception);
                } else {
                  errorMessage = buildErrorMessage(activity,
                      AuthDialogType.RegistrationFlow.AUTHENTICATION.toString().toLowerCase(),
                      exception.getErrorKey(), exception);
                }

                new ClientCertificateDialog(activity, (DialogActionListener) activity, errorMessage).show();
              }
            }
          }, preferences.getAwServer(), activity);
      ActivityHelper.startAuthentication(activity, preferences.getInitAuthFactorType(), AuthProvider.ProviderType.ACTIVE_DIRECTORY,
          certAuthTask, preferences.getAwServer());
    } else {
      new MessageDialog(activity, activity.getString(R.string.authenticationDialog_networkNotAvailableMessage),
          false).show();
    }
  }

  /**
   * The message is built before the finishing check, so the exception is logged even when no
   * dialog appears.
   */
  public static void showErrorDialog(AppCompatActivity activity, String dialogType, String key, Exception exception) {
    String errorMessage = buildErrorMessage(activity, dialogType, key, exception);
    if (!activity.isFinishing()) {
      new MessageDialog(activity, errorMessage, false).show();
    }
  }

  /**
   * First tries the resource named dialogType, "_" and key, then the bare key. Example: dialogType
   * "registration" with key "invalid_token" on a server below VERSION_210 looks up
   * "registration_invalid_token_pre210"; if that resource is missing, "invalid_token" is used. The
   * result is null when neither resource exists.
   */
  public static String buildErrorMessage(AppCompatActivity activity, String dialogType, String key, Exception e) {
    LOG.log(LogLevel.ERROR, "%s exception: ", e, dialogType);

    // An empty dialogType still adds the separator: "" and "invalid_client_cert" give
    // "_invalid_client_cert", and if no such resource exists the bare key is tried next.
    String errorMessageKey = Joiner.on("_").join(dialogType, key);
    if (PrivatePreferences.getInstance(activity).getRestApiVersion().isLessThan(RestApiVersion.VERSION_210) &&
        dialogType.toLowerCase().equals(AuthDialogType.RegistrationFlow.REGISTRATION.toString().toLowerCase()) &&
        key.equals("invalid_token")) {
      errorMessageKey = errorMessageKey.concat("_pre210");
    }

    String errorMessage = ActivityHelper.getStringResource(activity, errorMessageKey);
    if (errorMessage == null) {
      errorMessage = ActivityHelper.getStringResource(activity, key);
    }
    return errorMessage;
  }

  /**
   * Only an ApiException carries an error key. Any other exception, or a key with no resource,
   * falls back to the generic unknown-error message and is logged as a warning.
   */
  public static String getErrorMessage(final Context context, final Exception exception) {
    String message = null;

    if (exception instanceof ApiException) {
      message = ActivityHelper.getStringResource(context, ((ApiException)exception).getErrorKey());
    }

    if (message == null) {
      LOG.log(LogLevel.WARN, "No exception message found for %s", exception, exception);
      message = context.getString(R.string.errorMessageBox_unknownErrorMessage);
    }

    return message;
  }
}
