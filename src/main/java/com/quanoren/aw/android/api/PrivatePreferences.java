/*
 * Holds process-wide account, session and server-policy settings in the "PrivatePreferences" file.
 * The auth token and user name pass through a KeyStoreEncryptor before they are written and are
 * decrypted on read. All other values are stored as plain strings, longs, ints, booleans or string
 * sets. Building the single instance creates the encryptor and then records version info,
 * migrating older stored data. clear wipes everything, replaces the encryption key and marks the
 * device deregistered, while clearSessionData removes only the session keys.
 */
package com.quanoren.aw.android.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.common.collect.Lists;
import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.api.rest.RestApiVersions;
import com.quanoren.aw.android.util.KeyStoreEncryptor;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.version.Version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Using preferences to save values.
 */
public class PrivatePreferences extends BasePreferences {
  private static final TaggedLogger logger = TaggedLogger.create("PrivatePreferences");

  /**
   * Kept to rebuild the encryptor in clear and to read package and device info in saveVersionInfo.
   */
  private final Context context;

  /**
   * Not final: clear replaces it after calling deleteKey, and the same clear removes the stored
   * values that were written with it.
   */
  private KeyStoreEncryptor encryptor;
  
  private static PrivatePreferences instance = null;

  /**
   * Lazy and synchronised, so only one instance is ever constructed. The first context passed is
   * retained for the life of the process.
   */
  public static synchronized PrivatePreferences getInstance(Context context) {
    if(instance == null) {
      instance = new PrivatePreferences(context);
    } 
    return instance;
  }
  
  private PrivatePreferences(final Context context) {
    // Opens the preference file before the encryptor is built, so saveVersionInfo below can read
    // and write through it.
    super(context, "PrivatePreferences");
    this.context = context;

    try {
      // A failure here is logged and rethrown unchecked, so getInstance throws, instance stays
      // null, and the next call tries again.
      encryptor = new KeyStoreEncryptor(context);
    } catch (Exception e) {
      logger.log(LogLevel.INFO, "ERROR WITH ENCRYPT: " + e.getMessage(), e.getStackTrace());
      throw new RuntimeException("ENCRYPTION ERROR:" + e.getMessage(), e);
    }

    // Runs on each construction, which is once per process, and refreshes the stored version
    // before any getter is used.
    saveVersionInfo();
  }

  @SuppressLint("HardwareIds")
  private void saveVersionInfo() {
    /* use the android id as the unique id */
    if (!getPreferences().contains("uniqueId")) {
      // Stored only once, so later launches keep the first value; clear removes it, and
      // saveVersionInfo then sets it again.
      putString("uniqueId", Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ANDROID_ID));
    }

    try {
      // Flag 0 asks for no extra package data; only the version fields are read.
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

      if (getVersionName() !=null && Version.parse(getVersionName()).isLessThan(Version.parse("3.0.1.0"))) {
        // Stored version is older than 3.0.1.0: reset the auth token and move the user name to encrypted storage.
        setAuthToken("");   // A blank auth token keeps the auth token key present
        migrateUserName();  // Migrate unencrypted username to encrypted username
      }

      // Gives the version code as a long on every API level; it is narrowed to int when stored
      // below.
      long longCode = PackageInfoCompat.getLongVersionCode(info);

      // Must run before versionName is replaced, so previousVersionName holds the last launch's
      // value; on a first install that value is null, which leaves no stored entry.
      putString("previousVersionName", getVersionName());
      putInt("versionCode", (int) longCode);
      putString("versionName", info.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      // A NameNotFoundException for this app's own package becomes an unchecked exception, which
      // also makes getInstance fail.
      throw new RuntimeException("Issue gathering package version information", e);
    }
  }

  /**
   * Does nothing when no auth token is stored, so a device that never logged in, or one already
   * cleared, keeps its data and its deregistered flag.
   */
  @Override
  public void clear() {
    // Only clear the shared preferences if an auth token is stored.
    if (hasAuthToken()) {
      // Delete the current encryption key
      try {
        // The old key is deleted first; an error here stops clear before any stored value is
        // removed.
        encryptor.deleteKey();
      } catch (Exception e) {
        logger.log(LogLevel.INFO, "ERROR WITH ENCRYPT: " + e.getMessage(), e.getStackTrace());
        throw new RuntimeException("ENCRYPTION ERROR:" + e.getMessage(), e);
      }

      // Create a new encryptor
      try {
        // A fresh encryptor is needed before anything is encrypted again, because the previous
        // one's key is gone.
        encryptor = new KeyStoreEncryptor(context);
      } catch (Exception e) {
        logger.log(LogLevel.INFO, "ERROR WITH ENCRYPT: " + e.getMessage(), e.getStackTrace());
        throw new RuntimeException("ENCRYPTION ERROR:" + e.getMessage(), e);
      }

      // Wipes every key, including uniqueId, version info and the encrypted values.
      super.clear();
      // Restores uniqueId and version data. With versionName gone, no migration runs and
      // previousVersionName is left unset.
      saveVersionInfo();
      // Set last, so the wiped store still records that the device was deregistered.
      setDeregistered(true);
    }
  }

  /**
   * Encrypts and stores the token, and throws unchecked if encryption fails. Even the empty string
   * used during migration leaves the key present, which is what hasAuthToken and isConfigured
   * check.
   */
  public void setAuthToken(final String authToken) {
    this.storeEncrypted("authToken", authToken);
    // If a new auth token is being set then no longer deregistered
    this.setDeregistered(false);
  }

  public String getAuthToken() {
    // Returns null both when no token is stored and when decryption fails.
    return this.readEncrypted("authToken");
  }

  public void setInitialToken(final String initToken) {
    putString("initialToken", initToken);
  }

  public String getInitialToken() {
    return getPreferences().getString("initialToken", null);
  }

  public void setProviderId(final String providerId) {
    putString("providerId", providerId);
  }

  public String getProviderId() {
    return getPreferences().getString("providerId", null);
  }

  public void setClientId(final String clientId) {
    putString("clientId", clientId);
  }

  public String getClientId() {
    return getPreferences().getString("clientId", null);
  }

  public void setAwServer(final String server) {
    putString("awServer", server);
  }

  public String getAwServer() {
    return getPreferences().getString("awServer", null);
  }

  public void setCertAlias(final String certAlias) {
    putString("certAlias", certAlias);
  }

  public String getCertAlias() {
    return getPreferences().getString("certAlias", null);
  }

  public void setInitAuthFactorType(final AuthMethod.LoginType loginType) {
    // Stored by enum constant name so that getInitAuthFactorType can read it back with valueOf; a
    // null loginType throws.
    putString("initAuthFactorType", loginType.toString());
  }

  public AuthMethod.LoginType getInitAuthFactorType() {
    String loginType = getPreferences().getString("initAuthFactorType", null);

    // With nothing stored, the login type defaults to USER_PASSWORD. A stored name that matches no
    // constant makes valueOf throw IllegalArgumentException.
    if (loginType == null) {
      return AuthMethod.LoginType.USER_PASSWORD;
    } else {
      return AuthMethod.LoginType.valueOf(loginType);
    }
  }

  public boolean hasAuthToken() {
    // Checks only that the key exists, not that it decrypts or is non-empty, so the blank token
    // from migration counts as present.
    return this.getPreferences().contains("authToken");
  }

  public void setUserName(final String userName) {
    this.storeEncrypted("userName", userName);
  }

  public String getUserName() {
    return this.readEncrypted("userName");
  }

  private void migrateUserName() {
    // Reads the plain value stored under the same key and rewrites it encrypted; nothing happens
    // when no user name is stored.
    String userName = getPreferences().getString("userName", null);
    if (userName != null) setUserName(userName);
  }

  public void setUserId(final String userId) {
    putString("userId", userId);
  }

  public String getUserId() {
    return getPreferences().getString("userId", null);
  }

  public String getUniqueId() {
    // Set by saveVersionInfo from the device's ANDROID_ID, and set again after clear.
    return getPreferences().getString("uniqueId", null);
  }

  public void setFileSystemId(final long fileSystemId) {
    putLong("fileSystemId", fileSystemId);
  }

  public long getFileSystemId() {
    return getPreferences().getLong("fileSystemId", 0L);
  }

  public void setSystemId(final String systemId) {
    putString("systemId", systemId);
  }

  public String getSystemId() {
    return getPreferences().getString("systemId", null);
  }

  /* true if auth token, user name, unique id, server, file system id and device name are all stored */
  public boolean isConfigured() {
    SharedPreferences p = getPreferences();
    // Only presence is checked. The deviceName key must have been set explicitly, because
    // getDeviceName's fallback does not count.
    return p.contains("authToken") && p.contains("userName") && p.contains("uniqueId")
        && p.contains("awServer") && p.contains("fileSystemId") && p.contains("deviceName");
  }

  public String getVersionName() {
    return getPreferences().getString("versionName", null);
  }

  public String getPreviousVersionName() {
    return getPreferences().getString("previousVersionName", null);
  }

  public int getVersionCode() {
    // Holds the int-narrowed code from saveVersionInfo, or 0 if none was ever stored.
    return getPreferences().getInt("versionCode", 0);
  }

  public void setDefaultDaysToShare(final long defaultDays) {
    putLong("defaultDaysToShare", defaultDays);
  }

  public long getDefaultDaysToShare() {
    // Both share-day getters fall back to 30 when no value is stored.
    return getPreferences().getLong("defaultDaysToShare", 30);
  }

  public void setMaxDaysToShare(final long maxDays) {
    putLong("maxDaysToShare", maxDays);
  }

  public long getMaxDaysToShare() {
    return getPreferences().getLong("maxDaysToShare", 30);
  }

  public void setLinkSharingEnabled(final boolean value) {
    putBoolean("linkSharingEnabled", value);
  }

  public void setLinkUploadSharingEnabled(final boolean value) {
    putBoolean("linkUploadSharingEnabled", value);
  }

  public void setLinkPublicUploadSharingEnabled(final boolean value) {
    putBoolean("linkPublicUploadSharingEnabled", value);
  }

  public boolean isLinkUploadSharingEnabled() {
    return getPreferences().getBoolean("linkUploadSharingEnabled", false);
  }

  public boolean isLinkPublicUploadSharingEnabled() {
    return getPreferences().getBoolean("linkPublicUploadSharingEnabled", false);
  }

  public boolean isLinkSharingEnabled() {
    return getPreferences().getBoolean("linkSharingEnabled", false);
  }

  public void setLinkPublicSharingEnabled(final boolean value) {
    putBoolean("linkPublicSharingEnabled", value);
  }

  public boolean isLinkPublicSharingEnabled() {
    return getPreferences().getBoolean("linkPublicSharingEnabled", false);
  }

  public boolean isAllowLinksWithoutExpiration() {
    return getPreferences().getBoolean("allowLinksWithoutExpiration", false);
  }

  public void setAllowLinksWithoutExpiration(final boolean value) {
    putBoolean("allowLinksWithoutExpiration", value);
  }

  public boolean isRequireAccessCodePublicLinks() {
    return getPreferences().getBoolean("requireAccessCodePublicLinks", false);
  }

  public void setRequireAccessCodePublicLinks(final boolean value) {
    putBoolean("requireAccessCodePublicLinks", value);
  }

  public boolean isRequireAccessCodeAllLinks() {
    return getPreferences().getBoolean("requireAccessCodeAllLinks", false);
  }

  public void setRequireAccessCodeAllLinks(final boolean value) {
    putBoolean("requireAccessCodeAllLinks", value);
  }

  public void setLinkSharingDefaultTypePublic(final boolean value) {
    putBoolean("linkSharingDefaultTypePublic", value);
  }

  public boolean isLinkSharingDefaultTypePublic() {
    return getPreferences().getBoolean("linkSharingDefaultTypePublic", false);
  }

  public long getTimeOfLastClientSettingsUpdate() {
    return getPreferences().getLong("timeOfLastClientSettingsUpdate", 0L);
  }

  public void setTimeOfLastClientSettingsUpdate(final long time) {
    putLong("timeOfLastClientSettingsUpdate", time);
  }

  public String getDeviceName() {
    // Falls back to the application's device name without storing it, so isConfigured stays false
    // until setDeviceName is called.
    return getPreferences().getString("deviceName", HcpAnywhereApplication.getDeviceName());
  }

  public void setDeviceName(final String deviceName) {
    putString("deviceName", deviceName);
  }

  public long getQuotaTotal() {
    return getPreferences().getLong("quotaTotal", 0L);
  }

  public void setQuotaTotal(final long quotaTotal) {
    putLong("quotaTotal", quotaTotal);
  }

  public long getQuotaUsed() {
    return getPreferences().getLong("quotaUsed", 0L);
  }

  public void setQuotaUsed(final long quotaUsed) {
    putLong("quotaUsed", quotaUsed);
  }

  public String getDisplayName() {
    return getPreferences().getString("displayName", null);
  }

  public void setDisplayName(final String displayName) {
    putString("displayName", displayName);
  }
  
  public boolean isDeregistered() {
    // False by default; clear sets it to true and setAuthToken sets it to false.
    return getPreferences().getBoolean("isDeregistered", false);
  }
    
  public void setDeregistered(final boolean deregistered) {
    putBoolean("isDeregistered", deregistered);
  }

  public boolean isMdmForcePin() {
    // Defaults to true, unlike the other boolean getters in this class, which default to false.
    return getPreferences().getBoolean("mdmForcePin", true);
  }

  public void setMdmForcePin(final boolean forcePin) {
    putBoolean("mdmForcePin", forcePin);
  }

  public int getMdmMinLength() {
    // Returns 6 when no minimum length has been stored.
    return getPreferences().getInt("mdmMinLength", 6);
  }

  public void setMdmMinLength(final int length) {
    putInt("mdmMinLength", length);
  }

  public boolean isMdmRequireAlphanumeric() {
    return getPreferences().getBoolean("mdmRequireAlphanumeric", false);
  }

  public void setMdmRequireAlphanumeric(final boolean require) {
    putBoolean("mdmRequireAlphanumeric", require);
  }

  public int getMdmPasswordComplexity() {
    return getPreferences().getInt("mdmPasswordComplexity", 65536);
  }

  public void setMdmPasswordComplexity(final int complexity) {
    putInt("mdmPasswordComplexity", complexity);
  }

  public Set<String> getBlacklistedFileExtensions() {
    // Returns a new empty set when nothing is stored. A set returned for a stored value belongs to
    // SharedPreferences and must not be changed in place; store a new set through the setter.
    return getPreferences().getStringSet("blacklistedFileExtensions", new HashSet<String>());
  }

  public void setBlacklistedFileExtensions(final Set<String> blacklistedExtensions) {
    putStringSet("blacklistedFileExtensions", blacklistedExtensions);
  }
  
  /**
   * Returns true if Office Online Server support is enabled.
   */
  public boolean isOfficeOnlineServerEnabled() {
    return getPreferences().getBoolean("officeOnlineServerEnabled", false);
  }
  
  public void setOfficeOnlineServerEnabled(final boolean oosEnabled) {
    putBoolean("officeOnlineServerEnabled", oosEnabled);
  }

  /**
   * Returns true if a SAML re-authentication has been completed.
   */
  public boolean isSamlReauthCompleted() {
    return getPreferences().getBoolean("samlReauthCompleted", false);
  }

  /**
   * Set to true when a SAML re-authentication has been completed.
   */
  public void setSamlReauthCompleted(final boolean samlReauthCompleted) {
    putBoolean("samlReauthCompleted", samlReauthCompleted);
  }

  public void setOfficeOnlineServerExtensions(final Set<String> officeOnlineServerExtensions) {
    putStringSet("officeOnlineServerExtensions", officeOnlineServerExtensions);
  }
  
  /**
   * The stored key keeps the spelling "oficeOnlineServerEditExtensions".
   */
  public Set<String> getOfficeOnlineEditExtensions() {
    return getPreferences().getStringSet("oficeOnlineServerEditExtensions", new HashSet<String>());
  }

  public void setOfficeOnlineEditExtensions(final Set<String> officeOnlineEditExtensions) {
    // Uses the same key spelling as the getter, so values round-trip.
    putStringSet("oficeOnlineServerEditExtensions", officeOnlineEditExtensions);
  }

  public long getTimeOfLastOOSSettingsUpdate() {
    return getPreferences().getLong("timeOfLastOOSSettingsUpdate", 0L);
  }

  public void setTimeOfLastOOSSettingsUpdate(final long time) {
    putLong("timeOfLastOOSSettingsUpdate", time);
  }

  /**
   * Returns true if edit sharing is enabled.
   */
  public boolean isEditSharingEnabled() {
    return getPreferences().getBoolean("editSharingEnabled", false);
  }

  public void setEditSharingEnabled(final boolean editStateEditable) {
    putBoolean("editSharingEnabled", editStateEditable);
  }

  public RestApiVersion getRestApiVersion() {
    // With nothing stored, parsing runs on API_443's version string, even before setRestApiVersion
    // is called.
    String restApiVersionStr = getPreferences().getString("restApiVersion", RestApiVersions.API_443.getVersionString());

    return RestApiVersion.getValueFromVersionString(restApiVersionStr);
  }

  public void setRestApiVersion(final RestApiVersion restApiVersion) {
    putString("restApiVersion", restApiVersion.getVersionString());
  }

  public X509Certificate[] getServerCertChain() throws UnknownErrorException {
    // Returns null when no chain is stored; otherwise returns the X.509 certificates parsed from
    // the stored PEM text, skipping entries of any other type. Any parse error becomes
    // UnknownErrorException.
    SharedPreferences p = getPreferences();
    X509Certificate[] result = null;

    String certAsStr = p.getString("serverCertChain", null);

    if (certAsStr != null) {
      List<X509Certificate> x509CertList = Lists.newArrayList();
      // getBytes uses the platform charset, which is UTF-8 on Android; the PEM text is ASCII, so
      // it round-trips.
      InputStream in = new ByteArrayInputStream(certAsStr.getBytes());

      try {
        // generateCertificates reads every PEM block in the stream, matching the blocks that
        // setServerCertChain writes.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        try {
          Collection<? extends Certificate> certColl = cf.generateCertificates(in);
          for (Certificate c: certColl) {
            if (c instanceof X509Certificate) {
              x509CertList.add((X509Certificate)c);
            }
          }
        }
        finally {
          in.close();
        }
      }
      catch (Exception e) {
        throw new UnknownErrorException("Error occurred loading certificate chain", e);
      }

      // The result is an empty array if the stored text held no X.509 certificates.
      result = x509CertList.toArray(new X509Certificate[x509CertList.size()]);
    }

    return result;
  }

  public void setServerCertChain(final X509Certificate[] serverCertChain) throws UnknownErrorException {
    // A null or empty chain leaves any stored chain untouched; clearServerCertChain removes it.
    if ((serverCertChain != null) && (serverCertChain.length > 0)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(out);

      try {
        for (X509Certificate curCert: serverCertChain) {
          ps.println("-----BEGIN CERTIFICATE-----");
          // Base64.DEFAULT breaks the output into lines and adds a trailing newline, which gives
          // PEM-style text between the markers.
          ps.println(Base64.encodeToString(curCert.getEncoded(), Base64.DEFAULT));
          ps.println("-----END CERTIFICATE-----");
        }
      }
      catch (CertificateEncodingException e) {
        throw new UnknownErrorException("Error occurred saving certificate chain", e);
      }

      // Written only after every certificate has been encoded, so an encoding error leaves the
      // previous chain in place.
      putString("serverCertChain", new String(out.toByteArray()));
    }
  }

  /**
   * Clears the previously stored server certificate chain.
   */
  public void clearServerCertChain() {
    remove("serverCertChain");
  }

  /**
   * Clears the stored file system id, auth token, server, user name, user id and system id.
   */
  public void clearSessionData() {
    // One editor and one commit remove all six keys together. uniqueId, version data,
    // isDeregistered and all other settings stay.
    SharedPreferences.Editor editor = getPreferences().edit();

    editor.remove("fileSystemId").remove("authToken").remove("awServer").remove("userName")
        .remove("userId").remove("systemId");

    editor.commit();
  }

  /**
   * Returns null when the key is absent. A decryption failure is logged and also returns null, so
   * callers cannot tell the two cases apart.
   */
  private String readEncrypted(final String key) {
    String encrypted = getPreferences().getString(key, null);

    if (encrypted != null) {
      try {
        return encryptor.decryptString(encrypted);
      } catch (Exception e) {
        logger.log(LogLevel.INFO, "ERROR IN DECRYPT ON " + key + ": " + e.getMessage(), e.getStackTrace());
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Encryption failures are logged and rethrown unchecked, and nothing is written for that key.
   */
  private void storeEncrypted(final String key, final String value) {
    try {
      putString(key, encryptor.encryptString(value));
    } catch (Exception e) {
      logger.log(LogLevel.INFO, "ERROR WITH ENCRYPT ON " + key + ": " + e.getMessage(), e.getStackTrace());
      throw new RuntimeException("ENCRYPTION ERROR ON " + key + ": " + e.getMessage(), e);
    }
  }
}
