/*
 * Holds the settings a server publishes to its clients as one abstract type with a chain of
 * classes, one per REST API version. The settings cover sharing and link rules, size and count
 * limits, device PIN rules, upgrade, rsync, snapshot, download, backup, desktop and Outlook
 * options. Each class extends the one before it and stores only what its version adds, while
 * ClientExportedSettingsBase answers almost every other getter with a DEFAULT_ constant.
 * getRestApiClass and both create methods test version thresholds newest first and take the first
 * one met. The long create method drops arguments a version lacks, and the stream create method
 * binds JSON through the inherited fromJson.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Set;

/**
 * Root of the version family: it declares one abstract getter per setting plus the static
 * factories that pick a concrete class. BaseResource, typed on this class, supplies the static
 * fromJson used below, and the validate method that ClientExportedSettingsBase overrides comes
 * from that side too.
 */
public abstract class ClientExportedSettings extends BaseResource<ClientExportedSettings>
{
    /**
     * MDM Android Password ({@link ClientExportedSettings#getMDMAndroidPasswordComplexitySettings()} MDM Complexity Settings
     */
    public enum MDMAndroidPasswordComplexitySettings
    {
        /**
         * Only ClientExportedSettingsV443 stores one of these constants; every earlier version
         * reports the fallback held in DEFAULT_MDM_ANDROID_PASSWORD_COMPLEXITY.
         */
        HIGH,
        MEDIUM,
        /**
         * LOW is that fallback, so an object built for a version before V443 reports LOW whatever
         * complexity was passed to create.
         */
        LOW
    }

    /**
     * OutlookClient ({@link ClientExportedSettings#isOutlookClientUserCanModifyCollisionSettings}) attachment collision settings
     */
    public enum OutlookClientCollisionResolutionSettings
    {
        /**
         * Stored from ClientExportedSettingsV310 on; older versions answer
         * getOutlookClientCollisionSelection with this constant's neighbor RENAME through
         * DEFAULT_OUTLOOK_CLIENT_COLLISION_SELECTION.
         */
        OVERWRITE,
        /**
         * RENAME is the collision answer for every version from V101 through V300, since none of
         * them stores a collision choice.
         */
        RENAME,
        /**
         * This ASK and the ASK of OutlookClientConvertAttachmentSettings are distinct constants of
         * distinct enum types, so one cannot be stored where the other is expected.
         */
        ASK
    }

    /**
     * OutlookClient ({@link ClientExportedSettings#isOutlookClientUserCanModifyConvertAttachmentSettings}) convert attachment settings
     */
    public enum OutlookClientConvertAttachmentSettings
    {
        /**
         * Stored from ClientExportedSettingsV310 on; earlier versions answer
         * getOutlookClientConvertAttachmentToLinksSelection with ALWAYS through
         * DEFAULT_OUTLOOK_CLIENT_CONVERT_ATTACHMENT_TO_LINKS_SELECTION.
         */
        NEVER,
        /**
         * ALWAYS is the convert answer for V101 through V300.
         */
        ALWAYS,
        /**
         * Shares its name with the collision enum's ASK but is a separate constant of this type.
         */
        ASK
    }

    /**
     * Read only by isAccessCodeRequiredOnAllLinks in ClientExportedSettingsBase, for every version
     * before V310; the constant's name speaks of private links, but that getter is its sole
     * reader.
     */
    private static final boolean DEFAULT_ACCESS_CODE_REQUIRED_PRIVATE_LINKS = false;

    /**
     * Read by isAccessCodeRequiredOnPublicLinks before V310; since both access-code fallbacks are
     * false, older versions report no access code on any link.
     */
    private static final boolean DEFAULT_ACCESS_CODE_REQUIRED_PUBLIC_LINKS = false;

    /**
     * Twelve-hour fallback for getAdminDefinedBackupExtensionsScheduleInHours before V300;
     * declared short because that getter and the V300 field are short.
     */
    private static final short DEFAULT_ADMIN_DEFINED_BACKUP_EXTENSIONS_SCHEDULE_IN_HOURS = 12;

    /**
     * Before V300, isAllowLinksWithoutExpiration returns this false, so older versions report
     * links without expiration as not allowed.
     */
    private static final boolean DEFAULT_ALLOW_LINKS_WITHOUT_EXPIRATION = false;

    /**
     * Fallback for getClientSendRsyncSignature until V200 stores its own rsyncClientSendSignature.
     */
    private static final boolean DEFAULT_CLIENT_SEND_RSYNC_SIGNATURE = false;

    /**
     * Desktop-client auto start is reported as on for every version before V310.
     */
    private static final boolean DEFAULT_DC_AUTO_START = true;

    /**
     * Desktop-client alerts are reported as off for every version before V310.
     */
    private static final boolean DEFAULT_DC_ENABLE_ALERTS = false;

    /**
     * Read by isDCLockedFileSync before V310, where the dcAutoSyncLockedFiles field takes over.
     */
    private static final boolean DEFAULT_DC_LOCKED_FILE_SYNC = false;

    /**
     * Before V310, isDCUserCanModify reports true.
     */
    private static final boolean DEFAULT_DC_USER_CAN_MODIFY = true;

    /**
     * Fallback for isEditSharingEnabled at every version below V440, V430 included, since only
     * V440 stores editSharingEnabled.
     */
    private static final boolean DEFAULT_EDIT_SHARE_LINKS_ENABLED = false;

    /**
     * isEdpEnabled returns this false until V210 stores its own edpEnabled.
     */
    private static final boolean DEFAULT_EDP_ENABLED = false;

    /**
     * The platform download flags here and below all default to true and apply only before V200,
     * which stores its own values for iOS, Android, Windows Phone, Windows and Mac.
     */
    private static final boolean DEFAULT_IOS_DOWNLOAD_ENABLED = true;

    /**
     * Android download fallback, true before V200.
     */
    private static final boolean DEFAULT_ANDROID_DOWNLOAD_ENABLED = true;

    /**
     * Windows Phone download fallback, true before V200.
     */
    private static final boolean DEFAULT_WINDOWS_PHONE_DOWNLOAD_ENABLED = true;

    /**
     * Windows download fallback, true before V200.
     */
    private static final boolean DEFAULT_WINDOWS_DOWNLOAD_ENABLED = true;

    /**
     * Mac download fallback, true before V200.
     */
    private static final boolean DEFAULT_MAC_DOWNLOAD_ENABLED = true;

    /**
     * Outlook plugin download fallback; V200 also reports it, because V200 stores the other
     * download flags but not this one, so V101 through V200 all answer true.
     */
    private static final boolean DEFAULT_WINDOWS_OUTLOOK_PLUGIN_DOWNLOAD_ENABLED = true;

    /**
     * getBlacklistedFileExtensions returns this empty string before V210, where the stored
     * blacklistedFileExtensions string replaces it.
     */
    private static final String DEFAULT_BLACKLISTED_FILE_EXTENSIONS = "";

    /**
     * Default share lifetime of 30 days returned by getDefaultDaysToShare for V101 and V110, which
     * store no such field.
     */
    private static final int DEFAULT_SHARING_DEFAULT_DAYS = 30;

    /**
     * Upload location string reported by getOutlookClientDefaultUploadSelection before V310.
     */
    private static final String DEFAULT_OUTLOOK_CLIENT_DEFAULT_UPLOAD_SELECTION = "/Outlook Attachments";

    /**
     * Collision fallback read by getOutlookClientCollisionSelection before V310.
     */
    private static final OutlookClientCollisionResolutionSettings DEFAULT_OUTLOOK_CLIENT_COLLISION_SELECTION = OutlookClientCollisionResolutionSettings.RENAME;

    /**
     * Boxed Long because getOutlookClientAttachmentSizeToConvert returns Long; before V310 that
     * getter hands out this shared zero.
     */
    private static final Long DEFAULT_OUTLOOK_CLIENT_ATTACHMENT_SIZE_TO_CONVERT = 0L;

    /**
     * Convert-attachment fallback read before V310.
     */
    private static final OutlookClientConvertAttachmentSettings DEFAULT_OUTLOOK_CLIENT_CONVERT_ATTACHMENT_TO_LINKS_SELECTION = OutlookClientConvertAttachmentSettings.ALWAYS;

    /**
     * Android complexity fallback read by getMDMAndroidPasswordComplexitySettings before V443.
     */
    private static final MDMAndroidPasswordComplexitySettings DEFAULT_MDM_ANDROID_PASSWORD_COMPLEXITY = MDMAndroidPasswordComplexitySettings.LOW;

    /**
     * Before V310, isOutlookClientOnlyConvertAttachmentEnabled reports false.
     */
    private static final boolean DEFAULT_OUTLOOK_CLIENT_ONLY_CONVERT_ATTACHMENT_ENABLED = false;

    /**
     * Outlook user-can-modify fallback for the convert setting; this and the three below all
     * report true before V310.
     */
    private static final boolean DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_CONVERT_ATTACHMENT_SETTINGS = true;

    /**
     * User-can-modify fallback for the default upload location, true before V310.
     */
    private static final boolean DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_DEFAULT_UPLOAD = true;

    /**
     * User-can-modify fallback for collision handling, true before V310.
     */
    private static final boolean DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_COLLISION_SETTINGS = true;

    /**
     * User-can-modify fallback for attachment settings, true before V310.
     */
    private static final boolean DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_ATTACHMENT_SETTINGS = true;

    /**
     * The four MDM PIN fallbacks from here through DEFAULT_MDM_MIN_LENGTH apply to V101 and V110
     * only; V120 stores its own value for each.
     */
    private static final boolean DEFAULT_MDM_ALLOW_SIMPLE = true;

    /**
     * Forced PIN is reported as on for V101 and V110.
     */
    private static final boolean DEFAULT_MDM_FORCE_PIN = true;

    /**
     * Alphanumeric PINs are reported as not required for V101 and V110.
     */
    private static final boolean DEFAULT_MDM_REQUIRE_ALPHANUMERIC = false;

    /**
     * Minimum PIN length of 6 characters reported by getMdmMinLength for V101 and V110.
     */
    private static final int DEFAULT_MDM_MIN_LENGTH = 6;

    /**
     * Android PIN fallbacks here and below apply to every version below V443, together with the
     * LOW complexity fallback.
     */
    private static final boolean DEFAULT_MDM_ANDROID_REQUIRE_ALPHANUMERIC = false;

    /**
     * Android forced PIN is reported as on before V443.
     */
    private static final boolean DEFAULT_MDM_ANDROID_FORCE_PIN = true;

    /**
     * Android minimum PIN length of 6 reported before V443.
     */
    private static final int DEFAULT_MDM_ANDROID_MIN_LENGTH = 6;

    /**
     * With DEFAULT_UPLOAD_SHARING_ENABLED, keeps both upload-sharing flags false before V210.
     */
    private static final boolean DEFAULT_PUBLIC_UPLOAD_SHARING_ENABLED = false;

    /**
     * rsync exclude fallback, an empty string before V200.
     */
    private static final String DEFAULT_RSYNC_FILE_EXCLUDES = "";

    /**
     * rsync minimum file size of zero reported before V200.
     */
    private static final long DEFAULT_RSYNC_MIN_FILE_SIZE = 0L;

    /**
     * rsync is reported as disabled before V200 through getRsyncEnabled.
     */
    private static final boolean DEFAULT_RYSNC_ENABLED = false;

    /**
     * Before V200, isSharingDefaultLinkTypePublic reports false.
     */
    private static final boolean DEFAULT_SHARING_DEFAULT_LINK_TYPE_PUBLIC = false;

    /**
     * Snapshot delay of zero minutes reported before V200.
     */
    private static final int DEFAULT_SNAPSHOT_DELAY_MINUTES = 0;

    /**
     * Snapshots are reported as disabled before V200.
     */
    private static final boolean DEFAULT_SNAPSHOT_ENABLED = false;

    /**
     * Before V200, automatic client upgrade reports true.
     */
    private static final boolean DEFAULT_UPGRADE_AUTO_ENABLED = true;

    /**
     * Before V200, upgrade notification reports false.
     */
    private static final boolean DEFAULT_UPGRADE_NOTIFICATION_ENABLED = false;

    /**
     * Upload sharing is reported as off before V210.
     */
    private static final boolean DEFAULT_UPLOAD_SHARING_ENABLED = false;

    /**
     * Before V300, user-configurable backup folders report false, alongside the empty admin backup
     * sets kept in ClientExportedSettingsBase.
     */
    private static final boolean DEFAULT_USER_CONFIGURABLE_BACKUP_FOLDERS_ENABLED = false;

    /**
     * Resolves which concrete class represents the settings for a version, for code that needs the
     * type before any instance exists. Thresholds are tested from newest down, so a version lying
     * between two thresholds gets the class of the lower one; for example a version at or above
     * VERSION_440 but below VERSION_443 yields ClientExportedSettingsV440.
     */
    public static Class<? extends ClientExportedSettings> getRestApiClass(RestApiVersion restApiVersion)
    {
        // Each test is only a lower bound, so order carries meaning: moving an older check above a
        // newer one would capture all the newer versions too.
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_443))
        {
            return ClientExportedSettingsV443.class;
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440))
        {
            return ClientExportedSettingsV440.class;
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_310))
        {
            return ClientExportedSettingsV310.class;
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300))
        {
            return ClientExportedSettingsV300.class;
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210))
        {
            return ClientExportedSettingsV210.class;
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_203))
        {
            return ClientExportedSettingsV203.class;
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
        {
            return ClientExportedSettingsV200.class;
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_120))
        {
            return ClientExportedSettingsV120.class;
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
        {
            return ClientExportedSettingsV110.class;
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_100))
        {
            return ClientExportedSettingsV101.class;
        }

        // Reached only when the version is below every threshold; an unchecked exception is thrown
        // instead of returning null, so callers need no null check on the result.
        throw new UnsupportedOperationException("Unsupported rest api version " + restApiVersion);
    }

    /**
     * Builds a settings object for a version from the full, newest set of values. Each branch
     * calls one constructor with only the arguments that class declares; anything it lacks is
     * dropped and later read back as a base default. For V110 and newer the numeric token becomes
     * its decimal string, e.g. 512 becomes "512", while V101 keeps the long as its xid. All
     * arguments are positional and many share a type, so a swapped pair of booleans still
     * compiles.
     */
    public static ClientExportedSettings create(
        RestApiVersion restApiVersion,
        long id,
        long token,
        boolean sharingEnabled,
        boolean publicSharingEnabled,
        boolean uploadSharingEnabled,
        boolean publicUploadSharingEnabled,
        boolean allowLinksWithoutExpiration,
        int maxDaysToShare,
        int defaultDaysToShare,
        int maxNumberOfClients,
        long maxFileSize,
        int maxFileLength,
        boolean mdmAllowSimple,
        boolean mdmForcePin,
        int mdmMinLength,
        boolean mdmRequireAlphanumeric,
        boolean upgradeAutoEnabled,
        boolean upgradeNotificationEnabled,
        boolean rsyncEnabled,
        boolean rsyncClientSendSignature,
        long rsyncMinFileSize,
        String rsyncFileExcludes,
        boolean snapshotEnabled,
        int snapshotDelayMinutes,
        boolean iosDownloadEnabled,
        boolean androidDownloadEnabled,
        boolean windowsPhoneDownloadEnabled,
        boolean windowsDownloadEnabled,
        boolean macDownloadEnabled,
        boolean windowsOutlookPluginDownloadEnabled,
        boolean sharingDefaultLinkTypePublic,
        String blacklistedFileExtensions,
        boolean edpEnabled,
        Set<String> adminDefinedBackupDirectories,
        boolean userConfigurableBackupFoldersEnabled,
        Set<String> adminDefinedBackupExtensions,
        short adminDefinedBackupExtensionsScheduleInHours,
        Set<String> adminDefinedBackupBlacklistedExtensions,
        boolean dcUserCanModify,
        boolean dcEnableAlerts,
        boolean dcAutoStart,
        boolean dcAutoSyncLockedFiles,
        boolean outlookClientUserModifyConvertSettings,
        OutlookClientConvertAttachmentSettings outlookClientConvertSelection,
        boolean outlookClientUserModifyDefaultUpload,
        String outlookClientDefaultUploadLocation,
        boolean outlookClientUserModifyCollision,
        OutlookClientCollisionResolutionSettings outlookClientCollisionSelection,
        boolean outlookClientUserModifyAttachments,
        Long outlookClientAttachmentSize,
        boolean outlookClientOnlyConvert,
        boolean requireAccessCodeOnPublicLinks,
        boolean requireAccessCodeOnAllLinks,
        boolean editSharingEnabled,
        MDMAndroidPasswordComplexitySettings mdmAndroidPasswordComplexity,
        boolean mdmAndroidForcePin,
        int mdmAndroidMinPasswordLength,
        boolean mdmAndroidRequireAlphanumeric)
    {
        // Tested newest first; the first threshold the version meets selects the constructor and
        // the rest are skipped.
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_443))
        {
            // The only branch that forwards the four Android MDM values. Like the V440 and V430
            // branches it passes no per-entry limits, because V430 and its subclasses fix those to
            // null themselves.
            return new ClientExportedSettingsV443(
                id,
                Long.toString(token),
                sharingEnabled,
                publicSharingEnabled,
                uploadSharingEnabled,
                publicUploadSharingEnabled,
                allowLinksWithoutExpiration,
                maxDaysToShare,
                defaultDaysToShare,
                maxNumberOfClients,
                maxFileSize,
                maxFileLength,
                mdmAllowSimple,
                mdmForcePin,
                mdmMinLength,
                mdmRequireAlphanumeric,
                upgradeAutoEnabled,
                upgradeNotificationEnabled,
                rsyncEnabled,
                rsyncClientSendSignature,
                rsyncMinFileSize,
                rsyncFileExcludes,
                snapshotEnabled,
                snapshotDelayMinutes,
                iosDownloadEnabled,
                androidDownloadEnabled,
                windowsPhoneDownloadEnabled,
                windowsDownloadEnabled,
                macDownloadEnabled,
                windowsOutlookPluginDownloadEnabled,
                sharingDefaultLinkTypePublic,
                blacklistedFileExtensions,
                edpEnabled,
                adminDefinedBackupDirectories,
                userConfigurableBackupFoldersEnabled,
                adminDefinedBackupExtensions,
                adminDefinedBackupExtensionsScheduleInHours,
                adminDefinedBackupBlacklistedExtensions,
                dcUserCanModify,
                dcEnableAlerts,
                dcAutoStart,
                dcAutoSyncLockedFiles,
                outlookClientUserModifyConvertSettings,
                outlookClientConvertSelection,
                outlookClientUserModifyDefaultUpload,
                outlookClientDefaultUploadLocation,
                outlookClientUserModifyCollision,
                outlookClientCollisionSelection,
                outlookClientUserModifyAttachments,
                outlookClientAttachmentSize,
                outlookClientOnlyConvert,
                requireAccessCodeOnPublicLinks,
                requireAccessCodeOnAllLinks,
                editSharingEnabled,
                mdmAndroidPasswordComplexity,
                mdmAndroidForcePin,
                mdmAndroidMinPasswordLength,
                mdmAndroidRequireAlphanumeric
            );
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440))
        {
            // Receives everything except the Android MDM values, so this object reports LOW
            // complexity, a forced PIN, a six-character minimum and no alphanumeric rule.
            return new ClientExportedSettingsV440(
                    id,
                    Long.toString(token),
                    sharingEnabled,
                    publicSharingEnabled,
                    uploadSharingEnabled,
                    publicUploadSharingEnabled,
                    allowLinksWithoutExpiration,
                    maxDaysToShare,
                    defaultDaysToShare,
                    maxNumberOfClients,
                    maxFileSize,
                    maxFileLength,
                    mdmAllowSimple,
                    mdmForcePin,
                    mdmMinLength,
                    mdmRequireAlphanumeric,
                    upgradeAutoEnabled,
                    upgradeNotificationEnabled,
                    rsyncEnabled,
                    rsyncClientSendSignature,
                    rsyncMinFileSize,
                    rsyncFileExcludes,
                    snapshotEnabled,
                    snapshotDelayMinutes,
                    iosDownloadEnabled,
                    androidDownloadEnabled,
                    windowsPhoneDownloadEnabled,
                    windowsDownloadEnabled,
                    macDownloadEnabled,
                    windowsOutlookPluginDownloadEnabled,
                    sharingDefaultLinkTypePublic,
                    blacklistedFileExtensions,
                    edpEnabled,
                    adminDefinedBackupDirectories,
                    userConfigurableBackupFoldersEnabled,
                    adminDefinedBackupExtensions,
                    adminDefinedBackupExtensionsScheduleInHours,
                    adminDefinedBackupBlacklistedExtensions,
                    dcUserCanModify,
                    dcEnableAlerts,
                    dcAutoStart,
                    dcAutoSyncLockedFiles,
                    outlookClientUserModifyConvertSettings,
                    outlookClientConvertSelection,
                    outlookClientUserModifyDefaultUpload,
                    outlookClientDefaultUploadLocation,
                    outlookClientUserModifyCollision,
                    outlookClientCollisionSelection,
                    outlookClientUserModifyAttachments,
                    outlookClientAttachmentSize,
                    outlookClientOnlyConvert,
                    requireAccessCodeOnPublicLinks,
                    requireAccessCodeOnAllLinks,
                    editSharingEnabled
            );
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_430))
        {
            // Same values as the V440 branch minus editSharingEnabled, so isEditSharingEnabled
            // reports false here.
            return new ClientExportedSettingsV430(
                    id,
                    Long.toString(token),
                    sharingEnabled,
                    publicSharingEnabled,
                    uploadSharingEnabled,
                    publicUploadSharingEnabled,
                    allowLinksWithoutExpiration,
                    maxDaysToShare,
                    defaultDaysToShare,
                    maxNumberOfClients,
                    maxFileSize,
                    maxFileLength,
                    mdmAllowSimple,
                    mdmForcePin,
                    mdmMinLength,
                    mdmRequireAlphanumeric,
                    upgradeAutoEnabled,
                    upgradeNotificationEnabled,
                    rsyncEnabled,
                    rsyncClientSendSignature,
                    rsyncMinFileSize,
                    rsyncFileExcludes,
                    snapshotEnabled,
                    snapshotDelayMinutes,
                    iosDownloadEnabled,
                    androidDownloadEnabled,
                    windowsPhoneDownloadEnabled,
                    windowsDownloadEnabled,
                    macDownloadEnabled,
                    windowsOutlookPluginDownloadEnabled,
                    sharingDefaultLinkTypePublic,
                    blacklistedFileExtensions,
                    edpEnabled,
                    adminDefinedBackupDirectories,
                    userConfigurableBackupFoldersEnabled,
                    adminDefinedBackupExtensions,
                    adminDefinedBackupExtensionsScheduleInHours,
                    adminDefinedBackupBlacklistedExtensions,
                    dcUserCanModify,
                    dcEnableAlerts,
                    dcAutoStart,
                    dcAutoSyncLockedFiles,
                    outlookClientUserModifyConvertSettings,
                    outlookClientConvertSelection,
                    outlookClientUserModifyDefaultUpload,
                    outlookClientDefaultUploadLocation,
                    outlookClientUserModifyCollision,
                    outlookClientCollisionSelection,
                    outlookClientUserModifyAttachments,
                    outlookClientAttachmentSize,
                    outlookClientOnlyConvert,
                    requireAccessCodeOnPublicLinks,
                    requireAccessCodeOnAllLinks
            );
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_310))
        {
            // Integer.MAX_VALUE fills the two entry limits, the path-length limit and both backup
            // limits, so those getters report 2147483647 here instead of the null seen from V430
            // on; maxNumberOfClients, maxFileSize and maxFileLength still come from the caller.
            return new ClientExportedSettingsV310(
                id,
                Long.toString(token),
                sharingEnabled,
                publicSharingEnabled,
                uploadSharingEnabled,
                publicUploadSharingEnabled,
                allowLinksWithoutExpiration,
                maxDaysToShare,
                defaultDaysToShare,
                maxNumberOfClients,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                maxFileSize,
                Integer.MAX_VALUE,
                maxFileLength,
                mdmAllowSimple,
                mdmForcePin,
                mdmMinLength,
                mdmRequireAlphanumeric,
                upgradeAutoEnabled,
                upgradeNotificationEnabled,
                rsyncEnabled,
                rsyncClientSendSignature,
                rsyncMinFileSize,
                rsyncFileExcludes,
                snapshotEnabled,
                snapshotDelayMinutes,
                iosDownloadEnabled,
                androidDownloadEnabled,
                windowsPhoneDownloadEnabled,
                windowsDownloadEnabled,
                macDownloadEnabled,
                windowsOutlookPluginDownloadEnabled,
                sharingDefaultLinkTypePublic,
                blacklistedFileExtensions,
                edpEnabled,
                adminDefinedBackupDirectories,
                userConfigurableBackupFoldersEnabled,
                adminDefinedBackupExtensions,
                adminDefinedBackupExtensionsScheduleInHours,
                adminDefinedBackupBlacklistedExtensions,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                dcUserCanModify,
                dcEnableAlerts,
                dcAutoStart,
                dcAutoSyncLockedFiles,
                outlookClientUserModifyConvertSettings,
                outlookClientConvertSelection,
                outlookClientUserModifyDefaultUpload,
                outlookClientDefaultUploadLocation,
                outlookClientUserModifyCollision,
                outlookClientCollisionSelection,
                outlookClientUserModifyAttachments,
                outlookClientAttachmentSize,
                outlookClientOnlyConvert,
                requireAccessCodeOnPublicLinks,
                requireAccessCodeOnAllLinks
            );
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300))
        {
            // Ends after the backup values, so the desktop-client, Outlook, access-code and
            // edit-sharing getters all fall back to base defaults.
            return new ClientExportedSettingsV300(
                    id,
                    Long.toString(token),
                    sharingEnabled,
                    publicSharingEnabled,
                    uploadSharingEnabled,
                    publicUploadSharingEnabled,
                    allowLinksWithoutExpiration,
                    maxDaysToShare,
                    defaultDaysToShare,
                    maxNumberOfClients,
                    Integer.MAX_VALUE,
                    Integer.MAX_VALUE,
                    maxFileSize,
                    Integer.MAX_VALUE,
                    maxFileLength,
                    mdmAllowSimple,
                    mdmForcePin,
                    mdmMinLength,
                    mdmRequireAlphanumeric,
                    upgradeAutoEnabled,
                    upgradeNotificationEnabled,
                    rsyncEnabled,
                    rsyncClientSendSignature,
                    rsyncMinFileSize,
                    rsyncFileExcludes,
                    snapshotEnabled,
                    snapshotDelayMinutes,
                    iosDownloadEnabled,
                    androidDownloadEnabled,
                    windowsPhoneDownloadEnabled,
                    windowsDownloadEnabled,
                    macDownloadEnabled,
                    windowsOutlookPluginDownloadEnabled,
                    sharingDefaultLinkTypePublic,
                    blacklistedFileExtensions,
                    edpEnabled,
                    adminDefinedBackupDirectories,
                    userConfigurableBackupFoldersEnabled,
                    adminDefinedBackupExtensions,
                    adminDefinedBackupExtensionsScheduleInHours,
                    adminDefinedBackupBlacklistedExtensions,
                    Integer.MAX_VALUE,
                    Integer.MAX_VALUE
            );
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210))
        {
            // Has no allowLinksWithoutExpiration slot, so that reports false; the backup sets,
            // schedule and configurable-folders flag fall back too, and the backup limits mirror
            // the Integer.MAX_VALUE entry limits.
            return new ClientExportedSettingsV210(
                id,
                Long.toString(token),
                sharingEnabled,
                publicSharingEnabled,
                uploadSharingEnabled,
                publicUploadSharingEnabled,
                maxDaysToShare,
                defaultDaysToShare,
                maxNumberOfClients,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                maxFileSize,
                Integer.MAX_VALUE,
                maxFileLength,
                mdmAllowSimple,
                mdmForcePin,
                mdmMinLength,
                mdmRequireAlphanumeric,
                upgradeAutoEnabled,
                upgradeNotificationEnabled,
                rsyncEnabled,
                rsyncClientSendSignature,
                rsyncMinFileSize,
                rsyncFileExcludes,
                snapshotEnabled,
                snapshotDelayMinutes,
                iosDownloadEnabled,
                androidDownloadEnabled,
                windowsPhoneDownloadEnabled,
                windowsDownloadEnabled,
                macDownloadEnabled,
                windowsOutlookPluginDownloadEnabled,
                sharingDefaultLinkTypePublic,
                blacklistedFileExtensions,
                edpEnabled
            );
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_203))
        {
            // Loses the upload-sharing flags, the extension blacklist and the EDP flag;
            // windowsOutlookPluginDownloadEnabled is still forwarded, just before
            // sharingDefaultLinkTypePublic.
            return new ClientExportedSettingsV203(
                id,
                Long.toString(token),
                sharingEnabled,
                publicSharingEnabled,
                maxDaysToShare,
                defaultDaysToShare,
                maxNumberOfClients,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                maxFileSize,
                Integer.MAX_VALUE,
                maxFileLength,
                mdmAllowSimple,
                mdmForcePin,
                mdmMinLength,
                mdmRequireAlphanumeric,
                upgradeAutoEnabled,
                upgradeNotificationEnabled,
                rsyncEnabled,
                rsyncClientSendSignature,
                rsyncMinFileSize,
                rsyncFileExcludes,
                snapshotEnabled,
                snapshotDelayMinutes,
                iosDownloadEnabled,
                androidDownloadEnabled,
                windowsPhoneDownloadEnabled,
                windowsDownloadEnabled,
                macDownloadEnabled,
                windowsOutlookPluginDownloadEnabled,
                sharingDefaultLinkTypePublic
            );
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
        {
            // Omits windowsOutlookPluginDownloadEnabled, so the result reports the plugin download
            // as enabled whatever the caller passed.
            return new ClientExportedSettingsV200(
                id,
                Long.toString(token),
                sharingEnabled,
                publicSharingEnabled,
                maxDaysToShare,
                defaultDaysToShare,
                maxNumberOfClients,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                maxFileSize,
                Integer.MAX_VALUE,
                maxFileLength,
                mdmAllowSimple,
                mdmForcePin,
                mdmMinLength,
                mdmRequireAlphanumeric,
                upgradeAutoEnabled,
                upgradeNotificationEnabled,
                rsyncEnabled,
                rsyncClientSendSignature,
                rsyncMinFileSize,
                rsyncFileExcludes,
                snapshotEnabled,
                snapshotDelayMinutes,
                iosDownloadEnabled,
                androidDownloadEnabled,
                windowsPhoneDownloadEnabled,
                windowsDownloadEnabled,
                macDownloadEnabled,
                sharingDefaultLinkTypePublic
            );
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_120))
        {
            // Keeps the default share lifetime and the four MDM values; upgrade, rsync, snapshot,
            // download and link-type values fall back to base defaults.
            return new ClientExportedSettingsV120(
                id,
                Long.toString(token),
                sharingEnabled,
                publicSharingEnabled,
                maxDaysToShare,
                defaultDaysToShare,
                maxNumberOfClients,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                maxFileSize,
                Integer.MAX_VALUE,
                maxFileLength,
                mdmAllowSimple,
                mdmForcePin,
                mdmMinLength,
                mdmRequireAlphanumeric
            );
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
        {
            // defaultDaysToShare is not forwarded, so getDefaultDaysToShare reports 30, and the
            // MDM getters report their base defaults as well.
            return new ClientExportedSettingsV110(
                id,
                Long.toString(token),
                sharingEnabled,
                publicSharingEnabled,
                maxDaysToShare,
                maxNumberOfClients,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                maxFileSize,
                Integer.MAX_VALUE,
                maxFileLength
            );
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_101))
        {
            // Passes the raw long token, which V101 stores as its xid and renders back to text in
            // getToken, so the same number yields the same token text as the newer branches
            // produce with Long.toString.
            return new ClientExportedSettingsV101(
                id,
                token,
                sharingEnabled,
                publicSharingEnabled,
                maxDaysToShare,
                maxNumberOfClients,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                maxFileSize,
                Integer.MAX_VALUE,
                maxFileLength
            );
        }

        // Reached only below VERSION_101, as an unchecked IllegalArgumentException.
        throw new IllegalArgumentException("Attempted to create a ClientExportedSettings with invalid version " + restApiVersion);
    }

    /**
     * Reads one settings document for a version by choosing the target class newest first and
     * handing a new InputStreamReader over the stream to the inherited fromJson together with the
     * version and that class. Only the selected branch runs, so exactly one reader is created per
     * call.
     */
    public static ClientExportedSettings create(RestApiVersion restApiVersion, InputStream inputStream)
        throws ResourceJsonException
    {
        // The first threshold met picks the class; later branches are never evaluated.
        if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_443))
        {
            return fromJson(restApiVersion, new InputStreamReader(inputStream), ClientExportedSettingsV443.class);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_440))
        {
            return fromJson(restApiVersion, new InputStreamReader(inputStream), ClientExportedSettingsV440.class);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_310))
        {
            return fromJson(restApiVersion, new InputStreamReader(inputStream), ClientExportedSettingsV310.class);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_300))
        {
            return fromJson(restApiVersion, new InputStreamReader(inputStream), ClientExportedSettingsV300.class);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_210))
        {
            return fromJson(restApiVersion, new InputStreamReader(inputStream), ClientExportedSettingsV210.class);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_203))
        {
            return fromJson(restApiVersion, new InputStreamReader(inputStream), ClientExportedSettingsV203.class);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200))
        {
            return fromJson(restApiVersion, new InputStreamReader(inputStream), ClientExportedSettingsV200.class);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_120))
        {
            return fromJson(restApiVersion, new InputStreamReader(inputStream), ClientExportedSettingsV120.class);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_110))
        {
            return fromJson(restApiVersion, new InputStreamReader(inputStream), ClientExportedSettingsV110.class);
        }
        else if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_101))
        {
            // Lowest accepted version is VERSION_101, which binds to the class whose token is a
            // numeric xid rather than a string.
            return fromJson(restApiVersion, new InputStreamReader(inputStream), ClientExportedSettingsV101.class);
        }

        // Versions below VERSION_101 surface as the checked ResourceJsonException this method
        // declares, rather than as an unchecked exception.
        throw new ResourceJsonException("Attempted to create a ClientExportedSettings with invalid version " + restApiVersion);
    }

    /**
     * Stored at every version by ClientExportedSettingsBase and never overridden.
     */
    public abstract long getResourceId();

    /**
     * Always a String to callers: V101 formats its numeric xid, while V110 and later return the
     * stored string, which is null for an instance made with the no-argument constructor.
     */
    public abstract String getToken();

    /**
     * Stored at every version in ClientExportedSettingsBase.
     */
    public abstract boolean isSharingEnabled();

    /**
     * Stored at every version in ClientExportedSettingsBase.
     */
    public abstract boolean isPublicSharingEnabled();

    /**
     * Stored from V210; older versions report false.
     */
    public abstract boolean isUploadSharingEnabled();

    /**
     * Stored from V210; older versions report false.
     */
    public abstract boolean isPublicUploadSharingEnabled();

    /**
     * Stored from V300; older versions report false.
     */
    public abstract boolean isAllowLinksWithoutExpiration();

    /**
     * Maximum link lifetime in days, stored at every version; the default lifetime is a separate
     * getter stored only from V120.
     */
    public abstract int getMaxDaysToShare();

    /**
     * Per-user client limit, filled from the factory's maxNumberOfClients argument at every
     * version.
     */
    public abstract int getUserClients();

    /**
     * Boxed so it can be null: the long create method passes Integer.MAX_VALUE up to V310, and
     * V430 onward store null, so callers must handle both.
     */
    public abstract Integer getDirectoryEntries();

    /**
     * Same null rule as getDirectoryEntries; before V300 getBackupEntries returns this same value.
     */
    public abstract Integer getEntries();

    /**
     * Primitive long stored at every version, so unlike the entry limits it is never null.
     */
    public abstract long getFileSize();

    /**
     * Path-length limit, with the same Integer.MAX_VALUE versus null split as the entry limits.
     */
    public abstract Integer getPathLength();

    /**
     * Primitive and stored at every version from the factory's maxFileLength argument, so it is
     * never null, even from V430 on.
     */
    public abstract int getEntryName();

    /**
     * The four MDM PIN getters here are stored from V120; V101 and V110 report simple PINs
     * allowed, PIN forced, length 6 and no alphanumeric rule.
     */
    public abstract boolean isMdmAllowSimple();

    public abstract boolean isMdmForcePin();

    public abstract int getMdmMinLength();

    public abstract boolean isMdmRequireAlphanumeric();

    /**
     * Upgrade, rsync, snapshot, download and link-type getters from here to
     * isSharingDefaultLinkTypePublic are stored from V200, except isWindowsOutlookPluginEnabled,
     * which is stored from V203.
     */
    public abstract boolean isUpgradeAutoEnabled();

    public abstract boolean isUpgradeNotificationEnabled();

    /**
     * Paired with getClientSendRsyncSignature, getMinRsyncFileSize and getRsyncFileExcludes; all
     * four are stored from V200 on.
     */
    public abstract boolean getRsyncEnabled();

    public abstract boolean getClientSendRsyncSignature();

    public abstract long getMinRsyncFileSize();

    /**
     * Exclude list kept as one string; V200's schema describes it as comma-separated, and before
     * V200 it is an empty string.
     */
    public abstract String getRsyncFileExcludes();

    public abstract boolean getSnapshotEnabled();

    /**
     * Delay in minutes, zero before V200.
     */
    public abstract int getSnapshotDelayMinutes();

    public abstract boolean isIosDownloadEnabled();

    public abstract boolean isAndroidDownloadEnabled();

    public abstract boolean isWindowsPhoneDownloadEnabled();

    public abstract boolean isWindowsDownloadEnabled();

    public abstract boolean isMacDownloadEnabled();

    /**
     * Stored from V203; V101 through V200 report true.
     */
    public abstract boolean isWindowsOutlookPluginEnabled();

    public abstract boolean isSharingDefaultLinkTypePublic();

    /**
     * Stored from V120; V101 and V110 report 30.
     */
    public abstract int getDefaultDaysToShare();

    /**
     * Stored from V210 as a single string, unlike the Set form of the V300 backup extension
     * getters.
     */
    public abstract String getBlacklistedFileExtensions();

    public abstract boolean isEdpEnabled();

    /**
     * The backup getters through getAdminDefinedBackupBlacklistedExtensions are stored from V300;
     * older versions get shared empty sets, false and 12 hours.
     */
    public abstract Set<String> getAdminDefinedBackupFolders();

    public abstract boolean isUserConfigurableBackupFoldersEnabled();

    public abstract Set<String> getAdminDefinedBackupExtensions();

    public abstract short getAdminDefinedBackupExtensionsScheduleInHours();

    public abstract Set<String> getAdminDefinedBackupBlacklistedExtensions();

    /**
     * Before V300 returns the getEntries value; V300 and V310 store their own, which the long
     * create method sets to Integer.MAX_VALUE, and V430 onward store null.
     */
    public abstract Integer getBackupEntries();

    /**
     * Mirrors getDirectoryEntries before V300, with the same later split between Integer.MAX_VALUE
     * and null.
     */
    public abstract Integer getBackupDirectoryEntries();

    /**
     * Desktop-client getters through isDCLockedFileSync are stored from V310; older versions
     * report true, false, true and false in declaration order.
     */
    public abstract boolean isDCUserCanModify();

    public abstract boolean isDCEnableAlerts();

    public abstract boolean isDCAutoStart();

    public abstract boolean isDCLockedFileSync();

    /**
     * Outlook getters through isOutlookClientOnlyConvertAttachmentEnabled are stored from V310;
     * older versions use the Outlook DEFAULT_ constants.
     */
    public abstract boolean isOutlookClientUserCanModifyConvertAttachmentSettings();

    public abstract OutlookClientConvertAttachmentSettings getOutlookClientConvertAttachmentToLinksSelection();

    public abstract boolean isOutlookClientUserCanModifyDefaultUpload();

    public abstract String getOutlookClientDefaultUploadSelection();

    public abstract boolean isOutlookClientUserCanModifyCollisionSettings();

    public abstract OutlookClientCollisionResolutionSettings getOutlookClientCollisionSelection();

    public abstract boolean isOutlookClientUserCanModifyAttachmentSettings();

    /**
     * Boxed Long: a shared zero before V310, and from V310 whatever Long was passed, null
     * included.
     */
    public abstract Long getOutlookClientAttachmentSizeToConvert();

    public abstract boolean isOutlookClientOnlyConvertAttachmentEnabled();

    /**
     * Both access-code getters are stored from V310 and report false for older versions.
     */
    public abstract boolean isAccessCodeRequiredOnPublicLinks();

    public abstract boolean isAccessCodeRequiredOnAllLinks();

    /**
     * Stored only from V440; V430 and older report false.
     */
    public abstract boolean isEditSharingEnabled();

    /**
     * The four Android MDM getters are stored only in V443; every older version reports the base
     * fallbacks.
     */
    public abstract MDMAndroidPasswordComplexitySettings getMDMAndroidPasswordComplexitySettings();

    public abstract boolean isMdmAndroidForcePin();

    public abstract int getMdmAndroidMinLength();

    public abstract boolean isMdmAndroidRequireAlphanumeric();

    /**
     * Common ancestor of every concrete version. It stores the ten values all versions share and
     * answers almost every other getter with an outer DEFAULT_ constant, so each subclass
     * overrides just what its version adds. getToken stays abstract because V101 and V110 keep the
     * token in different forms.
     */
    public abstract static class ClientExportedSettingsBase extends ClientExportedSettings
    {
        /**
         * Collections.emptySet gives an immutable shared set, so code that wants to add to a
         * result of the backup getters before V300 must copy it first.
         */
        private static final Set<String> DEFAULT_ADMIN_DEFINED_BACKUP_FOLDERS = Collections.emptySet();

        /**
         * Shared immutable empty set for backup extensions before V300.
         */
        private static final Set<String> DEFAULT_ADMIN_DEFINED_BACKUP_EXTENSIONS = Collections.emptySet();

        /**
         * Shared immutable empty set for blacklisted backup extensions before V300.
         */
        private static final Set<String> DEFAULT_ADMIN_DEFINED_BACKUP_BLACKLISTED_EXTENSIONS = Collections.emptySet();

        /**
         * Written only by the constructor; no class in this hierarchy has a setter.
         */
        @Schema(description = "The resource id of the system settings resource")
        private long resourceId;

        @Schema(description = "True if sharing is enabled ")
        private boolean sharingEnabled;

        @Schema(description = "True if public sharing is enabled ")
        private boolean publicSharingEnabled;

        /**
         * Holds only the maximum lifetime; the default lifetime lives in V120 or falls back to 30
         * days.
         */
        @Schema(description = "The maximum link lifetime length in days ")
        private int maxDaysToShare;

        /**
         * Filled from the constructor's maxNumberOfClients parameter.
         */
        @Schema(description = "Max number of clients the user is allowed to register")
        private int userClients;

        /**
         * Filled from maxNumberOfEntries; an Integer so V430 and later can hold null, and also the
         * answer of getBackupDirectoryEntries until V300.
         */
        @Schema(description = "Max number of files and directories")
        private Integer directoryEntries;

        /**
         * Filled from maxNumberOfFiles; also returned by getBackupEntries until V300 overrides it.
         */
        @Schema(description = "Max number of files")
        private Integer entries;

        /**
         * Filled from maxFileSize.
         */
        @Schema(description = "Max size of a file")
        private long fileSize;

        /**
         * Filled from maxFilePathLength; boxed for the same null case as the entry limits.
         */
        @Schema(description = "Max number of characters in a path")
        private Integer pathLength;

        /**
         * Filled from maxFileLength; a primitive int, so it is never null.
         */
        @Schema(description = "Max number of characters in a file or directory name")
        private int entryName;

        /**
         * Leaves every field at its Java default: zero, false, or null for the boxed limits.
         */
        public ClientExportedSettingsBase()
        {
            // No-op
        }

        /**
         * Parameters are positional and named differently from the fields, so keep the order
         * exact: maxNumberOfEntries goes to directoryEntries, maxNumberOfFiles to entries,
         * maxFilePathLength to pathLength and maxFileLength to entryName.
         */
        public ClientExportedSettingsBase(
                long resourceId,
                boolean sharingEnabled,
                boolean publicSharingEnabled,
                int maxDaysToShare,
                int maxNumberOfClients,
                Integer maxNumberOfEntries,
                Integer maxNumberOfFiles,
                long maxFileSize,
                Integer maxFilePathLength,
                int maxFileLength)
        {
            this.resourceId = resourceId;
            this.sharingEnabled = sharingEnabled;
            this.publicSharingEnabled = publicSharingEnabled;
            this.maxDaysToShare = maxDaysToShare;
            this.userClients = maxNumberOfClients;
            // Null is stored as given; V430 and its subclasses depend on that to report absent
            // limits.
            this.directoryEntries = maxNumberOfEntries;
            this.entries = maxNumberOfFiles;
            this.fileSize = maxFileSize;
            this.pathLength = maxFilePathLength;
            this.entryName = maxFileLength;
        }

        /**
         * Checks nothing, and no subclass here overrides it, so every version accepts the values
         * it was built with unchanged.
         */
        @Override
        public void validate()
        {
            // No-op
        }

        /**
         * Never overridden; every version reads the id set by this class's constructor, or zero
         * after the no-argument one.
         */
        @Override
        public long getResourceId()
        {
            return resourceId;
        }

        /**
         * Never overridden; the value comes straight from construction at every version.
         */
        @Override
        public boolean isSharingEnabled()
        {
            return sharingEnabled;
        }

        /**
         * Never overridden; stored at every version.
         */
        @Override
        public boolean isPublicSharingEnabled()
        {
            return publicSharingEnabled;
        }

        /**
         * Upload sharing is fixed at false until V210 overrides this.
         */
        @Override
        public boolean isUploadSharingEnabled()
        {
            return DEFAULT_UPLOAD_SHARING_ENABLED;
        }

        /**
         * Public upload sharing is fixed at false until V210 overrides this.
         */
        @Override
        public boolean isPublicUploadSharingEnabled()
        {
            return DEFAULT_PUBLIC_UPLOAD_SHARING_ENABLED;
        }

        /**
         * False until V300 overrides this with its stored flag.
         */
        @Override
        public boolean isAllowLinksWithoutExpiration()
        {
            return DEFAULT_ALLOW_LINKS_WITHOUT_EXPIRATION;
        }

        /**
         * Never overridden; stored at every version.
         */
        @Override
        public int getMaxDaysToShare()
        {
            return maxDaysToShare;
        }

        /**
         * Gives 30 for V101 and V110; V120 overrides it with the stored value.
         */
        @Override
        public int getDefaultDaysToShare()
        {
            return DEFAULT_SHARING_DEFAULT_DAYS;
        }

        /**
         * Never overridden; holds what constructors receive as maxNumberOfClients.
         */
        @Override
        public int getUserClients()
        {
            return userClients;
        }

        /**
         * Also the answer of getBackupDirectoryEntries until V300.
         */
        @Override
        public Integer getDirectoryEntries()
        {
            return directoryEntries;
        }

        /**
         * Also the answer of getBackupEntries until V300.
         */
        @Override
        public Integer getEntries()
        {
            return entries;
        }

        /**
         * Never overridden; a long, so limits beyond the int range fit.
         */
        @Override
        public long getFileSize()
        {
            return fileSize;
        }

        /**
         * Null from V430 on; Integer.MAX_VALUE when built for older versions by the long create
         * method.
         */
        @Override
        public Integer getPathLength()
        {
            return pathLength;
        }

        /**
         * Never overridden; a primitive, so never null.
         */
        @Override
        public int getEntryName()
        {
            return entryName;
        }

        /**
         * The four MDM answers here hold for V101 and V110 only; V120 overrides all four.
         */
        @Override
        public boolean isMdmAllowSimple()
        {
            return DEFAULT_MDM_ALLOW_SIMPLE;
        }

        /**
         * True until V120.
         */
        @Override
        public boolean isMdmForcePin()
        {
            return DEFAULT_MDM_FORCE_PIN;
        }

        /**
         * Six until V120.
         */
        @Override
        public int getMdmMinLength()
        {
            return DEFAULT_MDM_MIN_LENGTH;
        }

        /**
         * False until V120.
         */
        @Override
        public boolean isMdmRequireAlphanumeric()
        {
            return DEFAULT_MDM_REQUIRE_ALPHANUMERIC;
        }

        /**
         * Upgrade through link-type answers here hold for V101, V110 and V120; V200 overrides
         * them.
         */
        @Override
        public boolean isUpgradeAutoEnabled()
        {
            return DEFAULT_UPGRADE_AUTO_ENABLED;
        }

        /**
         * False until V200.
         */
        @Override
        public boolean isUpgradeNotificationEnabled()
        {
            return DEFAULT_UPGRADE_NOTIFICATION_ENABLED;
        }

        /**
         * Disabled until V200.
         */
        @Override
        public boolean getRsyncEnabled()
        {
            return DEFAULT_RYSNC_ENABLED;
        }

        /**
         * False until V200.
         */
        @Override
        public boolean getClientSendRsyncSignature()
        {
            return DEFAULT_CLIENT_SEND_RSYNC_SIGNATURE;
        }

        /**
         * Zero until V200.
         */
        @Override
        public long getMinRsyncFileSize()
        {
            return DEFAULT_RSYNC_MIN_FILE_SIZE;
        }

        /**
         * Empty string until V200.
         */
        @Override
        public String getRsyncFileExcludes()
        {
            return DEFAULT_RSYNC_FILE_EXCLUDES;
        }

        /**
         * Disabled until V200.
         */
        @Override
        public boolean getSnapshotEnabled()
        {
            return DEFAULT_SNAPSHOT_ENABLED;
        }

        /**
         * Zero minutes until V200.
         */
        @Override
        public int getSnapshotDelayMinutes()
        {
            return DEFAULT_SNAPSHOT_DELAY_MINUTES;
        }

        /**
         * True until V200.
         */
        @Override
        public boolean isIosDownloadEnabled()
        {
            return DEFAULT_IOS_DOWNLOAD_ENABLED;
        }

        /**
         * True until V200.
         */
        @Override
        public boolean isAndroidDownloadEnabled()
        {
            return DEFAULT_ANDROID_DOWNLOAD_ENABLED;
        }

        /**
         * True until V200.
         */
        @Override
        public boolean isWindowsPhoneDownloadEnabled()
        {
            return DEFAULT_WINDOWS_PHONE_DOWNLOAD_ENABLED;
        }

        /**
         * True until V200.
         */
        @Override
        public boolean isWindowsDownloadEnabled()
        {
            return DEFAULT_WINDOWS_DOWNLOAD_ENABLED;
        }

        /**
         * True until V200.
         */
        @Override
        public boolean isMacDownloadEnabled()
        {
            return DEFAULT_MAC_DOWNLOAD_ENABLED;
        }

        /**
         * Overridden only by V203, so V200 objects still land here and report true.
         */
        @Override
        public boolean isWindowsOutlookPluginEnabled()
        {
            return DEFAULT_WINDOWS_OUTLOOK_PLUGIN_DOWNLOAD_ENABLED;
        }

        /**
         * False until V200.
         */
        @Override
        public boolean isSharingDefaultLinkTypePublic()
        {
            return DEFAULT_SHARING_DEFAULT_LINK_TYPE_PUBLIC;
        }

        /**
         * Empty string until V210 overrides it.
         */
        @Override
        public String getBlacklistedFileExtensions()
        {
            return DEFAULT_BLACKLISTED_FILE_EXTENSIONS;
        }

        /**
         * False until V210.
         */
        @Override
        public boolean isEdpEnabled()
        {
            return DEFAULT_EDP_ENABLED;
        }

        /**
         * Returns the shared immutable empty set; V300 replaces it with the set given at
         * construction.
         */
        @Override
        public Set<String> getAdminDefinedBackupFolders()
        {
            return DEFAULT_ADMIN_DEFINED_BACKUP_FOLDERS;
        }

        /**
         * False until V300.
         */
        @Override
        public boolean isUserConfigurableBackupFoldersEnabled()
        {
            return DEFAULT_USER_CONFIGURABLE_BACKUP_FOLDERS_ENABLED;
        }

        /**
         * Shared empty set until V300.
         */
        @Override
        public Set<String> getAdminDefinedBackupExtensions()
        {
            return DEFAULT_ADMIN_DEFINED_BACKUP_EXTENSIONS;
        }

        /**
         * Twelve hours until V300.
         */
        @Override
        public short getAdminDefinedBackupExtensionsScheduleInHours()
        {
            return DEFAULT_ADMIN_DEFINED_BACKUP_EXTENSIONS_SCHEDULE_IN_HOURS;
        }

        /**
         * Shared empty set until V300.
         */
        @Override
        public Set<String> getAdminDefinedBackupBlacklistedExtensions()
        {
            return DEFAULT_ADMIN_DEFINED_BACKUP_BLACKLISTED_EXTENSIONS;
        }

        /**
         * Before V300 there is no separate backup file limit, so the general entries value answers
         * both getters.
         */
        @Override
        public Integer getBackupEntries()
        {
            return entries;
        }

        /**
         * Same reuse for directory entries before V300.
         */
        @Override
        public Integer getBackupDirectoryEntries()
        {
            return directoryEntries;
        }

        /**
         * The desktop-client answers here hold until V310 overrides them.
         */
        @Override
        public boolean isDCUserCanModify()
        {
            return DEFAULT_DC_USER_CAN_MODIFY;
        }

        /**
         * False until V310.
         */
        @Override
        public boolean isDCEnableAlerts()
        {
            return DEFAULT_DC_ENABLE_ALERTS;
        }

        /**
         * True until V310.
         */
        @Override
        public boolean isDCAutoStart()
        {
            return DEFAULT_DC_AUTO_START;
        }

        /**
         * False until V310.
         */
        @Override
        public boolean isDCLockedFileSync()
        {
            return DEFAULT_DC_LOCKED_FILE_SYNC;
        }

        /**
         * The Outlook answers here hold until V310 overrides them.
         */
        @Override
        public boolean isOutlookClientUserCanModifyConvertAttachmentSettings()
        {
            return DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_CONVERT_ATTACHMENT_SETTINGS;
        }

        /**
         * ALWAYS until V310.
         */
        @Override
        public OutlookClientConvertAttachmentSettings getOutlookClientConvertAttachmentToLinksSelection()
        {
            return DEFAULT_OUTLOOK_CLIENT_CONVERT_ATTACHMENT_TO_LINKS_SELECTION;
        }

        /**
         * True until V310.
         */
        @Override
        public boolean isOutlookClientUserCanModifyDefaultUpload()
        {
            return DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_DEFAULT_UPLOAD;
        }

        /**
         * The fixed upload location string until V310.
         */
        @Override
        public String getOutlookClientDefaultUploadSelection()
        {
            return DEFAULT_OUTLOOK_CLIENT_DEFAULT_UPLOAD_SELECTION;
        }

        /**
         * True until V310.
         */
        @Override
        public boolean isOutlookClientUserCanModifyCollisionSettings()
        {
            return DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_COLLISION_SETTINGS;
        }

        /**
         * RENAME until V310.
         */
        @Override
        public OutlookClientCollisionResolutionSettings getOutlookClientCollisionSelection()
        {
            return DEFAULT_OUTLOOK_CLIENT_COLLISION_SELECTION;
        }

        /**
         * True until V310.
         */
        @Override
        public boolean isOutlookClientUserCanModifyAttachmentSettings()
        {
            return DEFAULT_OUTLOOK_CLIENT_USER_CAN_MODIFY_ATTACHMENT_SETTINGS;
        }

        /**
         * Returns the shared boxed zero until V310.
         */
        @Override
        public Long getOutlookClientAttachmentSizeToConvert()
        {
            return DEFAULT_OUTLOOK_CLIENT_ATTACHMENT_SIZE_TO_CONVERT;
        }

        /**
         * False until V310.
         */
        @Override
        public boolean isOutlookClientOnlyConvertAttachmentEnabled()
        {
            return DEFAULT_OUTLOOK_CLIENT_ONLY_CONVERT_ATTACHMENT_ENABLED;
        }

        /**
         * False until V310.
         */
        @Override
        public boolean isAccessCodeRequiredOnPublicLinks()
        {
            return DEFAULT_ACCESS_CODE_REQUIRED_PUBLIC_LINKS;
        }

        /**
         * Reads the private-links constant; both access-code fallbacks are false, so the answers
         * before V310 agree.
         */
        @Override
        public boolean isAccessCodeRequiredOnAllLinks()
        {
            return DEFAULT_ACCESS_CODE_REQUIRED_PRIVATE_LINKS;
        }

        /**
         * False until V440, so V430 objects also land here.
         */
        @Override
        public boolean isEditSharingEnabled()
        {
            return DEFAULT_EDIT_SHARE_LINKS_ENABLED;
        }

        /**
         * The Android MDM answers here hold for every version before V443.
         */
        @Override
        public MDMAndroidPasswordComplexitySettings getMDMAndroidPasswordComplexitySettings()
        {
            return DEFAULT_MDM_ANDROID_PASSWORD_COMPLEXITY;
        }

        /**
         * True until V443.
         */
        @Override
        public boolean isMdmAndroidForcePin()
        {
            return DEFAULT_MDM_ANDROID_FORCE_PIN;
        }

        /**
         * Six until V443.
         */
        @Override
        public int getMdmAndroidMinLength()
        {
            return DEFAULT_MDM_ANDROID_MIN_LENGTH;
        }

        /**
         * False until V443.
         */
        @Override
        public boolean isMdmAndroidRequireAlphanumeric()
        {
            return DEFAULT_MDM_ANDROID_REQUIRE_ALPHANUMERIC;
        }
    }

    /**
     * Oldest version and the only concrete class outside the V110 chain, so anything added to V110
     * or later never reaches it. Its token is kept as a long and rendered as text on demand.
     */
    public static class ClientExportedSettingsV101 extends ClientExportedSettingsBase
    {
        private int directories = Integer.MAX_VALUE;

        private int directoryDepth = Integer.MAX_VALUE;

        /**
         * For this version the token is a transaction id, not a resource token.
         */
        @Schema(description = "The current transaction id of the System settings resource")
        private long xid;

        /**
         * Leaves xid at zero, so getToken reports "0" for an instance made this way.
         */
        public ClientExportedSettingsV101()
        {
            // No-op
        }

        /**
         * Same order as the base constructor with xid inserted second; the create method passes
         * Integer.MAX_VALUE for both entry limits and the path-length limit.
         */
        public ClientExportedSettingsV101(
            long resourceId,
            long xid,
            boolean sharingEnabled,
            boolean publicSharingEnabled,
            int maxDaysToShare,
            int maxNumberOfClients,
            Integer maxNumberOfEntries,
            Integer maxNumberOfFiles,
            long maxFileSize,
            Integer maxFilePathLength,
            int maxFileLength)
        {
            super(resourceId,
                  sharingEnabled,
                  publicSharingEnabled,
                  maxDaysToShare,
                  maxNumberOfClients,
                  maxNumberOfEntries,
                  maxNumberOfFiles,
                  maxFileSize,
                  maxFilePathLength,
                  maxFileLength);
            // Assigned after super because Java requires the super call first; nothing in the base
            // constructor reads xid.
            this.xid = xid;
        }

        /**
         * Decimal text of xid through Long.toString, e.g. 1024 gives "1024", so callers get a
         * String at every version.
         */
        @Override
        public String getToken()
        {
            return Long.toString(xid);
        }
    }

    /**
     * Base of the main version chain: it adds only a string token, and every version from V120 up
     * extends it.
     */
    public static class ClientExportedSettingsV110 extends ClientExportedSettingsBase
    {

        /**
         * Set by the full constructor; null when the no-argument constructor is used.
         */
        @Schema(description = "Token for the resource")
        private String token;

        public ClientExportedSettingsV110()
        {
            // No-op
        }

        /**
         * Same positional order as V101, with a String token in place of the numeric xid.
         */
        public ClientExportedSettingsV110(
            long resourceId,
            String token,
            boolean sharingEnabled,
            boolean publicSharingEnabled,
            int maxDaysToShare,
            int maxNumberOfClients,
            Integer maxNumberOfEntries,
            Integer maxNumberOfFiles,
            long maxFileSize,
            Integer maxFilePathLength,
            int maxFileLength)
        {
            super(resourceId,
                  sharingEnabled,
                  publicSharingEnabled,
                  maxDaysToShare,
                  maxNumberOfClients,
                  maxNumberOfEntries,
                  maxNumberOfFiles,
                  maxFileSize,
                  maxFilePathLength,
                  maxFileLength);
            // Stored as given, null included.
            this.token = token;
        }

        @Override
        public String getToken()
        {
            return token;
        }
    }

    /**
     * Adds the default share lifetime and the four MDM PIN rules, replacing the base fallbacks for
     * those five getters; unlike V110 it declares no no-argument constructor.
     */
    public static class ClientExportedSettingsV120 extends ClientExportedSettingsV110
    {
        /**
         * Overrides the 30-day base fallback of getDefaultDaysToShare.
         */
        @Schema(description = "The default number of days to share")
        private int defaultDaysToShare;

        /**
         * Replaces the base true for isMdmAllowSimple.
         */
        @Schema(description = "True if simple passwords are allowed")
        private boolean mdmAllowSimple;

        /**
         * Replaces the base true for isMdmForcePin.
         */
        @Schema(description = "True to force the user to set a PIN")
        private boolean mdmForcePin;

        /**
         * Stored without range checks; any int passed in is returned unchanged.
         */
        @Schema(description = "The minimum character length of a PIN")
        private int mdmMinLength;

        /**
         * Replaces the base false for isMdmRequireAlphanumeric.
         */
        @Schema(description = "True if the PIN is required to be alphanumeric")
        private boolean mdmRequireAlphanumeric;

        /**
         * defaultDaysToShare sits between maxDaysToShare and maxNumberOfClients but is not passed
         * up, because V110 has no slot for it; the MDM values come last.
         */
        public ClientExportedSettingsV120(
                long resourceId,
                String token,
                boolean sharingEnabled,
                boolean publicSharingEnabled,
                int maxDaysToShare,
                int defaultDaysToShare,
                int maxNumberOfClients,
                Integer maxNumberOfEntries,
                Integer maxNumberOfFiles,
                long maxFileSize,
                Integer maxFilePathLength,
                int maxFileLength,
                boolean mdmAllowSimple,
                boolean mdmForcePin,
                int mdmMinLength,
                boolean mdmRequireAlphanumeric)
        {
            // The super call must come first, so the V120 fields are assigned after the inherited
            // ones.
            super(resourceId,
                  token,
                  sharingEnabled,
                  publicSharingEnabled,
                  maxDaysToShare,
                  maxNumberOfClients,
                  maxNumberOfEntries,
                  maxNumberOfFiles,
                  maxFileSize,
                  maxFilePathLength,
                  maxFileLength);

            this.defaultDaysToShare = defaultDaysToShare;
            this.mdmAllowSimple = mdmAllowSimple;
            this.mdmForcePin = mdmForcePin;
            this.mdmMinLength = mdmMinLength;
            this.mdmRequireAlphanumeric = mdmRequireAlphanumeric;
        }

        /**
         * From V120 on, this stored value replaces the 30-day fallback.
         */
        @Override
        public int getDefaultDaysToShare()
        {
            return defaultDaysToShare;
        }

        /**
         * From V120 on, the stored value replaces the base true.
         */
        @Override
        public boolean isMdmAllowSimple()
        {
            return mdmAllowSimple;
        }

        /**
         * From V120 on, the stored value replaces the base true.
         */
        @Override
        public boolean isMdmForcePin()
        {
            return mdmForcePin;
        }

        /**
         * From V120 on, the stored value replaces the base six.
         */
        @Override
        public int getMdmMinLength()
        {
            return mdmMinLength;
        }

        /**
         * From V120 on, the stored value replaces the base false.
         */
        @Override
        public boolean isMdmRequireAlphanumeric()
        {
            return mdmRequireAlphanumeric;
        }
    }

    /**
     * Adds upgrade, rsync, snapshot, download-link and link-type settings. Its fields are final
     * and assigned once in the constructor, so these values cannot change after construction.
     */
    public static class ClientExportedSettingsV200 extends ClientExportedSettingsV120
    {
        @Schema(description = "True if automatic client upgrades are enabled")
        private final boolean upgradeAutoEnabled;

        @Schema(description = "True if notifications for automatic client upgrade are enabled")
        private final boolean upgradeNotificationEnabled;

        @Schema(description = "True if rsync is enabled")
        private final boolean rsyncEnabled;

        @Schema(description = "True if rsync client sends a signature")
        private final boolean rsyncClientSendSignature;

        @Schema(description = "Minimum size a file must be to utilize rsync")
        private final long rsyncMinFileSize;

        /**
         * Stored as one string; no splitting happens here.
         */
        @Schema(description = "Comma-separated list of file extensions that are ignored by rsync")
        private final String rsyncFileExcludes;

        @Schema(description = "True if Windows client should take snapshots for backup")
        private final boolean snapshotEnabled;

        @Schema(description = "Time to wait between taking snapshots, in minutes")
        private final int snapshotDelayMinutes;

        @Schema(description = "True if iOS download links are enabled in the user portal")
        private final boolean iosDownloadEnabled;

        @Schema(description = "True if Android download links are enabled in the user portal")
        private final boolean androidDownloadEnabled;

        @Schema(description = "True if windows download links are enabled in the user portal")
        private final boolean windowsPhoneDownloadEnabled;

        @Schema(description = "True if windows download links are enabled in the user portal")
        private final boolean windowsDownloadEnabled;

        @Schema(description = "True if Mac download links are enabled in the user portal")
        private final boolean macDownloadEnabled;

        @Schema(description = "True if link sharing types default to public")
        private final boolean sharingDefaultLinkTypePublic;

        /**
         * The two backup-named limit parameters feed the base directoryEntries and entries, which
         * also answer the backup getters until V300; windowsOutlookPluginDownloadEnabled is
         * absent, so the base answer of true holds.
         */
        public ClientExportedSettingsV200(long resourceId,
                                          String token,
                                          boolean sharingEnabled,
                                          boolean publicSharingEnabled,
                                          int maxDaysToShare,
                                          int defaultDaysToShare,
                                          int maxNumberOfClients,
                                          Integer maxNumberOfBackupDirectoryEntries,
                                          Integer maxNumberOfBackupEntries,
                                          long maxFileSize,
                                          Integer maxFilePathLength,
                                          int maxFileLength,
                                          boolean mdmAllowSimple,
                                          boolean mdmForcePin,
                                          int mdmMinLength,
                                          boolean mdmRequireAlphanumeric,
                                          boolean upgradeAutoEnabled,
                                          boolean upgradeNotificationEnabled,
                                          boolean rsyncEnabled,
                                          boolean rsyncClientSendSignature,
                                          long rsyncMinFileSize,
                                          String rsyncFileExcludes,
                                          boolean snapshotEnabled,
                                          int snapshotDelayMinutes,
                                          boolean iosDownloadEnabled,
                                          boolean androidDownloadEnabled,
                                          boolean windowsPhoneDownloadEnabled,
                                          boolean windowsDownloadEnabled,
                                          boolean macDownloadEnabled,
                                          boolean sharingDefaultLinkTypePublic)
        {
            // Passes up everything V120 knows, in V120's order; the fourteen new values stay in
            // this class.
            super(resourceId,
                  token,
                  sharingEnabled,
                  publicSharingEnabled,
                  maxDaysToShare,
                  defaultDaysToShare,
                  maxNumberOfClients,
                  maxNumberOfBackupDirectoryEntries,
                  maxNumberOfBackupEntries,
                  maxFileSize,
                  maxFilePathLength,
                  maxFileLength,
                  mdmAllowSimple,
                  mdmForcePin,
                  mdmMinLength,
                  mdmRequireAlphanumeric);

            this.upgradeAutoEnabled = upgradeAutoEnabled;
            this.upgradeNotificationEnabled = upgradeNotificationEnabled;
            this.rsyncEnabled = rsyncEnabled;
            this.rsyncClientSendSignature = rsyncClientSendSignature;
            this.rsyncMinFileSize = rsyncMinFileSize;
            this.rsyncFileExcludes = rsyncFileExcludes;
            this.snapshotEnabled = snapshotEnabled;
            this.snapshotDelayMinutes = snapshotDelayMinutes;
            this.iosDownloadEnabled = iosDownloadEnabled;
            this.androidDownloadEnabled = androidDownloadEnabled;
            this.windowsPhoneDownloadEnabled = windowsPhoneDownloadEnabled;
            this.windowsDownloadEnabled = windowsDownloadEnabled;
            this.macDownloadEnabled = macDownloadEnabled;
            this.sharingDefaultLinkTypePublic = sharingDefaultLinkTypePublic;
        }

        /**
         * From V200 on, the stored value replaces the base true.
         */
        @Override
        public boolean isUpgradeAutoEnabled()
        {
            return upgradeAutoEnabled;
        }

        @Override
        public boolean isUpgradeNotificationEnabled()
        {
            return upgradeNotificationEnabled;
        }

        /**
         * From V200 on, the stored value replaces the base false.
         */
        @Override
        public boolean getRsyncEnabled()
        {
            return rsyncEnabled;
        }

        /**
         * The name attribute points the schema at the field name rsyncClientSendSignature, since
         * the getter name would suggest a different property.
         */
        @Override
        @Schema(description = "True if rsync client sends a signature", name = "rsyncClientSendSignature")
        public boolean getClientSendRsyncSignature()
        {
            return rsyncClientSendSignature;
        }

        /**
         * Same naming alignment, here with rsyncMinFileSize.
         */
        @Override
        @Schema(description = "Minimum size a file must be to utilize rsync", name = "rsyncMinFileSize")
        public long getMinRsyncFileSize()
        {
            return rsyncMinFileSize;
        }

        @Override
        public String getRsyncFileExcludes()
        {
            return rsyncFileExcludes;
        }

        /**
         * From V200 on, the stored value replaces the base false.
         */
        @Override
        public boolean getSnapshotEnabled()
        {
            return snapshotEnabled;
        }

        /**
         * From V200 on, the stored minutes replace the base zero.
         */
        @Override
        public int getSnapshotDelayMinutes()
        {
            return snapshotDelayMinutes;
        }

        @Override
        public boolean isIosDownloadEnabled()
        {
            return iosDownloadEnabled;
        }

        @Override
        public boolean isAndroidDownloadEnabled()
        {
            return androidDownloadEnabled;
        }

        @Override
        public boolean isWindowsPhoneDownloadEnabled()
        {
            return windowsPhoneDownloadEnabled;
        }

        @Override
        public boolean isWindowsDownloadEnabled()
        {
            return windowsDownloadEnabled;
        }

        @Override
        public boolean isMacDownloadEnabled()
        {
            return macDownloadEnabled;
        }

        /**
         * From V200 on, the stored value replaces the base false.
         */
        @Override
        public boolean isSharingDefaultLinkTypePublic()
        {
            return sharingDefaultLinkTypePublic;
        }
    }

    /**
     * Adds only the Outlook plugin download flag; everything else comes from V200.
     */
    public static class ClientExportedSettingsV203 extends ClientExportedSettingsV200
    {
        @Schema(description = "True if windows outlook plugin download links are enabled in the user portal")
        private final boolean windowsOutlookPluginDownloadEnabled;

        /**
         * Order note: windowsOutlookPluginDownloadEnabled comes before
         * sharingDefaultLinkTypePublic here, while V200 ends with sharingDefaultLinkTypePublic, so
         * both lists need reading side by side when values are added.
         */
        public ClientExportedSettingsV203(long resourceId,
                                          String token,
                                          boolean sharingEnabled,
                                          boolean publicSharingEnabled,
                                          int maxDaysToShare,
                                          int defaultDaysToShare,
                                          int maxNumberOfClients,
                                          Integer maxNumberOfBackupDirectoryEntries,
                                          Integer maxNumberOfBackupEntries,
                                          long maxFileSize,
                                          Integer maxFilePathLength,
                                          int maxFileLength,
                                          boolean mdmAllowSimple,
                                          boolean mdmForcePin,
                                          int mdmMinLength,
                                          boolean mdmRequireAlphanumeric,
                                          boolean upgradeAutoEnabled,
                                          boolean upgradeNotificationEnabled,
                                          boolean rsyncEnabled,
                                          boolean rsyncClientSendSignature,
                                          long rsyncMinFileSize,
                                          String rsyncFileExcludes,
                                          boolean snapshotEnabled,
                                          int snapshotDelayMinutes,
                                          boolean iosDownloadEnabled,
                                          boolean androidDownloadEnabled,
                                          boolean windowsPhoneDownloadEnabled,
                                          boolean windowsDownloadEnabled,
                                          boolean macDownloadEnabled,
                                          boolean windowsOutlookPluginDownloadEnabled,
                                          boolean sharingDefaultLinkTypePublic)
        {
            super(resourceId,
                  token,
                  sharingEnabled,
                  publicSharingEnabled,
                  maxDaysToShare,
                  defaultDaysToShare,
                  maxNumberOfClients,
                  maxNumberOfBackupDirectoryEntries,
                  maxNumberOfBackupEntries,
                  maxFileSize,
                  maxFilePathLength,
                  maxFileLength,
                  mdmAllowSimple,
                  mdmForcePin,
                  mdmMinLength,
                  mdmRequireAlphanumeric,
                  upgradeAutoEnabled,
                  upgradeNotificationEnabled,
                  rsyncEnabled,
                  rsyncClientSendSignature,
                  rsyncMinFileSize,
                  rsyncFileExcludes,
                  snapshotEnabled,
                  snapshotDelayMinutes,
                  iosDownloadEnabled,
                  androidDownloadEnabled,
                  windowsPhoneDownloadEnabled,
                  windowsDownloadEnabled,
                  macDownloadEnabled,
                  sharingDefaultLinkTypePublic);
            // Assigned after super, since the V200 constructor must run first.
            this.windowsOutlookPluginDownloadEnabled = windowsOutlookPluginDownloadEnabled;
        }

        /**
         * The schema name matches the field, because the getter is named
         * isWindowsOutlookPluginEnabled without the Download part.
         */
        @Override
        @Schema(description = "True if windows outlook plugin download links are enabled in the user portal", name = "windowsOutlookPluginDownloadEnabled")
        public boolean isWindowsOutlookPluginEnabled()
        {
            return windowsOutlookPluginDownloadEnabled;
        }
    }

    /**
     * Adds both upload-sharing flags, the upload extension blacklist string and the EDP flag.
     */
    public static class ClientExportedSettingsV210 extends ClientExportedSettingsV203
    {
        @Schema(description = "True if allowed to share upload links")
        private final boolean uploadSharingEnabled;

        @Schema(description = "True if allowed to share public upload links")
        private final boolean publicUploadSharingEnabled;

        /**
         * Stored as one string; no parsing happens here.
         */
        @Schema(description = "The list of file extensions excluded for upload")
        private final String blacklistedFileExtensions;

        @Schema(description = "True if Backup (aka EDP, aka UDP) is enabled")
        private final boolean edpEnabled;


        /**
         * The upload flags follow publicSharingEnabled, while blacklistedFileExtensions and
         * edpEnabled come last.
         */
        public ClientExportedSettingsV210(long resourceId,
                                          String token,
                                          boolean sharingEnabled,
                                          boolean publicSharingEnabled,
                                          boolean uploadSharingEnabled,
                                          boolean publicUploadSharingEnabled,
                                          int maxDaysToShare,
                                          int defaultDaysToShare,
                                          int maxNumberOfClients,
                                          Integer maxNumberOfBackupDirectoryEntries,
                                          Integer maxNumberOfBackupEntries,
                                          long maxFileSize,
                                          Integer maxFilePathLength,
                                          int maxFileLength,
                                          boolean mdmAllowSimple,
                                          boolean mdmForcePin,
                                          int mdmMinLength,
                                          boolean mdmRequireAlphanumeric,
                                          boolean upgradeAutoEnabled,
                                          boolean upgradeNotificationEnabled,
                                          boolean rsyncEnabled,
                                          boolean rsyncClientSendSignature,
                                          long rsyncMinFileSize,
                                          String rsyncFileExcludes,
                                          boolean snapshotEnabled,
                                          int snapshotDelayMinutes,
                                          boolean iosDownloadEnabled,
                                          boolean androidDownloadEnabled,
                                          boolean windowsPhoneDownloadEnabled,
                                          boolean windowsDownloadEnabled,
                                          boolean macDownloadEnabled,
                                          boolean windowsOutlookPluginDownloadEnabled,
                                          boolean sharingDefaultLinkTypePublic,
                                          String blacklistedFileExtensions,
                                          boolean edpEnabled)
        {
            // The four new values are held back and everything else goes up in V203's order.
            super(resourceId,
                  token,
                  sharingEnabled,
                  publicSharingEnabled,
                  maxDaysToShare,
                  defaultDaysToShare,
                  maxNumberOfClients,
                  maxNumberOfBackupDirectoryEntries,
                  maxNumberOfBackupEntries,
                  maxFileSize,
                  maxFilePathLength,
                  maxFileLength,
                  mdmAllowSimple,
                  mdmForcePin,
                  mdmMinLength,
                  mdmRequireAlphanumeric,
                  upgradeAutoEnabled,
                  upgradeNotificationEnabled,
                  rsyncEnabled,
                  rsyncClientSendSignature,
                  rsyncMinFileSize,
                  rsyncFileExcludes,
                  snapshotEnabled,
                  snapshotDelayMinutes,
                  iosDownloadEnabled,
                  androidDownloadEnabled,
                  windowsPhoneDownloadEnabled,
                  windowsDownloadEnabled,
                  macDownloadEnabled,
                  windowsOutlookPluginDownloadEnabled,
                  sharingDefaultLinkTypePublic);

            this.uploadSharingEnabled = uploadSharingEnabled;
            this.publicUploadSharingEnabled = publicUploadSharingEnabled;
            this.blacklistedFileExtensions = blacklistedFileExtensions;
            this.edpEnabled = edpEnabled;
        }

        /**
         * From V210 on, the stored flag replaces the base false.
         */
        @Override
        public boolean isUploadSharingEnabled()
        {
            return uploadSharingEnabled;
        }

        /**
         * From V210 on, the stored flag replaces the base false.
         */
        @Override
        public boolean isPublicUploadSharingEnabled()
        {
            return publicUploadSharingEnabled;
        }

        /**
         * From V210 on, the stored string replaces the base empty string.
         */
        @Override
        public String getBlacklistedFileExtensions()
        {
            return blacklistedFileExtensions;
        }

        /**
         * From V210 on, the stored flag replaces the base false.
         */
        @Override
        public boolean isEdpEnabled()
        {
            return edpEnabled;
        }
    }

    /**
     * Adds links without expiration, admin-defined backup selections, the backup schedule and
     * separate backup limits, which ends the base mirroring of the backup getters.
     */
    public static class ClientExportedSettingsV300 extends ClientExportedSettingsV210
    {
        @Schema(description = "True if links without expiration are allowed")
        private final boolean allowLinksWithoutExpiration;

        /**
         * The three sets are stored by reference as given, so later changes to a caller's set show
         * through the getters, and a null set is returned as null.
         */
        @Schema(description = "Admin defined backup folder")
        private final Set<String> adminDefinedBackupFolders;

        @Schema(description = "True if user defined backup folder are enabled")
        private final boolean userConfigurableBackupFoldersEnabled;

        @Schema(description = "Admin defined backup extensions")
        private final Set<String> adminDefinedBackupExtensions;

        /**
         * Hours as a short; the create methods pass it through unchanged.
         */
        @Schema(description = "Admin defined backup extension schedule (hours)")
        private final short adminDefinedBackupExtensionsScheduleInHours;

        @Schema(description = "Admin defined backup blacklist extensions")
        private final Set<String> adminDefinedBackupBlacklistedExtensions;

        /**
         * Separate backup file limit: the long create method passes Integer.MAX_VALUE for V300 and
         * V310, and V430 onward pass null.
         */
        @Schema(description = "Number of backup entries")
        private final Integer backupEntries;

        /**
         * Separate backup directory limit with the same Integer.MAX_VALUE versus null split.
         */
        @Schema(description = "Number of backup directory entries")
        private final Integer backupDirectoryEntries;

        /**
         * allowLinksWithoutExpiration sits after publicUploadSharingEnabled, while the backup
         * values and both backup limits come last.
         */
        public ClientExportedSettingsV300(long resourceId,
                                          String token,
                                          boolean sharingEnabled,
                                          boolean publicSharingEnabled,
                                          boolean uploadSharingEnabled,
                                          boolean publicUploadSharingEnabled,
                                          boolean allowLinksWithoutExpiration,
                                          int maxDaysToShare,
                                          int defaultDaysToShare,
                                          int maxNumberOfClients,
                                          Integer maxNumberOfBackupDirectoryEntries,
                                          Integer maxNumberOfBackupEntries,
                                          long maxFileSize,
                                          Integer maxFilePathLength,
                                          int maxFileLength,
                                          boolean mdmAllowSimple,
                                          boolean mdmForcePin,
                                          int mdmMinLength,
                                          boolean mdmRequireAlphanumeric,
                                          boolean upgradeAutoEnabled,
                                          boolean upgradeNotificationEnabled,
                                          boolean rsyncEnabled,
                                          boolean rsyncClientSendSignature,
                                          long rsyncMinFileSize,
                                          String rsyncFileExcludes,
                                          boolean snapshotEnabled,
                                          int snapshotDelayMinutes,
                                          boolean iosDownloadEnabled,
                                          boolean androidDownloadEnabled,
                                          boolean windowsPhoneDownloadEnabled,
                                          boolean windowsDownloadEnabled,
                                          boolean macDownloadEnabled,
                                          boolean windowsOutlookPluginDownloadEnabled,
                                          boolean sharingDefaultLinkTypePublic,
                                          String blacklistedFileExtensions,
                                          boolean edpEnabled,
                                          Set<String> adminDefinedBackupFolders,
                                          boolean userConfigurableBackupFoldersEnabled,
                                          Set<String> adminDefinedBackupExtensions,
                                          short adminDefinedBackupExtensionsScheduleInHours,
                                          Set<String> adminDefinedBackupBlacklistedExtensions,
                                          Integer backupEntries,
                                          Integer backupDirectoryEntries)
        {
            // Everything except the eight new values goes up in V210's order.
            super(resourceId,
                  token,
                  sharingEnabled,
                  publicSharingEnabled,
                  uploadSharingEnabled,
                  publicUploadSharingEnabled,
                  maxDaysToShare,
                  defaultDaysToShare,
                  maxNumberOfClients,
                  maxNumberOfBackupDirectoryEntries,
                  maxNumberOfBackupEntries,
                  maxFileSize,
                  maxFilePathLength,
                  maxFileLength,
                  mdmAllowSimple,
                  mdmForcePin,
                  mdmMinLength,
                  mdmRequireAlphanumeric,
                  upgradeAutoEnabled,
                  upgradeNotificationEnabled,
                  rsyncEnabled,
                  rsyncClientSendSignature,
                  rsyncMinFileSize,
                  rsyncFileExcludes,
                  snapshotEnabled,
                  snapshotDelayMinutes,
                  iosDownloadEnabled,
                  androidDownloadEnabled,
                  windowsPhoneDownloadEnabled,
                  windowsDownloadEnabled,
                  macDownloadEnabled,
                  windowsOutlookPluginDownloadEnabled,
                  sharingDefaultLinkTypePublic,
                  blacklistedFileExtensions,
                  edpEnabled);

            // Assigned after the super call; no constructor up the chain reads these fields.
            this.allowLinksWithoutExpiration = allowLinksWithoutExpiration;
            this.adminDefinedBackupFolders = adminDefinedBackupFolders;
            this.userConfigurableBackupFoldersEnabled = userConfigurableBackupFoldersEnabled;
            this.adminDefinedBackupExtensions = adminDefinedBackupExtensions;
            this.adminDefinedBackupExtensionsScheduleInHours = adminDefinedBackupExtensionsScheduleInHours;
            this.adminDefinedBackupBlacklistedExtensions = adminDefinedBackupBlacklistedExtensions;
            this.backupEntries = backupEntries;
            this.backupDirectoryEntries = backupDirectoryEntries;

        }

        /**
         * From V300 on, the stored flag replaces the base false.
         */
        @Override
        public boolean isAllowLinksWithoutExpiration()
        {
            return allowLinksWithoutExpiration;
        }

        /**
         * Returns the caller's set rather than the shared empty one.
         */
        @Override
        public Set<String> getAdminDefinedBackupFolders()
        {
            return adminDefinedBackupFolders;
        }

        @Override
        public boolean isUserConfigurableBackupFoldersEnabled()
        {
            return userConfigurableBackupFoldersEnabled;
        }

        @Override
        public Set<String> getAdminDefinedBackupExtensions()
        {
            return adminDefinedBackupExtensions;
        }

        /**
         * From V300 on, the stored hours replace the base twelve.
         */
        @Override
        public short getAdminDefinedBackupExtensionsScheduleInHours()
        {
            return adminDefinedBackupExtensionsScheduleInHours;
        }

        @Override
        public Set<String> getAdminDefinedBackupBlacklistedExtensions()
        {
            return adminDefinedBackupBlacklistedExtensions;
        }

        /**
         * Replaces the base mirror of getEntries.
         */
        @Override
        public Integer getBackupEntries()
        {
            return backupEntries;
        }

        /**
         * Replaces the base mirror of getDirectoryEntries.
         */
        @Override
        public Integer getBackupDirectoryEntries()
        {
            return backupDirectoryEntries;
        }
    }

    /**
     * Adds desktop-client options, Outlook attachment options and the access-code rules, fifteen
     * final fields in all.
     */
    public static class ClientExportedSettingsV310 extends ClientExportedSettingsV300
    {
        @Schema(description = "True if user can modify on the desktop client")
        private final boolean dcUserCanModify;

            @Schema(description = "True if alerts are enabled on the desktop client")
        private final boolean dcEnableAlerts;

        @Schema(description = "True if auto start is enabled on the desktop client")
        private final boolean dcAutoStart;

        @Schema(description = "True if auto sync on locked files is enabled on desktop client")
        private final boolean dcAutoSyncLockedFiles;

        @Schema(description = "True if user can modify the outlook convert settings")
        private final boolean outlookClientUserModifyConvertSettings;

        /**
         * Enum reference stored as given; a null passed in is returned as null, with no default
         * substituted.
         */
        @Schema(description = "The setting to handle converting attachments to links")
        private final OutlookClientConvertAttachmentSettings outlookClientConvertSelection;

        @Schema(description = "True if user can modify the default upload location")
        private final boolean outlookClientUserModifyDefaultUpload;

        /**
         * Stored as given; the base upload location string is not substituted for null.
         */
        @Schema(description = "The default upload location for outlook attachments")
        private final String outlookClientDefaultUploadLocation;

        @Schema(description = "True if user can modify the outlook collision setting")
        private final boolean outlookClientUserModifyCollision;

        @Schema(description = "The setting to handle collision resolution on the outlook client")
        private final OutlookClientCollisionResolutionSettings outlookClientCollisionSelection;

        @Schema(description = "True if user can modify the outlook attachments setting")
        private final boolean outlookClientUserModifyAttachments;

        /**
         * Boxed Long stored as given, so it may be null.
         */
        @Schema(description = "The size to start converting outlook attachments", name = "outlookClientAttachmentSize")
        private final Long outlookClientAttachmentSize;

        @Schema(description = "True if outlook client coverts attachments to links")
        private final boolean outlookClientOnlyConvert;

        @Schema(description = "True if access code is required on public links")
        private final boolean requireAccessCodeOnPublicLinks;

        @Schema(description = "True if access code is required on all links")
        private final boolean requireAccessCodeOnAllLinks;

        /**
         * Takes V300's arguments in V300's order, then the fifteen new values in field order.
         */
        public ClientExportedSettingsV310(
                long resourceId,
                String token,
                boolean sharingEnabled,
                boolean publicSharingEnabled,
                boolean uploadSharingEnabled,
                boolean publicUploadSharingEnabled,
                boolean allowLinksWithoutExpiration,
                int maxDaysToShare,
                int defaultDaysToShare,
                int maxNumberOfClients,
                Integer maxNumberOfBackupDirectoryEntries,
                Integer maxNumberOfBackupEntries,
                long maxFileSize,
                Integer maxFilePathLength,
                int maxFileLength,
                boolean mdmAllowSimple,
                boolean mdmForcePin,
                int mdmMinLength,
                boolean mdmRequireAlphanumeric,
                boolean upgradeAutoEnabled,
                boolean upgradeNotificationEnabled,
                boolean rsyncEnabled,
                boolean rsyncClientSendSignature,
                long rsyncMinFileSize,
                String rsyncFileExcludes,
                boolean snapshotEnabled,
                int snapshotDelayMinutes,
                boolean iosDownloadEnabled,
                boolean androidDownloadEnabled,
                boolean windowsPhoneDownloadEnabled,
                boolean windowsDownloadEnabled,
                boolean macDownloadEnabled,
                boolean windowsOutlookPluginDownloadEnabled,
                boolean sharingDefaultLinkTypePublic,
                String blacklistedFileExtensions,
                boolean edpEnabled,
                Set<String> adminDefinedBackupFolders,
                boolean userConfigurableBackupFoldersEnabled,
                Set<String> adminDefinedBackupExtensions,
                short adminDefinedBackupExtensionsScheduleInHours,
                Set<String> adminDefinedBackupBlacklistedExtensions,
                Integer backupEntries,
                Integer backupDirectoryEntries,
                boolean dcUserCanModify,
                boolean dcEnableAlerts,
                boolean dcAutoStart,
                boolean dcAutoSyncLockedFiles,
                boolean outlookClientUserModifyConvertSettings,
                OutlookClientConvertAttachmentSettings outlookClientConvertSelection,
                boolean outlookClientUserModifyDefaultUpload,
                String outlookClientDefaultUploadLocation,
                boolean outlookClientUserModifyCollision,
                OutlookClientCollisionResolutionSettings outlookClientCollisionSelection,
                boolean outlookClientUserModifyAttachments,
                Long outlookClientAttachmentSize,
                boolean outlookClientOnlyConvert,
                boolean requireAccessCodeOnPublicLinks,
                boolean requireAccessCodeOnAllLinks)
        {
            // All forty-three V300 arguments go up unchanged.
            super(resourceId,
                  token,
                  sharingEnabled,
                  publicSharingEnabled,
                  uploadSharingEnabled,
                  publicUploadSharingEnabled,
                  allowLinksWithoutExpiration,
                  maxDaysToShare,
                  defaultDaysToShare,
                  maxNumberOfClients,
                  maxNumberOfBackupDirectoryEntries,
                  maxNumberOfBackupEntries,
                  maxFileSize,
                  maxFilePathLength,
                  maxFileLength,
                  mdmAllowSimple,
                  mdmForcePin,
                  mdmMinLength,
                  mdmRequireAlphanumeric,
                  upgradeAutoEnabled,
                  upgradeNotificationEnabled,
                  rsyncEnabled,
                  rsyncClientSendSignature,
                  rsyncMinFileSize,
                  rsyncFileExcludes,
                  snapshotEnabled,
                  snapshotDelayMinutes,
                  iosDownloadEnabled,
                  androidDownloadEnabled,
                  windowsPhoneDownloadEnabled,
                  windowsDownloadEnabled,
                  macDownloadEnabled,
                  windowsOutlookPluginDownloadEnabled,
                  sharingDefaultLinkTypePublic,
                  blacklistedFileExtensions,
                  edpEnabled,
                  adminDefinedBackupFolders,
                  userConfigurableBackupFoldersEnabled,
                  adminDefinedBackupExtensions,
                  adminDefinedBackupExtensionsScheduleInHours,
                  adminDefinedBackupBlacklistedExtensions,
                  backupEntries,
                  backupDirectoryEntries);


            // The fifteen assignments follow the super call, in the same order as the parameters.
            this.dcUserCanModify = dcUserCanModify;
            this.dcEnableAlerts = dcEnableAlerts;
            this.dcAutoStart = dcAutoStart;
            this.dcAutoSyncLockedFiles = dcAutoSyncLockedFiles;
            this.outlookClientUserModifyConvertSettings = outlookClientUserModifyConvertSettings;
            this.outlookClientConvertSelection = outlookClientConvertSelection;
            this.outlookClientUserModifyDefaultUpload = outlookClientUserModifyDefaultUpload;
            this.outlookClientDefaultUploadLocation = outlookClientDefaultUploadLocation;
            this.outlookClientUserModifyCollision = outlookClientUserModifyCollision;
            this.outlookClientCollisionSelection = outlookClientCollisionSelection;
            this.outlookClientUserModifyAttachments = outlookClientUserModifyAttachments;
            this.outlookClientAttachmentSize = outlookClientAttachmentSize;
            this.outlookClientOnlyConvert = outlookClientOnlyConvert;
            this.requireAccessCodeOnPublicLinks = requireAccessCodeOnPublicLinks;
            this.requireAccessCodeOnAllLinks = requireAccessCodeOnAllLinks;
        }

        /**
         * From V310 on, the stored value replaces the base true.
         */
        @Override
        public boolean isDCUserCanModify()
        {
            return dcUserCanModify;
        }

        /**
         * From V310 on, the stored value replaces the base false.
         */
        @Override
        public boolean isDCEnableAlerts()
        {
            return dcEnableAlerts;
        }

        /**
         * From V310 on, the stored value replaces the base true.
         */
        @Override
        public boolean isDCAutoStart()
        {
            return dcAutoStart;
        }

        /**
         * The name attribute lines the schema up with the field dcAutoSyncLockedFiles, which the
         * getter name does not match; the other annotated getters below do the same for their
         * fields.
         */
        @Override
        @Schema(description = "True if auto sync on locked files is enabled on desktop client", name = "dcAutoSyncLockedFiles")
        public boolean isDCLockedFileSync()
        {
            return dcAutoSyncLockedFiles;
        }

        @Override
        @Schema(description = "True if user can modify the outlook convert settings", name = "outlookClientUserModifyConvertSettings")
        public boolean isOutlookClientUserCanModifyConvertAttachmentSettings()
        {
            return outlookClientUserModifyConvertSettings;
        }

        /**
         * May return null if null was passed to the constructor.
         */
        @Override
        @Schema(description = "The setting to handle converting attachments to links", name = "outlookClientConvertSelection")
        public OutlookClientConvertAttachmentSettings getOutlookClientConvertAttachmentToLinksSelection()
        {
            return outlookClientConvertSelection;
        }

        @Override
        @Schema(description = "True if user can modify the default upload location", name = "outlookClientUserModifyDefaultUpload")
        public boolean isOutlookClientUserCanModifyDefaultUpload()
        {
            return outlookClientUserModifyDefaultUpload;
        }

        @Override
        @Schema(description = "The default upload location for outlook attachments", name = "outlookClientDefaultUploadLocation")
        public String getOutlookClientDefaultUploadSelection()
        {
            return outlookClientDefaultUploadLocation;
        }

        @Override
        @Schema(description = "True if user can modify the outlook collision setting", name = "outlookClientUserModifyCollision")
        public boolean isOutlookClientUserCanModifyCollisionSettings()
        {
            return outlookClientUserModifyCollision;
        }

        @Override
        public OutlookClientCollisionResolutionSettings getOutlookClientCollisionSelection()
        {
            return outlookClientCollisionSelection;
        }

        @Override
        @Schema(description = "True if user can modify the outlook attachments setting", name = "outlookClientUserModifyAttachments")
        public boolean isOutlookClientUserCanModifyAttachmentSettings()
        {
            return outlookClientUserModifyAttachments;
        }

        @Override
        @Schema(description = "The size to start converting outlook attachments", name = "outlookClientAttachmentSize")
        public Long getOutlookClientAttachmentSizeToConvert()
        {
            // May return null if null was passed to the constructor.
            return outlookClientAttachmentSize;
        }

        @Override
        @Schema(description = "True if outlook client converts attachments to links", name = "outlookClientOnlyConvert")
        public boolean isOutlookClientOnlyConvertAttachmentEnabled()
        {
            return outlookClientOnlyConvert;
        }

        /**
         * From V310 on, the stored value replaces the base false.
         */
        @Override
        @Schema(description = "True if access code is required on public links", name = "requireAccessCodeOnPublicLinks")
        public boolean isAccessCodeRequiredOnPublicLinks()
        {
            return requireAccessCodeOnPublicLinks;
        }

        /**
         * From V310 on, the stored value replaces the base false.
         */
        @Override
        @Schema(description = "True if access code is required on all links", name = "requireAccessCodeOnAllLinks")
        public boolean isAccessCodeRequiredOnAllLinks()
        {
            return requireAccessCodeOnAllLinks;
        }
    }

    /**
     * Adds no fields. Its constructor drops the five per-entry limit parameters and passes null
     * for them, so getDirectoryEntries, getEntries, getPathLength, getBackupEntries and
     * getBackupDirectoryEntries return null here and in V440 and V443.
     */
    public static class ClientExportedSettingsV430 extends ClientExportedSettingsV310
    {
        /**
         * Same order as V310 minus the five limits, so callers cannot supply them.
         */
        public ClientExportedSettingsV430(
                long resourceId,
                String token,
                boolean sharingEnabled,
                boolean publicSharingEnabled,
                boolean uploadSharingEnabled,
                boolean publicUploadSharingEnabled,
                boolean allowLinksWithoutExpiration,
                int maxDaysToShare,
                int defaultDaysToShare,
                int maxNumberOfClients,
                long maxFileSize,
                int maxFileLength,
                boolean mdmAllowSimple,
                boolean mdmForcePin,
                int mdmMinLength,
                boolean mdmRequireAlphanumeric,
                boolean upgradeAutoEnabled,
                boolean upgradeNotificationEnabled,
                boolean rsyncEnabled,
                boolean rsyncClientSendSignature,
                long rsyncMinFileSize,
                String rsyncFileExcludes,
                boolean snapshotEnabled,
                int snapshotDelayMinutes,
                boolean iosDownloadEnabled,
                boolean androidDownloadEnabled,
                boolean windowsPhoneDownloadEnabled,
                boolean windowsDownloadEnabled,
                boolean macDownloadEnabled,
                boolean windowsOutlookPluginDownloadEnabled,
                boolean sharingDefaultLinkTypePublic,
                String blacklistedFileExtensions,
                boolean edpEnabled,
                Set<String> adminDefinedBackupFolders,
                boolean userConfigurableBackupFoldersEnabled,
                Set<String> adminDefinedBackupExtensions,
                short adminDefinedBackupExtensionsScheduleInHours,
                Set<String> adminDefinedBackupBlacklistedExtensions,
                boolean dcUserCanModify,
                boolean dcEnableAlerts,
                boolean dcAutoStart,
                boolean dcAutoSyncLockedFiles,
                boolean outlookClientUserModifyConvertSettings,
                OutlookClientConvertAttachmentSettings outlookClientConvertSelection,
                boolean outlookClientUserModifyDefaultUpload,
                String outlookClientDefaultUploadLocation,
                boolean outlookClientUserModifyCollision,
                OutlookClientCollisionResolutionSettings outlookClientCollisionSelection,
                boolean outlookClientUserModifyAttachments,
                Long outlookClientAttachmentSize,
                boolean outlookClientOnlyConvert,
                boolean requireAccessCodeOnPublicLinks,
                boolean requireAccessCodeOnAllLinks)
        {
            // The null positions are the base directory-entries, entries and path-length limits,
            // then V300's backup entries and backup directory entries, matching V310's parameter
            // order.
            super(
                    resourceId,
                    token,
                    sharingEnabled,
                    publicSharingEnabled,
                    uploadSharingEnabled,
                    publicUploadSharingEnabled,
                    allowLinksWithoutExpiration,
                    maxDaysToShare,
                    defaultDaysToShare,
                    maxNumberOfClients,
                    null,  //Integer directory entries
                    null,  //Integer entries
                    maxFileSize,
                    null,  //Integer pathlength
                    maxFileLength,
                    mdmAllowSimple,
                    mdmForcePin,
                    mdmMinLength,
                    mdmRequireAlphanumeric,
                    upgradeAutoEnabled,
                    upgradeNotificationEnabled,
                    rsyncEnabled,
                    rsyncClientSendSignature,
                    rsyncMinFileSize,
                    rsyncFileExcludes,
                    snapshotEnabled,
                    snapshotDelayMinutes,
                    iosDownloadEnabled,
                    androidDownloadEnabled,
                    windowsPhoneDownloadEnabled,
                    windowsDownloadEnabled,
                    macDownloadEnabled,
                    windowsOutlookPluginDownloadEnabled,
                    sharingDefaultLinkTypePublic,
                    blacklistedFileExtensions,
                    edpEnabled,
                    adminDefinedBackupFolders,
                    userConfigurableBackupFoldersEnabled,
                    adminDefinedBackupExtensions,
                    adminDefinedBackupExtensionsScheduleInHours,
                    adminDefinedBackupBlacklistedExtensions,
                    null,   // Integer backup entries
                    null,   // Integer backup directory entries
                    dcUserCanModify,
                    dcEnableAlerts,
                    dcAutoStart,
                    dcAutoSyncLockedFiles,
                    outlookClientUserModifyConvertSettings,
                    outlookClientConvertSelection,
                    outlookClientUserModifyDefaultUpload,
                    outlookClientDefaultUploadLocation,
                    outlookClientUserModifyCollision,
                    outlookClientCollisionSelection,
                    outlookClientUserModifyAttachments,
                    outlookClientAttachmentSize,
                    outlookClientOnlyConvert,
                    requireAccessCodeOnPublicLinks,
                    requireAccessCodeOnAllLinks
            );
        }
    }

    /**
     * Adds the edit-share-link flag on top of V430.
     */
    public static class ClientExportedSettingsV440 extends ClientExportedSettingsV430
    {
        @Schema(description = "True if edit share links are enabled")
        private final boolean editSharingEnabled;

        /**
         * V430's arguments in V430's order, with editSharingEnabled last.
         */
        public ClientExportedSettingsV440(
                long resourceId,
                String token,
                boolean sharingEnabled,
                boolean publicSharingEnabled,
                boolean uploadSharingEnabled,
                boolean publicUploadSharingEnabled,
                boolean allowLinksWithoutExpiration,
                int maxDaysToShare,
                int defaultDaysToShare,
                int maxNumberOfClients,
                long maxFileSize,
                int maxFileLength,
                boolean mdmAllowSimple,
                boolean mdmForcePin,
                int mdmMinLength,
                boolean mdmRequireAlphanumeric,
                boolean upgradeAutoEnabled,
                boolean upgradeNotificationEnabled,
                boolean rsyncEnabled,
                boolean rsyncClientSendSignature,
                long rsyncMinFileSize,
                String rsyncFileExcludes,
                boolean snapshotEnabled,
                int snapshotDelayMinutes,
                boolean iosDownloadEnabled,
                boolean androidDownloadEnabled,
                boolean windowsPhoneDownloadEnabled,
                boolean windowsDownloadEnabled,
                boolean macDownloadEnabled,
                boolean windowsOutlookPluginDownloadEnabled,
                boolean sharingDefaultLinkTypePublic,
                String blacklistedFileExtensions,
                boolean edpEnabled,
                Set<String> adminDefinedBackupFolders,
                boolean userConfigurableBackupFoldersEnabled,
                Set<String> adminDefinedBackupExtensions,
                short adminDefinedBackupExtensionsScheduleInHours,
                Set<String> adminDefinedBackupBlacklistedExtensions,
                boolean dcUserCanModify,
                boolean dcEnableAlerts,
                boolean dcAutoStart,
                boolean dcAutoSyncLockedFiles,
                boolean outlookClientUserModifyConvertSettings,
                OutlookClientConvertAttachmentSettings outlookClientConvertSelection,
                boolean outlookClientUserModifyDefaultUpload,
                String outlookClientDefaultUploadLocation,
                boolean outlookClientUserModifyCollision,
                OutlookClientCollisionResolutionSettings outlookClientCollisionSelection,
                boolean outlookClientUserModifyAttachments,
                Long outlookClientAttachmentSize,
                boolean outlookClientOnlyConvert,
                boolean requireAccessCodeOnPublicLinks,
                boolean requireAccessCodeOnAllLinks,
                boolean editSharingEnabled)
        {
            // All arguments except editSharingEnabled go up unchanged.
            super(
                    resourceId,
                    token,
                    sharingEnabled,
                    publicSharingEnabled,
                    uploadSharingEnabled,
                    publicUploadSharingEnabled,
                    allowLinksWithoutExpiration,
                    maxDaysToShare,
                    defaultDaysToShare,
                    maxNumberOfClients,
                    maxFileSize,
                    maxFileLength,
                    mdmAllowSimple,
                    mdmForcePin,
                    mdmMinLength,
                    mdmRequireAlphanumeric,
                    upgradeAutoEnabled,
                    upgradeNotificationEnabled,
                    rsyncEnabled,
                    rsyncClientSendSignature,
                    rsyncMinFileSize,
                    rsyncFileExcludes,
                    snapshotEnabled,
                    snapshotDelayMinutes,
                    iosDownloadEnabled,
                    androidDownloadEnabled,
                    windowsPhoneDownloadEnabled,
                    windowsDownloadEnabled,
                    macDownloadEnabled,
                    windowsOutlookPluginDownloadEnabled,
                    sharingDefaultLinkTypePublic,
                    blacklistedFileExtensions,
                    edpEnabled,
                    adminDefinedBackupFolders,
                    userConfigurableBackupFoldersEnabled,
                    adminDefinedBackupExtensions,
                    adminDefinedBackupExtensionsScheduleInHours,
                    adminDefinedBackupBlacklistedExtensions,
                    dcUserCanModify,
                    dcEnableAlerts,
                    dcAutoStart,
                    dcAutoSyncLockedFiles,
                    outlookClientUserModifyConvertSettings,
                    outlookClientConvertSelection,
                    outlookClientUserModifyDefaultUpload,
                    outlookClientDefaultUploadLocation,
                    outlookClientUserModifyCollision,
                    outlookClientCollisionSelection,
                    outlookClientUserModifyAttachments,
                    outlookClientAttachmentSize,
                    outlookClientOnlyConvert,
                    requireAccessCodeOnPublicLinks,
                    requireAccessCodeOnAllLinks
            );
            // Assigned after super, since the V430 constructor must run first.
            this.editSharingEnabled = editSharingEnabled;
        }

        /**
         * Overrides the false base fallback for V440 and V443.
         */
        @Override
        @Schema(description = "True if edit share links are enabled", name = "editSharingEnabled")
        public boolean isEditSharingEnabled()
        {
            return editSharingEnabled;
        }
    }

    /**
     * Adds the Android MDM password rules: complexity, forced PIN, minimum length and alphanumeric
     * requirement.
     */
    public static class ClientExportedSettingsV443 extends ClientExportedSettingsV440
    {
        /**
         * Stored as given; a null passed in is returned as null rather than the LOW fallback.
         */
        @Schema(description = "Android MDM Password Complexity")
        private final MDMAndroidPasswordComplexitySettings mdmAndroidPasswordComplexity;

        @Schema(description = "True to force the android user to set a PIN")
        private boolean mdmAndroidForcePin;

        /**
         * Stored without range checks; any int passed in is returned unchanged.
         */
        @Schema(description = "The minimum character length of a PIN for android device")
        private int mdmAndroidMinLength;

        @Schema(description = "True if the PIN is required to be alphanumeric for android device")
        private boolean mdmAndroidRequireAlphanumeric;

        /**
         * V440's arguments in V440's order, followed by the four Android values.
         */
        public ClientExportedSettingsV443(
                long resourceId,
                String token,
                boolean sharingEnabled,
                boolean publicSharingEnabled,
                boolean uploadSharingEnabled,
                boolean publicUploadSharingEnabled,
                boolean allowLinksWithoutExpiration,
                int maxDaysToShare,
                int defaultDaysToShare,
                int maxNumberOfClients,
                long maxFileSize,
                int maxFileLength,
                boolean mdmAllowSimple,
                boolean mdmForcePin,
                int mdmMinLength,
                boolean mdmRequireAlphanumeric,
                boolean upgradeAutoEnabled,
                boolean upgradeNotificationEnabled,
                boolean rsyncEnabled,
                boolean rsyncClientSendSignature,
                long rsyncMinFileSize,
                String rsyncFileExcludes,
                boolean snapshotEnabled,
                int snapshotDelayMinutes,
                boolean iosDownloadEnabled,
                boolean androidDownloadEnabled,
                boolean windowsPhoneDownloadEnabled,
                boolean windowsDownloadEnabled,
                boolean macDownloadEnabled,
                boolean windowsOutlookPluginDownloadEnabled,
                boolean sharingDefaultLinkTypePublic,
                String blacklistedFileExtensions,
                boolean edpEnabled,
                Set<String> adminDefinedBackupFolders,
                boolean userConfigurableBackupFoldersEnabled,
                Set<String> adminDefinedBackupExtensions,
                short adminDefinedBackupExtensionsScheduleInHours,
                Set<String> adminDefinedBackupBlacklistedExtensions,
                boolean dcUserCanModify,
                boolean dcEnableAlerts,
                boolean dcAutoStart,
                boolean dcAutoSyncLockedFiles,
                boolean outlookClientUserModifyConvertSettings,
                OutlookClientConvertAttachmentSettings outlookClientConvertSelection,
                boolean outlookClientUserModifyDefaultUpload,
                String outlookClientDefaultUploadLocation,
                boolean outlookClientUserModifyCollision,
                OutlookClientCollisionResolutionSettings outlookClientCollisionSelection,
                boolean outlookClientUserModifyAttachments,
                Long outlookClientAttachmentSize,
                boolean outlookClientOnlyConvert,
                boolean requireAccessCodeOnPublicLinks,
                boolean requireAccessCodeOnAllLinks,
                boolean editSharingEnabled,
                MDMAndroidPasswordComplexitySettings mdmAndroidPasswordComplexity,
                boolean mdmAndroidForcePin,
                int mdmAndroidMinLength,
                boolean mdmAndroidRequireAlphanumeric)
        {
            // Every argument except the four Android values goes up to V440.
            super(
                    resourceId,
                    token,
                    sharingEnabled,
                    publicSharingEnabled,
                    uploadSharingEnabled,
                    publicUploadSharingEnabled,
                    allowLinksWithoutExpiration,
                    maxDaysToShare,
                    defaultDaysToShare,
                    maxNumberOfClients,
                    maxFileSize,
                    maxFileLength,
                    mdmAllowSimple,
                    mdmForcePin,
                    mdmMinLength,
                    mdmRequireAlphanumeric,
                    upgradeAutoEnabled,
                    upgradeNotificationEnabled,
                    rsyncEnabled,
                    rsyncClientSendSignature,
                    rsyncMinFileSize,
                    rsyncFileExcludes,
                    snapshotEnabled,
                    snapshotDelayMinutes,
                    iosDownloadEnabled,
                    androidDownloadEnabled,
                    windowsPhoneDownloadEnabled,
                    windowsDownloadEnabled,
                    macDownloadEnabled,
                    windowsOutlookPluginDownloadEnabled,
                    sharingDefaultLinkTypePublic,
                    blacklistedFileExtensions,
                    edpEnabled,
                    adminDefinedBackupFolders,
                    userConfigurableBackupFoldersEnabled,
                    adminDefinedBackupExtensions,
                    adminDefinedBackupExtensionsScheduleInHours,
                    adminDefinedBackupBlacklistedExtensions,
                    dcUserCanModify,
                    dcEnableAlerts,
                    dcAutoStart,
                    dcAutoSyncLockedFiles,
                    outlookClientUserModifyConvertSettings,
                    outlookClientConvertSelection,
                    outlookClientUserModifyDefaultUpload,
                    outlookClientDefaultUploadLocation,
                    outlookClientUserModifyCollision,
                    outlookClientCollisionSelection,
                    outlookClientUserModifyAttachments,
                    outlookClientAttachmentSize,
                    outlookClientOnlyConvert,
                    requireAccessCodeOnPublicLinks,
                    requireAccessCodeOnAllLinks,
                    editSharingEnabled
            );
            // Set after super, since Java runs the super call first.
            this.mdmAndroidPasswordComplexity = mdmAndroidPasswordComplexity;
            this.mdmAndroidForcePin = mdmAndroidForcePin;
            this.mdmAndroidMinLength = mdmAndroidMinLength;
            this.mdmAndroidRequireAlphanumeric = mdmAndroidRequireAlphanumeric;

        }

        /**
         * The schema name aligns the documented property with the field
         * mdmAndroidPasswordComplexity, because the getter name differs.
         */
        @Override
        @Schema(description = "Android MDM Password Complexity", name = "mdmAndroidPasswordComplexity")
        public MDMAndroidPasswordComplexitySettings getMDMAndroidPasswordComplexitySettings()
        {
            return mdmAndroidPasswordComplexity;
        }

        /**
         * From V443 on, the stored value replaces the base true.
         */
        @Override
        @Schema(description = "True to force the android user to set a PIN", name = "mdmAndroidForcePin")
        public boolean isMdmAndroidForcePin()
        {
            return mdmAndroidForcePin;
        }

        /**
         * From V443 on, the stored value replaces the base six.
         */
        @Override
        @Schema(description = "The minimum character length of a PIN for android device", name = "mdmAndroidMinLength")
        public int getMdmAndroidMinLength()
        {
            return mdmAndroidMinLength;
        }

        /**
         * From V443 on, the stored value replaces the base false.
         */
        @Override
        @Schema(description = "True if the PIN is required to be alphanumeric for android device", name = "mdmAndroidRequireAlphanumeric")
        public boolean isMdmAndroidRequireAlphanumeric()
        {
            return mdmAndroidRequireAlphanumeric;
        }
    }
}
