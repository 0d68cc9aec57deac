/*
 * Builds the settings screen from an XML preference resource and keeps references to the
 * preferences whose summaries change at run time. onCreate inflates and wires the preferences.
 * onStart starts two background tasks: one fills in local queue sizes from the file transfer
 * service, and the other refreshes server settings and user info before it fills in quota
 * summaries. onResume shows or hides the SSL category and resets the action bar. The maximum file
 * size and local storage lists are stored in bytes but shown in MiB. Each list's listener keeps
 * the file size limit no larger than the local storage limit. The Wi-Fi screen returns its choice
 * through onActivityResult with request code 2.
 */
package com.quanoren.aw.android.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.PublicPreferences;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.DeviceDeregisteredException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.activity.BaseActivity;
import com.quanoren.aw.android.ui.activity.HelpActivity;
import com.quanoren.aw.android.ui.activity.LicenseActivity;
import com.quanoren.aw.android.ui.activity.ViewCurrentCertificateActivity;
import com.quanoren.aw.android.ui.activity.WifiActivity;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.ui.task.TaskResult;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.format.size.ByteUnit;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragmentCompat {
    private static final TaggedLogger log = TaggedLogger.create("Settings");

    /**
     * The fields below are looked up once in initPreferences. Callbacks and AsyncTask results
     * later update their summaries in place.
     */
    private Preference wifiPref;

    private Preference deviceNamePref;
    private Preference availablePref;
    private Preference userNamePref;
    private Preference usedPref;
    private Preference totalPref;

    private Preference spaceUsedPref;
    private Preference totalSpaceUsedPref;
    private Preference favoriteStorageUsedPref;

    /**
     * Kept as a field even after it is removed from the screen, so that updateSslCategory can add
     * it back later.
     */
    private PreferenceCategory sslCategory;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) { }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPreferences();
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so quota and queue sizes are fresh each time the screen becomes
        // visible.
        refreshStorageInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on each resume because the server certificate chain can appear or disappear
        // while another screen is in front.
        updateSslCategory();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.settings);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that items from the host activity do not show next to the
        // settings menu.
        menu.clear();
        ((AppCompatActivity)getActivity()).getMenuInflater().inflate(R.menu.settings_global_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_help:
                Intent activityIntent = new Intent(getActivity(), HelpActivity.class);
                startActivity(activityIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshStorageInfo() {

        final HcpAnywhereApplication app = (HcpAnywhereApplication) getActivity().getApplication();

        log.log(LogLevel.INFO, "Calling getServerInfo");
        // Getting the service runs off the main thread. The summaries are set in onPostExecute on
        // the main thread, because preference views may only be touched there.
        new AsyncTask<Void, Void, FileTransferService>() {

            @Override
            protected FileTransferService doInBackground(Void... params) {
                return app.getFileTransferService();
            }

            @Override
            protected void onPostExecute(FileTransferService result) {
                super.onPostExecute(result);
                Locale locale = getLocale();
                // Total space used (includes favorites space)
                Long totalSpaceUsed = result.getFavoriteStorageUsed() + result.getSpaceUsed();
                totalSpaceUsedPref.setSummary(ByteUnit.format(totalSpaceUsed, locale));

                // Favorites space used
                Long favoriteStorageUsed = result.getFavoriteStorageUsed();
                favoriteStorageUsedPref.setSummary(ByteUnit.format(favoriteStorageUsed, locale));

                // Space used by cached files not kept offline
                Long spaceUsed = result.getSpaceUsed();
                spaceUsedPref.setSummary(ByteUnit.format(spaceUsed, locale));
            }

        }.execute();


        // Make a call to get some initial user info...
        new AsyncTask<Void, Void, TaskResult<Void>>() {

            @Override
            protected TaskResult<Void> doInBackground(Void... params) {
                try {
                    app.updateClientSettings(true);
                    // Office Online settings are only fetched when the stored REST API version is
                    // at least 4.4.0. createClient and updateUserInfo run after the settings
                    // update, so the user info is fetched with those settings in place.
                    if (PrivatePreferences.getInstance(app).getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
                        app.updateOfficeOnlineSettings(true);
                    }
                    app.createClient();
                    app.updateUserInfo();
                    return new TaskResult<>((Void) null);
                }
                catch (ApiException error) {
                    // The exception is carried in the TaskResult instead of being thrown, so
                    // onPostExecute can deal with it on the main thread.
                    return new TaskResult<>(error);
                }
            }

            @Override
            protected void onPostExecute(TaskResult<Void> voidTaskResult) {
                super.onPostExecute(voidTaskResult);
                if (voidTaskResult.getError() != null) {
                    handleError(voidTaskResult.getError());
                }
                else {
                    // Quota summaries and MDM enforcement only run after a successful refresh. On
                    // failure the summaries keep their earlier text.
                    updateStorageSummaries(app);
                    BaseActivity.enforceMdmIfApplicable((AppCompatActivity) getActivity());
                }
            }

        }.execute();

    }

    private void handleError(ApiException error) {
        // Only deregistration is shown to the user as a dialog. Every other API error is just
        // logged.
        if (error instanceof DeviceDeregisteredException) {
            ErrorDialogs.showError((AppCompatActivity) getActivity(), error);
        }
        else {
            log.log(LogLevel.ERROR, "Unhandled error occurred: %s", error, error);
        }
    }


    private Locale getLocale() {
        // Returns null when the fragment is not attached, because getResources needs an attached
        // fragment. Callers pass this value straight on to ByteUnit.format3.
        return isAdded() ? getResources().getConfiguration().locale : null;
    }

    private void updateStorageSummaries(Context context) {
        PrivatePreferences privatePrefs = PrivatePreferences.getInstance(context);
        deviceNamePref.setSummary(privatePrefs.getDeviceName());
        Locale locale = getLocale();
        // Available space is total minus used, held at zero. A total of 10 GB with 4 GB used shows
        // 6 GB, and a total of 10 GB with 12 GB used shows 0 instead of a negative size.
        availablePref.setSummary(ByteUnit.format(privatePrefs.getQuotaTotal() > privatePrefs.getQuotaUsed() ? privatePrefs.getQuotaTotal() - privatePrefs.getQuotaUsed(): 0, locale));
        userNamePref.setSummary(privatePrefs.getDisplayName());
        usedPref.setSummary(ByteUnit.format(privatePrefs.getQuotaUsed(), locale));
        totalPref.setSummary(ByteUnit.format(privatePrefs.getQuotaTotal(), locale));
    }


    private void initPreferences() {
        // The XML must define every key looked up below. A missing key gives a null preference,
        // which the later calls would then use without a check.
        addPreferencesFromResource(R.xml.setting_preference);
        // About Item
        Preference appVersionNamePref = findPreference("appVersionName");
        Preference clearCachePref = findPreference("clearCache");
        Preference licensePref = findPreference("license");
        Preference deregisterPref = findPreference("deregisterDevice");
        final ListPreference maximumFileSize = (ListPreference) findPreference("maxFileSize");
        final ListPreference maximumLocalStorage = (ListPreference) findPreference("cacheSize");

        // Current Wi-Fi switch setting
        wifiPref = findPreference("wifi");

        // Storage Preference Items
        availablePref = findPreference("available");
        userNamePref = findPreference("userName");
        usedPref = findPreference("used");
        totalPref = findPreference("total");
        deviceNamePref = findPreference("deviceName");

        // Local Storage Preference Items
        spaceUsedPref = findPreference("spaceUsed");
        totalSpaceUsedPref = findPreference("totalSpaceUsed");
        favoriteStorageUsedPref = findPreference("favoriteStorageUsed");

        sslCategory = (PreferenceCategory) findPreference("sslCategory");
        final Preference serverCertPreference = sslCategory.findPreference("serverCert");

        String appNameAndVer = String.format(getString(R.string.settingPage_appNameAndVersion),
                PrivatePreferences.getInstance(getActivity().getApplicationContext()).getVersionName());
        appVersionNamePref.setTitle(appNameAndVer);

        final PublicPreferences publicPrefs = PublicPreferences.getInstance(getActivity());
        // Stored sizes are in bytes, but the list values are in MiB. For example, 104857600 bytes
        // becomes "100". getEntry only returns a label when this string matches one of the list's
        // entry values.
        maximumFileSize.setValue(Long.toString(publicPrefs.getMaxFileSize() / (1024 * 1024)));

        maximumLocalStorage.setValue(Long.toString(publicPrefs.getCacheSize() / (1024 * 1024)));

        maximumFileSize.setSummary(maximumFileSize.getEntry());
        maximumLocalStorage.setSummary(maximumLocalStorage.getEntry());

        maximumFileSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                maximumFileSize.setValue(newValue.toString());
                maximumFileSize.setSummary(maximumFileSize.getEntry());
                // The new MiB value is stored as bytes. parseLong yields a long, so the
                // multiplication cannot overflow int. For example, "500" becomes 524288000.
                publicPrefs.setMaxFileSize(Long.parseLong(newValue.toString()) * 1024 * 1024);

                // Warning dialog for max file size info
                Integer fileSizeStorageValue = Integer.parseInt(maximumFileSize.getValue());
                Integer localStorageValue = Integer.parseInt(maximumLocalStorage.getValue());

                // When the file size limit goes above the local storage limit, the user is warned
                // and local storage is raised to the same value. For example, a file size of 500
                // with local storage at 200 sets local storage to 500.
                if (fileSizeStorageValue > localStorageValue) {
                    final MessageDialog dialog = new MessageDialog(
                        (AppCompatActivity) getActivity(), R.string.noticeMessageBox_title,
                        getActivity().getString(R.string.settingPage_maxFileSizeExceedLocalStorageMessage), false);
                    dialog.show();

                    // Update Maximum Local Storage to match Maximum File Size upload
                    maximumLocalStorage.setValue(newValue.toString());
                    maximumLocalStorage.setSummary(maximumLocalStorage.getEntry());
                    publicPrefs.setCacheSize(Long.parseLong(newValue.toString()) * 1024 * 1024);
                }
                // Returning true lets the preference also save the new value itself, on top of the
                // explicit setValue above.
                return true;
            }
        });

        maximumLocalStorage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                maximumLocalStorage.setValue(newValue.toString());
                maximumLocalStorage.setSummary(maximumLocalStorage.getEntry());
                publicPrefs.setCacheSize(Long.parseLong(newValue.toString()) * 1024 * 1024);

                Integer localStorageValue = Integer.parseInt(maximumLocalStorage.getValue());
                Integer fileSizeStorageValue = Integer.parseInt(maximumFileSize.getValue());
                // Warning dialog for max file size info
                if (localStorageValue < fileSizeStorageValue) {
                    final MessageDialog dialog = new MessageDialog(
                        (AppCompatActivity) getActivity(), R.string.noticeMessageBox_title,
                            getActivity().getString(R.string.settingPage_maxLocalStorageLowerFileSizeMessage), false);
                    dialog.show();

                    // Update Maximum File Size to match Maximum Local Storage upload
                    maximumFileSize.setValue(newValue.toString());
                    maximumFileSize.setSummary(maximumFileSize.getEntry());
                    publicPrefs.setMaxFileSize(Long.parseLong(newValue.toString()) * 1024 * 1024);
                }

                Locale locale = getLocale();
                // The space-used summary is refreshed here because the upload queue size is shown
                // next to the storage limit just changed.
                spaceUsedPref.setSummary(ByteUnit.format(getFileTransferService().getSpaceUsed(), locale));
                return true;
            }
        });

        // Update wifi summary for current switch value
        updateWifiSummary();

        // Touch to the Wifi Activity, to trigger Wifi Switch function
        wifiPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent activityIntent = new Intent(getActivity(), WifiActivity.class);
                boolean currentWifiValue = PublicPreferences.getInstance(getActivity().getApplicationContext()).isWifiOnly();
                // The current flag is sent to the Wi-Fi screen under the same extra name that
                // onActivityResult reads back.
                activityIntent.putExtra("currentWifiSwitchValue", currentWifiValue);
                // Request code 2 is the value onActivityResult checks to know that this result
                // came from the Wi-Fi screen.
                startActivityForResult(activityIntent, 2);
                return true;
            }
        });

        clearCachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clearing the cache uses one background thread. Wait for it to complete before updating
                // UI
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        // clearCache runs on the background thread. The summaries are only
                        // recalculated in onPostExecute, after the cache has been cleared.
                        getFileTransferService().clearCache();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        Locale locale = getLocale();
                        spaceUsedPref.setSummary(ByteUnit.format(getFileTransferService().getSpaceUsed(), locale));
                        Long totalSpaceUsed = getFileTransferService().getFavoriteStorageUsed() + getFileTransferService().getSpaceUsed();
                        totalSpaceUsedPref.setSummary(ByteUnit.format(totalSpaceUsed, locale));
                    }
                }.execute();
                return true;
            }
        });

        deregisterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Show deregister confirmation
                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_alert_dialog)
                        .setTitle(R.string.deregisterDeviceDialog_title)
                        .setMessage(R.string.deregisterDeviceDialog_message)
                        .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final HcpAnywhereApplication app = (HcpAnywhereApplication) getActivity().getApplication();
                                // Deregisters first and then finishes the host activity, so this
                                // screen is not left open for a device that is no longer
                                // registered.
                                app.deregister();
                                getActivity().finish();
                            }
                        })
                        .show();

                return true;
            }
        });

        serverCertPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent activityIntent = new Intent(getActivity(), ViewCurrentCertificateActivity.class);
                startActivity(activityIntent);
                return true;
            }
        });


        licensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent activityIntent = new Intent(getActivity(), LicenseActivity.class);
                // licensePage 0 is passed to LicenseActivity as the page to open.
                activityIntent.putExtra("licensePage", 0);
                startActivity(activityIntent);
                return true;
            }
        });
    }

    private void updateWifiSummary() {
        // If the Wi-Fi preference has not been looked up yet, the whole preference setup runs
        // before the summary is set.
        if (wifiPref == null) {
            initPreferences();
        }
        boolean wifiOnValue = PublicPreferences.getInstance(getActivity().getApplicationContext()).isWifiOnly();
        if (wifiOnValue) {
            wifiPref.setSummary(getString(R.string.settingPage_wifiOnValue));
        }
        else {
            wifiPref.setSummary(getString(R.string.settingPage_wifiOffValue));
        }
    }

    private void updateSslCategory() {
        try {
            PrivatePreferences privatePrefs = PrivatePreferences.getInstance(getActivity().getApplicationContext());
            // The SSL category is only shown when a server certificate chain is stored. Otherwise
            // it is removed from the screen but stays in the sslCategory field.
            if(privatePrefs.getServerCertChain() != null) {
            getPreferenceScreen().addPreference(sslCategory);
            }
            else {
                getPreferenceScreen().removePreference(sslCategory);
            }

        } catch(ApiException error) {
            // An API error from reading the certificate chain leaves the category as it was and
            // goes to the shared error handling.
            handleError(error);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed result from the Wi-Fi screen is acted on. A missing extra is saved as
        // Wi-Fi-only off.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // set summary
            PublicPreferences.getInstance(getActivity().getApplicationContext()).
                setWifiOnly(data.getBooleanExtra("currentWifiSwitchValue", false));

            updateWifiSummary();
        }
    }
    private FileTransferService getFileTransferService() {
        return ((HcpAnywhereApplication)getActivity().getApplication()).getFileTransferService();
    }
}
