/*
 * Runs a one-off settings refresh after an app upgrade, logging and swallowing an ApiException
 * instead of failing. The refresh runs only when the stored REST API version is at least
 * VERSION_440 and the recorded previous app version is absent or older than the 4.4.0 server
 * version string; it then updates client settings and Office Online settings.
 */
package com.quanoren.aw.android.util;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.version.Version;

public class UpgradeTask implements Runnable {

    private static final TaggedLogger log = TaggedLogger.create("UpgradeService");

    HcpAnywhereApplication application;

    public UpgradeTask(HcpAnywhereApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        PrivatePreferences privatePrefs = PrivatePreferences.getInstance(application.getApplicationContext());
        RestApiVersion currentVersion = privatePrefs.getRestApiVersion();
        String previousVersion = privatePrefs.getPreviousVersionName();
        if (currentVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)) {
            try {
                // A missing previous version counts as older, so a first run against a new enough
                // server also refreshes.
                if (previousVersion == null || Version.parse(previousVersion)
                        .isLessThan(Version.parse(ServerVersion.VERSION_440.getVersionString()))) {
                    application.updateClientSettings(true);
                    application.updateOfficeOnlineSettings(true);
                }
            } catch (ApiException e) {
                log.log(LogLevel.ERROR, "Error while upgrading", e);
            }
        }
    }

}
