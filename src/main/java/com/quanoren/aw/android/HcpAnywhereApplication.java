/*
 * Serves as the process-wide Application: it starts and binds the file transfer service, keeps the
 * in-memory server certificate state, and drives device registration against the server. onCreate
 * binds the service on a worker thread. The connection callback then releases a one-shot latch
 * that later callers of getFileTransferService wait on. The registration methods log in through
 * RestWrapper and write the returned identifiers to PrivatePreferences. They then pick the root
 * file system, update the client record and pull server-exported settings, in that order. Settings
 * refreshes are throttled by timestamps kept in PrivatePreferences. clearAppState, which
 * deregister and verifySystemId both reach, wipes preferences, the service cache, certificates and
 * the device admin.
 */
package com.quanoren.aw.android;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.AndroidRuntimeException;

import com.google.common.collect.Lists;
import com.google.common.base.Joiner;
import com.quanoren.aw.android.api.AuthMethod;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.PublicPreferences;
import com.quanoren.aw.android.api.Realm;
import com.quanoren.aw.android.api.error.ApiErrorException;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.BadRequestException;
import com.quanoren.aw.android.api.error.CacheWriteException;
import com.quanoren.aw.android.api.error.CertificateErrorException;
import com.quanoren.aw.android.api.error.ConflictException;
import com.quanoren.aw.android.api.error.DeviceDeregisteredException;
import com.quanoren.aw.android.api.error.FileInUseException;
import com.quanoren.aw.android.api.error.FileTooLargeException;
import com.quanoren.aw.android.api.error.ForbiddenException;
import com.quanoren.aw.android.api.error.GenericApiException;
import com.quanoren.aw.android.api.error.HashMismatchException;
import com.quanoren.aw.android.api.error.InvalidClientCertException;
import com.quanoren.aw.android.api.error.InvalidRequestException;
import com.quanoren.aw.android.api.error.MobilizedPathException;
import com.quanoren.aw.android.api.error.NetworkUnavailableException;
import com.quanoren.aw.android.api.error.NotFoundException;
import com.quanoren.aw.android.api.error.PermissionDeniedException;
import com.quanoren.aw.android.api.error.RequestTimeoutException;
import com.quanoren.aw.android.api.error.ServerUnavailableException;
import com.quanoren.aw.android.api.error.ServiceUnavailableException;
import com.quanoren.aw.android.api.error.SocketErrorException;
import com.quanoren.aw.android.api.error.UnauthorizedException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.api.error.UserLimitExceededException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.api.error.WifiUnavailableException;
import com.quanoren.aw.android.api.mdm.DeviceAdminHelper;
import com.quanoren.aw.android.api.mdm.PolicyAdminReceiver;
import com.quanoren.aw.android.api.rest.RestClient;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.android.util.UpgradeTask;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.AuthConfig;
import com.quanoren.aw.appserver.shared.resource.AuthConfigFactor;
import com.quanoren.aw.appserver.shared.resource.AuthConfigs;
import com.quanoren.aw.appserver.shared.resource.AuthToken;
import com.quanoren.aw.appserver.shared.resource.Client;
import com.quanoren.aw.appserver.shared.resource.ClientExportedSettings;
import com.quanoren.aw.appserver.shared.resource.DirectoryListingPageToken;
import com.quanoren.aw.appserver.shared.resource.FileSystem;
import com.quanoren.aw.appserver.shared.resource.OfficeOnlineServerInfoResponse;
import com.quanoren.aw.appserver.shared.resource.Provider;
import com.quanoren.aw.appserver.shared.resource.Providers;
import com.quanoren.aw.appserver.shared.resource.User;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 *
 * Application android class used to get the service instance and setup application state.
 *
 */
public class HcpAnywhereApplication extends Application {
  private static final TaggedLogger logger = TaggedLogger.create("Application");

  /**
   * Written from the service connection callback, which Android delivers on the main thread, and
   * read from worker threads; volatile makes that write visible to them. It stays null until the
   * first connection.
   */
  private volatile FileTransferService fileTransferService;
  /**
   * One-shot gate with a count of one, released by the first onServiceConnected. Nothing shown
   * recreates it, so once released every later await returns at once.
   */
  private CountDownLatch serviceLatch = new CountDownLatch(1);
  /**
   * True only after a non-null chain has been handed to RestClient. It is read and written only
   * inside synchronized methods of this instance, so the check in loadServerCertificate and the
   * update in storeCertificates cannot interleave.
   */
  private boolean certificatesLoaded = false;

  /**
   * Lazily built by getAdminComponent and then reused.
   */
  private ComponentName adminComponent;
  /**
   * Lazily fetched by getDevicePolicyManager and then reused.
   */
  private DevicePolicyManager devicePolicyManager;
  
  /**
   * Callback of binder service.
   * Count down the latch needed to get the fts instance.
   */
  private ServiceConnection ftsConnection = new ServiceConnection() {

    @Override
    public void onServiceDisconnected(ComponentName name) {}

    // The cast to LocalBinder only holds when the service runs in this process. The service is
    // assigned before the latch is released, so any thread woken by countDown already sees the
    // non-null volatile field.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      logger.log(LogLevel.INFO, "FTS bound to Application");
      FileTransferService.LocalBinder localBinder = (FileTransferService.LocalBinder) service;
      fileTransferService = localBinder.getService();
      serviceLatch.countDown();
    }
  };

  /**
   * Binding happens on a separate thread so onCreate returns without waiting. The connection
   * callback still arrives later on the main thread, and that is what fills fileTransferService.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    new Thread(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent(HcpAnywhereApplication.this, FileTransferService.class);
        // Starting the service before binding keeps it running on its own even if the binding is
        // later dropped. BIND_AUTO_CREATE creates it if needed, and BIND_ABOVE_CLIENT asks the
        // system to rank the service above this app in importance.
        startService(intent);
        boolean status = bindService(intent, ftsConnection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT);
        logger.log(LogLevel.DEBUG, "FTS Thread - End bind, status: %s", status);
      }
    }).start();

    // The upgrade work runs on its own thread with no ordering against the service binding above.
    new Thread(new UpgradeTask(this)).start();
  }

  /**
   * Load the server cert chain
   * @throws UnknownErrorException
   */
  public synchronized void loadServerCertificate() throws UnknownErrorException {
    // Skips the preferences read once a chain is loaded. If the stored chain is null,
    // storeCertificates leaves the flag false, so the next call reads preferences again.
    if (!certificatesLoaded) {
      try {
        storeCertificates(PrivatePreferences.getInstance(getApplicationContext()).getServerCertChain());
      } catch (ApiException ex) {
        logger.log(LogLevel.ERROR, "Could not load server certificate", ex);
        throw ex;
      }
    }
  }

  /**
   * Save the server cert chain
   * @param certChain The certificate chain to save
   * @throws UnknownErrorException
   */
  public synchronized void setServerCertificates(X509Certificate[] certChain) throws UnknownErrorException {
    // The chain is saved first and then read back from preferences, so the copy given to
    // RestClient is the one that will also be loaded after a restart.
    try {
      PrivatePreferences preferences = PrivatePreferences.getInstance(getApplicationContext());
      preferences.setServerCertChain(certChain);
      storeCertificates(preferences.getServerCertChain());
    } catch (ApiException ex) {
      logger.log(LogLevel.ERROR, "Could not load server certificate", ex);
      throw ex;
    }
  }

  /**
   * Removes the server cert chain from memory and preferences
   * @throws UnknownErrorException
   */
  public synchronized void deleteServerCertificate() throws UnknownErrorException {
    logger.log(LogLevel.INFO, "Deleting server certificate chain from preferences and memory.");
    // Preferences are cleared before memory. clearCertificates calls getFileTransferService, so on
    // the main thread before the service is bound this throws AndroidRuntimeException after the
    // stored chain is already gone.
    PrivatePreferences.getInstance(getApplicationContext()).clearServerCertChain();
    clearCertificates();
  }

  /**
   * Blocking request of the FTS instance, retrieved after the FTS has been bound to the
   * application.
   */
  public FileTransferService getFileTransferService() {
    // Non-optional form: on the main thread before binding it throws rather than returning null.
    return waitForFileTransferService(false);
  }
  /**
   * Blocking request of the FTS instance, retrieved after the FTS has been bound to the
   * application.
   */
  public FileTransferService waitForFileTransferService(boolean optional) {
    // On the main thread it must not wait. The latch is released by onServiceConnected, which runs
    // on that same main thread, so awaiting there would never end. In that case it either throws
    // or, if optional, returns the field, which is null here.
    if (fileTransferService == null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
      if (!optional) {
        throw new AndroidRuntimeException("FTS uninitialized");
      }
      return fileTransferService;
    }

    // Off the main thread it waits with no timeout until the first connection. An interrupt ends
    // the wait and the method returns null.
    try {
      serviceLatch.await();
    } catch (InterruptedException e) {
      logger.log(LogLevel.ERROR, "Interrupted awaiting service start", e);
      return null;
    }
    return fileTransferService;
  }

  /**
   * Get a new RestWrapper instance
   */
  public RestWrapper getApi() {
    // Refreshes client settings, and Office Online settings when the stored API version is at
    // least VERSION_440, before handing out a wrapper. Both calls respect their one-hour throttle,
    // and any ApiException is only logged, so a wrapper is returned even when the server cannot be
    // reached.
    try {
      updateClientSettings(false);
      
      if (PrivatePreferences.getInstance(getApplicationContext()).getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)){
          updateOfficeOnlineSettings(false);
      }
    } catch (ApiException ex) {
      logger.log(LogLevel.ERROR, "AnywhereException encountered when trying to get Client exported settings object", ex);
    }
    return new RestWrapper(this);
  }

  /**
   * Open an inputstream based on a Uri
   */
  public InputStream openUriStream(Uri uri) throws FileNotFoundException {
    return this.getContentResolver().openInputStream(uri);
  }

  /**
   * Authenticate with AW Server.
   */
  public void registerDevice(Context context, String awServer, String username, String password) throws
      CertificateErrorException, BadRequestException, UnauthorizedException, ForbiddenException, ServiceUnavailableException,
      RequestTimeoutException, ServerUnavailableException, UnknownErrorException, UserLimitExceededException, InvalidClientCertException,
      ConflictException, SocketErrorException, CacheWriteException, FileInUseException,
      FileTooLargeException, NotFoundException, HashMismatchException, MobilizedPathException, NetworkUnavailableException,
      WifiUnavailableException, PermissionDeniedException, GenericApiException, ApiErrorException, VersionedApiException, InvalidRequestException {
    // Username and password login; the returned token feeds completeRegistration together with the
    // username.
    AuthToken authToken = getApi().loginOAuth(context, awServer, username, password, getDeviceName());
    completeRegistration(context, awServer, username, authToken);
  }

  public void registerUser(Context context, String awServer) throws
      CertificateErrorException, BadRequestException, UnauthorizedException, ForbiddenException, ServiceUnavailableException,
      RequestTimeoutException, ServerUnavailableException, UnknownErrorException, UserLimitExceededException, InvalidClientCertException,
      ConflictException, SocketErrorException, CacheWriteException, FileInUseException,
      FileTooLargeException, NotFoundException, HashMismatchException, MobilizedPathException, NetworkUnavailableException,
      WifiUnavailableException, PermissionDeniedException, GenericApiException, ApiErrorException, VersionedApiException, InvalidRequestException {
    // Certificate-based login. No username is known here, so an empty string is stored as the user
    // name.
    AuthToken authToken = getApi().loginCertificate(context, awServer, getDeviceName());

    try {
      // Pauses one second before the follow-up calls. An interrupt only logs and continues with
      // registration.
      TimeUnit.SECONDS.sleep(1);
    } catch (InterruptedException e) {
      logger.log(LogLevel.INFO, "Sleep failed");
    }
    completeRegistration(context, awServer, "", authToken);
  }

  private void completeRegistration(Context context, String awServer, String username, AuthToken authToken) throws
      CertificateErrorException, BadRequestException, UnauthorizedException, ForbiddenException, ServiceUnavailableException,
      RequestTimeoutException, ServerUnavailableException, UnknownErrorException, UserLimitExceededException, InvalidClientCertException,
      ConflictException, SocketErrorException, CacheWriteException, FileInUseException,
      FileTooLargeException, NotFoundException, HashMismatchException, MobilizedPathException, NetworkUnavailableException,
      WifiUnavailableException, PermissionDeniedException, GenericApiException, ApiErrorException, VersionedApiException, InvalidRequestException {
    // Server, token, user name, client id and user id are written before anything else because
    // createClient below reads the user id and client id back from PrivatePreferences to build the
    // Client.
    PrivatePreferences preferences = PrivatePreferences.getInstance(context);
    preferences.setAwServer(awServer);
    preferences.setAuthToken(authToken.getAccessToken());
    preferences.setUserName(username);
    preferences.setClientId(authToken.getClientId());
    preferences.setUserId(authToken.getUserId());

    // selectRootFileSystem goes through getApi, so with the token now stored it may also refresh
    // the client settings if they are over an hour old.
    selectRootFileSystem(context);
    createClient();

    // If preferences still do not count as configured after these calls, session data is cleared
    // and registration fails, so a half-registered state is not kept.
    if (!PrivatePreferences.getInstance(context).isConfigured()) {
      PrivatePreferences.getInstance(context).clearSessionData();
      throw new GenericApiException("Issue while performing registration");
    }

    // User info errors are swallowed, while the forced settings calls bypass the one-hour cache
    // and propagate any ApiException to the caller after registration data is already stored.
    updateUserInfo();
    updateClientSettings(true);
    if (preferences.getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)){
        updateOfficeOnlineSettings(true);
    }
  }

  /**
   * Authenticate wiht AW Server and register the device.
   */
  public void registerWithSaml(Context context, String awServer, String initialToken, long providerId) throws
      CertificateErrorException, BadRequestException, UnauthorizedException, ForbiddenException, ServiceUnavailableException,
      RequestTimeoutException, ServerUnavailableException, UnknownErrorException, UserLimitExceededException, InvalidClientCertException,
      ConflictException, SocketErrorException, CacheWriteException, FileInUseException,
      FileTooLargeException, NotFoundException, HashMismatchException, MobilizedPathException, NetworkUnavailableException,
      WifiUnavailableException, PermissionDeniedException, ApiErrorException, VersionedApiException, InvalidRequestException {
    // Same sequence as completeRegistration, except that no user name is stored and there is no
    // isConfigured check, so a failure in any step leaves the values written so far in place.
    AuthToken authToken = getApi().loginSaml(context, awServer, initialToken, providerId, getDeviceName());
    PrivatePreferences preferences = PrivatePreferences.getInstance(context);
    preferences.setAwServer(awServer);
    preferences.setAuthToken(authToken.getAccessToken());
    preferences.setClientId(authToken.getClientId());
    preferences.setUserId(authToken.getUserId());

    selectRootFileSystem(context);
    createClient();
    updateUserInfo();
    updateClientSettings(true);
    if (preferences.getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)){
        updateOfficeOnlineSettings(true);
    }        
  }

  /**
   * Fetch an access token from the server.
   */
  public String fetchAccessToken(Context context, String awServer, long providerId) throws
      CertificateErrorException, BadRequestException, UnauthorizedException, ForbiddenException, ServiceUnavailableException,
      RequestTimeoutException, ServerUnavailableException, UnknownErrorException, UserLimitExceededException, InvalidClientCertException,
      ConflictException, SocketErrorException, CacheWriteException, FileInUseException,
      FileTooLargeException, NotFoundException, HashMismatchException, MobilizedPathException, NetworkUnavailableException,
      WifiUnavailableException, PermissionDeniedException, ApiErrorException, VersionedApiException, InvalidRequestException {
    // Returns only the access token string from the SAML client initialisation and stores nothing.
    return getApi().initSamlClient(context, awServer, providerId).getAccessToken();
  }

  /**
   * Get the list of Authentication providers and build up the list of investigated Providers object.
   */
  public List<AuthProvider> getProviders(Context context, String awServer) throws
      CertificateErrorException, BadRequestException, UnauthorizedException, ForbiddenException, ServiceUnavailableException,
      RequestTimeoutException, ServerUnavailableException, UnknownErrorException, UserLimitExceededException, InvalidClientCertException,
      ConflictException, SocketErrorException, CacheWriteException, FileInUseException,
      FileTooLargeException, NotFoundException, HashMismatchException, MobilizedPathException, NetworkUnavailableException,
      WifiUnavailableException, PermissionDeniedException, ApiErrorException, VersionedApiException, InvalidRequestException {

    // Stays empty when the server returns no Providers object.
    List<AuthProvider> authProviders = Lists.newArrayList();

    Providers providers = getApi().getProviders(context, awServer);
    if (providers != null) {
      for (Provider p : providers.getProviders()) {
        // Each entry is cast to the V200 form, so any other subtype throws ClassCastException. The
        // id must parse as a long and the type must match a ProviderType constant exactly, or
        // parsing or valueOf throws and the whole list is lost.
        Provider.ProviderV200 provider = (Provider.ProviderV200) p;
        authProviders.add(new AuthProvider(Long.parseLong(provider.getProviderId()), provider.getName(), AuthProvider.ProviderType.valueOf(provider.getType())));
      }
    }

    return authProviders;
  }

  /**
   * Get the list of Authentication profile and build up the list of investigated Realm object.
   */
  public List<Realm> getAuthConfigs(Context context, String awServer, List<AuthProvider> providers) throws
      CertificateErrorException, BadRequestException, UnauthorizedException, ForbiddenException, ServiceUnavailableException,
      RequestTimeoutException, ServerUnavailableException, UnknownErrorException, UserLimitExceededException, InvalidClientCertException,
      ConflictException, SocketErrorException, CacheWriteException, FileInUseException,
      FileTooLargeException, NotFoundException, HashMismatchException, MobilizedPathException, NetworkUnavailableException,
      WifiUnavailableException, PermissionDeniedException, ApiErrorException, VersionedApiException, InvalidRequestException {
    // Builds one Realm per server auth config, keeping the server's order; a null AuthConfigs
    // gives an empty list.
    List<Realm> realms = Lists.newArrayList();
    AuthConfigs authConfigs = getApi().getAuthConfigs(context, awServer);
    if (authConfigs != null) {
      for (AuthConfig ac : authConfigs.getAuthConfigs()) {
        AuthConfig.AuthConfigV410 authConfig = (AuthConfig.AuthConfigV410) ac;
        List<AuthConfigFactor> configFactors = authConfig.getAuthConfigFactors();
        List<AuthMethod> authMethods = Lists.newArrayList();

        for (AuthConfigFactor configFactor : configFactors) {
          AuthConfigFactor.AuthConfigFactorV410 factor = (AuthConfigFactor.AuthConfigFactorV410) configFactor;
          // The provider object is looked up by the factor's provider id in the list passed in, so
          // callers normally pass the result of getProviders for the same server.
          AuthProvider authProvider = ActivityHelper.findProviderById(providers, Long.parseLong(factor.getProviderId()));
          // Example: a factor with id "7", provider "3" and priority 2 becomes AuthMethod(7, 3,
          // name, type, 2, provider). Ids must be numeric strings and the type must name a
          // LoginType constant, or an exception is thrown.
          AuthMethod authMethod = new AuthMethod(Long.parseLong(factor.getId()), Long.parseLong(factor.getProviderId()), factor.getName(), AuthMethod.LoginType.valueOf(factor.getType()), factor.getPriority().longValue(), authProvider);
          authMethods.add(authMethod);
        }

        realms.add(new Realm(authConfig.getName(), authConfig.getPriority().longValue(), authMethods));
      }
    }
    return realms;
  }

  /**
   * Refresh user info.
   */
  public synchronized void updateUserInfo() {
    // Without a stored token there is no session, so nothing is fetched.
    PrivatePreferences preferences = PrivatePreferences.getInstance(this);
    if (!preferences.hasAuthToken()) {
      return;
    }

    try {
      // Uses a direct RestWrapper rather than getApi, so fetching the user does not also trigger a
      // settings refresh.
      RestWrapper api = new RestWrapper(this);
      User user = api.getUser(this);
      preferences.setQuotaTotal(user.getQuota());
      preferences.setQuotaUsed(user.getUsage());
      preferences.setDisplayName(user.getDisplayName());
    } catch (ApiException ex) {
      // Failures are logged at VERBOSE and swallowed, leaving the previous quota and display name
      // in place.
      logger.log(LogLevel.VERBOSE, "AnywhereException encountered when trying to get User settings object", ex);
    }
  }

  /**
   * Updates the Client settings that have been exported to the server for clients to use
   * The settings are cached for 1 hour
   */
  public synchronized void updateClientSettings(boolean force) throws
      CertificateErrorException, BadRequestException, UnauthorizedException, ForbiddenException, ServiceUnavailableException,
      RequestTimeoutException, ServerUnavailableException, UnknownErrorException, UserLimitExceededException, InvalidClientCertException,
      ConflictException, SocketErrorException, CacheWriteException, FileInUseException,
      FileTooLargeException, NotFoundException, HashMismatchException, MobilizedPathException, NetworkUnavailableException,
      WifiUnavailableException, PermissionDeniedException, ApiErrorException, VersionedApiException, InvalidRequestException {
    // Returns at once when no token is stored. This is also what lets getApi run before
    // registration without calling the server.
    PrivatePreferences preferences = PrivatePreferences.getInstance(this);
    if (!preferences.hasAuthToken()) {
      return;
    }

    // Example: with the last update at 10:00, a call at 10:59 sees a delta of 59 minutes, which is
    // not above one hour, so it does nothing. A call at 11:00 and one millisecond refetches.
    long lastUpdate = preferences.getTimeOfLastClientSettingsUpdate();
    long timeDelta = System.currentTimeMillis() - lastUpdate;

    if (force || timeDelta > TimeUnit.HOURS.toMillis(1)) {
      try {
        // Builds a RestWrapper directly; calling getApi here would call this method again.
        RestWrapper api = new RestWrapper(this);
        ClientExportedSettings exportedSettings = api.getClientExportedSettings(this);
        preferences.setLinkPublicSharingEnabled(exportedSettings.isPublicSharingEnabled());
        preferences.setLinkSharingEnabled(exportedSettings.isSharingEnabled());
        preferences.setLinkUploadSharingEnabled(exportedSettings.isUploadSharingEnabled());
        preferences.setLinkPublicUploadSharingEnabled(exportedSettings.isPublicUploadSharingEnabled());
        preferences.setMaxDaysToShare(exportedSettings.getMaxDaysToShare());
        preferences.setLinkSharingDefaultTypePublic(exportedSettings.isSharingDefaultLinkTypePublic());
        preferences.setDefaultDaysToShare((long) exportedSettings.getDefaultDaysToShare());

        // Servers at VERSION_443 or later send Android-specific MDM fields; older ones send the
        // generic fields handled in the else branch.
        if(preferences.getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_443)){
        	ClientExportedSettings.MDMAndroidPasswordComplexitySettings complexity = exportedSettings.getMDMAndroidPasswordComplexitySettings();

        	preferences.setMdmForcePin(exportedSettings.isMdmAndroidForcePin());
        	preferences.setMdmMinLength(exportedSettings.getMdmAndroidMinLength());
        	preferences.setMdmRequireAlphanumeric(exportedSettings.isMdmAndroidRequireAlphanumeric());

          // The DevicePolicyManager PASSWORD_COMPLEXITY constants exist only from Android Q (API
          // 29), so on older devices the complexity preference is left unchanged.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            switch (complexity) {
              case HIGH:
                preferences.setMdmPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
                break;
              case MEDIUM:
                preferences.setMdmPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM);
                break;
              case LOW:
                preferences.setMdmPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
                break;
              // Any value other than HIGH, MEDIUM or LOW maps to no complexity requirement.
              default:
                preferences.setMdmPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
                break;
            }
          }
        }
        else{
        	preferences.setMdmForcePin(exportedSettings.isMdmForcePin());
        	preferences.setMdmMinLength(exportedSettings.getMdmMinLength());
        	preferences.setMdmRequireAlphanumeric(exportedSettings.isMdmRequireAlphanumeric());
        }
        preferences.setAllowLinksWithoutExpiration(exportedSettings.isAllowLinksWithoutExpiration());
        preferences.setRequireAccessCodePublicLinks(exportedSettings.isAccessCodeRequiredOnPublicLinks());
        preferences.setRequireAccessCodeAllLinks(exportedSettings.isAccessCodeRequiredOnAllLinks());

        String blackFileExtensions = exportedSettings.getBlacklistedFileExtensions();
        // Example: "exe,bat,exe" becomes the set {"exe", "bat"}. Duplicates collapse, and no
        // trimming is done, so "exe, bat" stores " bat" with its leading space.
        Set<String> fileExtensionSet = new HashSet<String>(Arrays.asList(blackFileExtensions.split(",")));
        preferences.setBlacklistedFileExtensions(fileExtensionSet);

        if(preferences.getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_440)){
            preferences.setEditSharingEnabled(exportedSettings.isEditSharingEnabled());
        }        

        // The timestamp is written only after every setting is saved. A failure partway leaves the
        // old time, so the next call tries again instead of waiting an hour.
        preferences.setTimeOfLastClientSettingsUpdate(System.currentTimeMillis());
      } catch (ApiException ex) {
        logger.log(LogLevel.VERBOSE, "AnywhereException encountered when trying to get Client exported settings object", ex);
        // Logged and rethrown as is; getApi swallows it, while registration lets it reach the
        // caller.
        throw ex;
      }
    }
  }
  
  /**
   * Create Client.
   */
  public void createClient() throws
      CertificateErrorException, BadRequestException, UnauthorizedException, ForbiddenException, ServiceUnavailableException,
      RequestTimeoutException, ServerUnavailableException, UnknownErrorException, UserLimitExceededException, InvalidClientCertException,
      ConflictException, SocketErrorException, CacheWriteException, FileInUseException,
      FileTooLargeException, NotFoundException, HashMismatchException, MobilizedPathException, NetworkUnavailableException,
      WifiUnavailableException, PermissionDeniedException, ApiErrorException, VersionedApiException, InvalidRequestException {
    PrivatePreferences preferences = PrivatePreferences.getInstance(this);

    // The first call reads the client record the server already holds, and its nickname becomes
    // the stored device name used just below.
    RestWrapper api = new RestWrapper(this);
    preferences.setDeviceName(api.getClient(this).getClientNickname());

    Client client;
    try {
      // Builds the client record from the stored user id, client id and device name, with the
      // platform fixed to "Android" and the app version name. The remaining fields are left null
      // or false.
      client = Client.create(preferences.getRestApiVersion(),
          preferences.getUserId(),
          preferences.getClientId(),
          preferences.getDeviceName(),
          null,
          null,
          "Android",
          preferences.getVersionName(),
          null,
          null,
          false,
          null,
          null);
    } catch (ResourceJsonException e) {
      // A JSON building failure is turned into UnknownErrorException so callers only deal with API
      // exceptions.
      throw new UnknownErrorException("Error creating Client object", e);
    }
    api = new RestWrapper(this);
    // The nickname echoed back by the update call is stored last, so preferences end up with the
    // server's value, not the one sent.
    preferences.setDeviceName(api.updateClient(this, client).getClientNickname());
  }

  
   /**
   * Updates the Office Online Server settings that have been exported to the server for clients to use
   * The settings are cached for 1 hour
   */
  public void updateOfficeOnlineSettings(boolean force) throws
      CertificateErrorException, BadRequestException, UnauthorizedException, ForbiddenException, ServiceUnavailableException,
      RequestTimeoutException, ServerUnavailableException, UnknownErrorException, UserLimitExceededException, InvalidClientCertException,
      ConflictException, SocketErrorException, CacheWriteException, FileInUseException,
      FileTooLargeException, NotFoundException, HashMismatchException, MobilizedPathException, NetworkUnavailableException,
      WifiUnavailableException, PermissionDeniedException, ApiErrorException, VersionedApiException, InvalidRequestException {
    logger.log(LogLevel.INFO, "updateOfficeOnlineSettings");
    // Follows the same token check and one-hour throttle as updateClientSettings, but with its own
    // timestamp, so the two refresh independently.
    PrivatePreferences preferences = PrivatePreferences.getInstance(this);
    if (!preferences.hasAuthToken()) {
      return;
    }

    long lastUpdate = preferences.getTimeOfLastOOSSettingsUpdate();
    long timeDelta = System.currentTimeMillis() - lastUpdate;

    if (force || timeDelta > TimeUnit.HOURS.toMillis(1)) {
      try {
        RestWrapper api = new RestWrapper(this);
        OfficeOnlineServerInfoResponse exportedSettings = api.getOfficeOnlineServerInfo(this);
        preferences.setOfficeOnlineServerEnabled(exportedSettings.getOosEnabled());
        List<String> ex = exportedSettings.getExtensions();
        // Both extension lists are copied into sets, so duplicate entries collapse.
        preferences.setOfficeOnlineServerExtensions(new HashSet<String>(ex));
        List<String> eex = exportedSettings.getEditExtensions();
        preferences.setOfficeOnlineEditExtensions(new HashSet<String>(eex));

        // Set only after both lists are stored, so a failed fetch is retried on the next call.
        preferences.setTimeOfLastOOSSettingsUpdate(System.currentTimeMillis());
      } catch (ApiException ex) {
        logger.log(LogLevel.VERBOSE, "AnywhereException encountered when trying to get OOS settings object", ex);
        throw ex;
      }
    }
  }  
  
  /**
   * Test SystemId from AW server and clear the app state if it does not match stored preference.
   */
  public void verifySystemId(String systemId) throws DeviceDeregisteredException {
    PrivatePreferences preferences = PrivatePreferences.getInstance(this);
    String storedId = preferences.getSystemId();

    // The first id seen, when none is stored yet, is simply recorded. Later calls compare against
    // it: the same id does nothing, and a different id wipes all state and throws.
    if (storedId == null || storedId.length() == 0) {
      preferences.setSystemId(systemId);
    } else {
      if (!storedId.equals(systemId)) {
        clearAppState();
        // The version is read after clearAppState has cleared preferences, so it comes from
        // whatever the cleared preferences now return.
        throw new DeviceDeregisteredException(preferences.getRestApiVersion(), "Server System-Id has changed");
      }
    }
  }

  /**
   * Deregister device and clear states.
   */
  public void deregister() {
    try {
      // The REST call and the wipe run on an AsyncTask worker thread, and task.get() below blocks
      // the caller until both finish.
      AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          return deregisterAndClear(params);
        }

        protected Void deregisterAndClear(Void... params) {
          // Runs before clearAppState, while the stored session data is still present.
          // deregisterDevice swallows ApiException, so the local state is cleared even when the
          // server call fails.
          deregisterDevice();
          clearAppState();
          return null;
        }
      };
      task.execute();
      task.get();
    } catch (CancellationException e) {
      logger.log(LogLevel.WARN, "deregister REST call failed", e);
    } catch (ExecutionException e) {
      logger.log(LogLevel.WARN, "deregister REST call failed", e);
    } catch (InterruptedException e) {
      logger.log(LogLevel.WARN, "deregister REST call failed", e);
    }
  }

  /**
   * Clear app preferences, cache files and the in-memory server cert chain.
   * Remove the device admin.
   */
  public void clearAppState() {
    logger.log(LogLevel.INFO, "Clearing all app state");

    // Blocks until the service is bound when called off the main thread. On the main thread before
    // binding it throws AndroidRuntimeException before anything is cleared.
    getFileTransferService().resetCache();
    PrivatePreferences.getInstance(this).clear();
    PublicPreferences.getInstance(this).clear();

    // A certificate clearing error is logged but does not stop the device admin removal that
    // follows.
    try {
      clearCertificates();
    } catch (ApiException ex) {
      logger.log(LogLevel.WARN, "Error occurred clearing server cert", ex);
    }

    logger.log(LogLevel.INFO, "Finished Clearing app state");
    DeviceAdminHelper.removeAdmin(this);    
  }

  /**
   * Get the device name to send to the server.
   */
  public static String getDeviceName() {
    // Example: manufacturer "Maker" with model "M1" gives "Maker M1", while model "Maker M1" is
    // returned alone because it already starts with the manufacturer, ignoring case. A
    // manufacturer of exactly "unknown" also yields the model alone.
    if (!Build.MODEL.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase()) &&
        !Build.MANUFACTURER.equals("unknown")) {
      return Joiner.on(" ").join(new String[]{Build.MANUFACTURER, Build.MODEL});
    } else {
      return Build.MODEL;
    }
  }

  /**
   * Get the supported locale for this device.
   */
  public static Locale getSupportedLocale() {
    // Tries the default locale first, then a tag built from its country, then one built from its
    // language, and falls back to Locale.US. For a default locale with language "de", the last
    // check tests "de-DE".
    Locale defaultLocale = Locale.getDefault();
    if (DirectoryListingPageToken.isSupportedCollation(RestWrapper.localeToString(defaultLocale))) {
      return defaultLocale;
    }

    String candidate = buildLocaleTag(defaultLocale.getCountry());
    if (DirectoryListingPageToken.isSupportedCollation(candidate)) {
      return RestWrapper.parseLocale(candidate);
    }

    candidate = buildLocaleTag(defaultLocale.getLanguage());
    if (DirectoryListingPageToken.isSupportedCollation(candidate)) {
      return RestWrapper.parseLocale(candidate);
    }

    // default to English locale.
    return Locale.US;
  }

  /**
   * Builds a locale string to use when determine the default locale
   * @param localeString
   * @return Formated String or null
   */
  private static String buildLocaleTag(String localeString) {
    // Example: "fr" gives "fr-FR"; null input gives null.
    if (localeString == null) {
      return null;
    }
    return localeString.toLowerCase() + "-" + localeString.toUpperCase();
  }

  /**
   * Store the server cert chain in memory
   * @param certChain The certificate chain from the server to store in memory
   * @throws UnknownErrorException
   */
  private synchronized void storeCertificates(X509Certificate[] certChain) throws UnknownErrorException {
    // A null chain is ignored and leaves certificatesLoaded unchanged, so loadServerCertificate
    // will try again on its next call.
    if (certChain != null) {
      RestClient.updateCertificateChain(certChain);
      certificatesLoaded = true;
    }
  }

  /**
   * Removes the server cert chain from memory
   * @throws UnknownErrorException
   */
  private synchronized void clearCertificates() throws UnknownErrorException {
    // Waits for the bound service because RestClient receives it here. Resetting the flag makes
    // the next loadServerCertificate read preferences again.
    RestClient.deleteCertificateChain(getFileTransferService());
    certificatesLoaded = false;
  }

  /**
   * Get all file systems and pick out the root file system.
   * The selected root file system is stored in the preferences.
   */
  private void selectRootFileSystem(Context context) throws
      CertificateErrorException, BadRequestException, UnauthorizedException, ForbiddenException, ServiceUnavailableException,
      RequestTimeoutException, ServerUnavailableException, UnknownErrorException, UserLimitExceededException, InvalidClientCertException,
      ConflictException, SocketErrorException, CacheWriteException, FileInUseException,
      FileTooLargeException, NotFoundException, HashMismatchException, MobilizedPathException, NetworkUnavailableException,
      WifiUnavailableException, PermissionDeniedException, ApiErrorException, VersionedApiException, InvalidRequestException {
    // Takes the first file system in the server's order whose share token is null. Shared file
    // systems carry a token, so they are skipped.
    RestWrapper api = getApi();
    FileSystem fs = null;
    for (FileSystem curr : api.getFileSystems(context).getFileSystems()) {
      if (curr.getShareToken() == null) {
        fs = curr;
        break;
      }
    }

    // should never be null
    if (fs == null) {
      throw new UnknownErrorException("Unable to determine root fs");
    }

    // Only the id of the chosen file system is kept.
    PrivatePreferences.getInstance(context).setFileSystemId(fs.getFileSystemId());
  }

  /**
   * Call deregister REST API.
   */
  private void deregisterDevice() {
    try {
      // A false result is neither logged nor reported; ApiException is logged and swallowed so
      // clearing can proceed.
      boolean success = getApi().deregisterDevice(this);
      if (success) {
        logger.log(LogLevel.INFO, "successfully deregistered");
      }
    } catch (ApiException e) {
      logger.log(LogLevel.WARN, "deregister REST call failed", e);
    }
  }
  
  /**
   * Names PolicyAdminReceiver as the device admin component, built once on first use and reused
   * afterwards.
   */
  public ComponentName getAdminComponent() {

    if (adminComponent == null) {
      adminComponent = new ComponentName(this, PolicyAdminReceiver.class);
    }
    return adminComponent;
  }


  public DevicePolicyManager getDevicePolicyManager() {
    // Fetched once from the system service and cached for later calls.
    if (devicePolicyManager == null) {
      devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
    return devicePolicyManager;
  }
}
