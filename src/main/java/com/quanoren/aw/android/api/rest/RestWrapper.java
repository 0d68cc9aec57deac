/*
 * Turns each server operation the mobile client needs (login, client registration, folder listing,
 * search, upload, download, rename, delete and share links) into an HTTPS request and a typed
 * result. Each network method builds an anonymous request object whose buildRequest picks the
 * verb, path, query and body, then hands it to execute. execute loads the server certificate,
 * sends the request, maps the status code to an exception through the private checkResponse, and
 * on success calls the request's parseResponse. On failure the request's own checkResponse may
 * attach an ErrorResponse, show a dialog, or return true to drop the error, in which case the
 * method returns null. URLs come only from buildUrl, and error codes are read through readBody,
 * which rewinds the body so several checks can read it in turn.
 */
package com.quanoren.aw.android.api.rest;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.PublicPreferences;
import com.quanoren.aw.android.api.error.ApiErrorException;
import com.quanoren.aw.android.api.error.BadRequestException;
import com.quanoren.aw.android.api.error.CacheWriteException;
import com.quanoren.aw.android.api.error.CertificateErrorException;
import com.quanoren.aw.android.api.error.ClientNotAllowedException;
import com.quanoren.aw.android.api.error.ConflictException;
import com.quanoren.aw.android.api.error.DeviceDeregisteredException;
import com.quanoren.aw.android.api.error.FileInUseException;
import com.quanoren.aw.android.api.error.FileTooLargeException;
import com.quanoren.aw.android.api.error.ForbiddenException;
import com.quanoren.aw.android.api.error.HashMismatchException;
import com.quanoren.aw.android.api.error.InvalidClientCertException;
import com.quanoren.aw.android.api.error.InvalidRequestException;
import com.quanoren.aw.android.api.error.MobilizedPathException;
import com.quanoren.aw.android.api.error.NetworkUnavailableException;
import com.quanoren.aw.android.api.error.NotFoundException;
import com.quanoren.aw.android.api.error.PermissionDeniedException;
import com.quanoren.aw.android.api.error.RequestTimeoutException;
import com.quanoren.aw.android.api.error.ServerErrorException;
import com.quanoren.aw.android.api.error.ServerUnavailableException;
import com.quanoren.aw.android.api.error.ServiceUnavailableException;
import com.quanoren.aw.android.api.error.SocketErrorException;
import com.quanoren.aw.android.api.error.UnauthorizedException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.api.error.UserLimitExceededException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.api.error.WifiUnavailableException;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.appserver.shared.resource.AuthConfigs;
import com.quanoren.aw.appserver.shared.resource.AuthToken;
import com.quanoren.aw.appserver.shared.resource.Authentication;
import com.quanoren.aw.appserver.shared.resource.Client;
import com.quanoren.aw.appserver.shared.resource.ClientExportedSettings;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.FileSystems;
import com.quanoren.aw.appserver.shared.resource.Link;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;
import com.quanoren.aw.appserver.shared.resource.OfficeOnlineServerInfoResponse;
import com.quanoren.aw.appserver.shared.resource.Providers;
import com.quanoren.aw.appserver.shared.resource.RenameEntry;
import com.quanoren.aw.appserver.shared.resource.Search;
import com.quanoren.aw.appserver.shared.resource.SearchListing;
import com.quanoren.aw.appserver.shared.resource.ShareLinkRequest;
import com.quanoren.aw.appserver.shared.resource.ShareLinkResponse;
import com.quanoren.aw.appserver.shared.resource.User;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.auth.ErrorResponse;
import com.quanoren.aw.commons.resource.BaseResource;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.format.size.Json;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The only instance state is the application object; per-call data such as paths, versions and
 * credentials is captured by the anonymous request objects each method creates and passes to
 * execute.
 */
public class RestWrapper {
    private static final TaggedLogger LOG = TaggedLogger.create("RestWrapper");
    /**
     * Used by execute to load the server certificate, by the status mapping to clear app state, by
     * handleSystemId to verify the system id, and as the Context for the download, entry and
     * upload requests, which take no Context argument.
     */
    private final HcpAnywhereApplication application;

    public RestWrapper(HcpAnywhereApplication application) {
        this.application = application;
    }

    /**
     * Sends username and password to the OAuth login path along with the stored client id as it
     * is; unlike loginSaml, an empty stored client id is passed on rather than turned into null.
     * No SAML token or provider id is sent, and the request goes through the plain post.
     */
    public AuthToken loginOAuth(final Context context,
                                final String awServer,
                                final String username,
                                final String password,
                                final String nickname) throws ApiErrorException, ForbiddenException, ServiceUnavailableException, UnknownErrorException, RequestTimeoutException, ServerUnavailableException, NetworkUnavailableException, UnauthorizedException, InvalidClientCertException, ConflictException, SocketErrorException, BadRequestException, CertificateErrorException, CacheWriteException, FileInUseException, FileTooLargeException, NotFoundException, HashMismatchException, UserLimitExceededException, MobilizedPathException, WifiUnavailableException, PermissionDeniedException, VersionedApiException, InvalidRequestException {
        final String clientId = PrivatePreferences.getInstance(context).getClientId();
        return doLogin(context, awServer, username, password, nickname, null, null, clientId, "/mobile/login/oauth/", false);
    }

    /**
     * Logs in with the client certificate: username and password are sent as empty strings rather
     * than null. The final true flag makes doLogin post through postWithClientCertificate and
     * supply error codes itself for empty 401 and 403 replies.
     */
    public AuthToken loginCertificate(final Context context,
                                      final String awServer,
                                      final String nickname) throws BadRequestException, CertificateErrorException, ApiErrorException, ServiceUnavailableException, ForbiddenException, UnknownErrorException, UnauthorizedException, RequestTimeoutException, ServerUnavailableException, NetworkUnavailableException, InvalidClientCertException, ConflictException, SocketErrorException, CacheWriteException, FileInUseException, FileTooLargeException, NotFoundException, HashMismatchException, UserLimitExceededException, MobilizedPathException, WifiUnavailableException, PermissionDeniedException, VersionedApiException, InvalidRequestException {
        final String clientId = PrivatePreferences.getInstance(context).getClientId();
        return doLogin(context, awServer, "", "", nickname, null, null, clientId, "/mobile/login/certificate/", true);
    }

    /**
     * An empty stored client id is sent as null, so the server treats this as a new client. The
     * provider id travels as a decimal string.
     */
    public AuthToken loginSaml(final Context context,
                               final String awServer,
                               final String initialToken,
                               final long providerId, String nickname)
            throws BadRequestException, CertificateErrorException, ApiErrorException, ForbiddenException, UnauthorizedException, ServiceUnavailableException, UnknownErrorException, RequestTimeoutException, ServerUnavailableException, NetworkUnavailableException, InvalidClientCertException, ConflictException, SocketErrorException, CacheWriteException, FileInUseException, FileTooLargeException, NotFoundException, HashMismatchException, UserLimitExceededException, MobilizedPathException, WifiUnavailableException, PermissionDeniedException, VersionedApiException, InvalidRequestException {

        final PrivatePreferences pref = PrivatePreferences.getInstance(context);
        String clientId = pref.getClientId();
        if (TextUtils.isEmpty(clientId)) {
            clientId = null;
        }
        // Username and password are null here; only this login passes a non-null initialToken and
        // providerId into doLogin, where they become fields of the Authentication JSON.
        return doLogin(context, awServer, null, null, nickname, initialToken, Long.toString(providerId), clientId, "/mobile/saml/clientAuth", false);
    }


    /**
     * Shared by all three logins, which differ only in the credential fields, the endpoint path
     * and isClientCertLogin. The checkResponse override below returns false on every path, either
     * directly or through ResourceRequest, so a failed login is always thrown and never turned
     * into a null result.
     */
    private AuthToken doLogin(final Context context,
                              final String awServer,
                              final String username,
                              final String password,
                              final String nickname,
                              final String initialToken,
                              final String providerId,
                              final String clientId,
                              final String loginEndpointPath,
                              final boolean isClientCertLogin) throws CertificateErrorException, BadRequestException, UnauthorizedException, ForbiddenException, ServiceUnavailableException, RequestTimeoutException, ServerUnavailableException, UnknownErrorException, UserLimitExceededException, InvalidClientCertException, ConflictException, SocketErrorException, CacheWriteException, FileInUseException, FileTooLargeException, NotFoundException, HashMismatchException, MobilizedPathException, NetworkUnavailableException, WifiUnavailableException, PermissionDeniedException, ApiErrorException, VersionedApiException, InvalidRequestException {
        return execute(new RestWrapper.ResourceRequest<AuthToken>(context, ResourceParser.authTokenParser) {
            // parseResource and parseResponse are both routed to parseAuthToken, so the system id
            // check runs on every successful login reply whichever entry point RestApiClient
            // calls.
            @Override
            public AuthToken parseResource(final HttpResponse response)
                    throws DeviceDeregisteredException {
                return parseAuthToken(response);
            }

            @Override
            public AuthToken parseResponse(final HttpResponse response) throws DeviceDeregisteredException {
                return parseAuthToken(response);
            }

            @Override
            public HttpResponse buildRequest() throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException, WifiUnavailableException, InvalidClientCertException, SocketErrorException, NetworkUnavailableException, ApiErrorException {
                Authentication auth;
                try {
                    final PrivatePreferences pref = getApi();
                    // The Authentication JSON is always built for the fixed API_443 version, not
                    // the version stored in preferences. It carries a constant grant type string,
                    // the constant client type "Android", and the device unique id and app version
                    // name read from preferences.
                    auth = Authentication.create(RestApiVersions.API_443, username, password, pref.getUniqueId(), "urn:hds:oauth:negotiate-client", nickname, "Android", pref.getVersionName(), clientId, initialToken, providerId);
                } catch (final ResourceJsonException ex) {
                    throw new UnknownErrorException("Issue building authentication json", ex);
                }
                // toJson().getBytes() encodes with the platform default charset, which on Android
                // is UTF-8.
                final byte[] bytes = auth.toJson().getBytes();
                HttpResponse result;
                // Only the certificate login goes through postWithClientCertificate; the URL and
                // JSON body are identical in both branches.
                if (isClientCertLogin) {
                    result = postWithClientCertificate(buildUrl(awServer, loginEndpointPath, null), new ByteArrayInputStream(bytes), null);
                } else {
                    result = post(buildUrl(awServer, loginEndpointPath, null), new ByteArrayInputStream(bytes), null);
                }
                return result;
            }

            @Override
            public boolean checkResponse(final ServerErrorException ex, final HttpResponse response)
                    throws UnknownErrorException, DeviceDeregisteredException {
                if (response != null) {
                    // The system id header is checked even on error replies, so verifySystemId can
                    // raise DeviceDeregisteredException in place of the original login error.
                    handleSystemId(response);
                    // an empty certificate login reply carries no error body, so one is supplied here
                    if (isClientCertLogin && response.getContentLength() < 1) {
                        try {
                            if (response.getStatusCode() == 401) {
                                ex.setErrorResponse(new ErrorResponse("invalid_token"));
                            } else if (response.getStatusCode() == 403) {
                                ex.setErrorResponse(new ErrorResponse("invalid_user"));
                            }
                            // Returning false keeps execute rethrowing the exception. Statuses
                            // other than 401 and 403, for example an empty 400, get no error
                            // response attached at all, and the body-based parsing in
                            // ResourceRequest is skipped for every empty certificate reply.
                            return false;
                        } catch (Exception e) {
                            throw new UnknownErrorException("Issue creating ErrorResponse object", e);
                        }
                    }
                }
                // Password and SAML logins, and certificate replies with a body, fall back to
                // ResourceRequest, which decodes the body into the exception's ErrorResponse.
                return super.checkResponse(ex, response);
            }

            public AuthToken parseAuthToken(final HttpResponse response)
                    throws DeviceDeregisteredException {
                // Runs the same system id check as the error path, so a successful login from a
                // system the application rejects is also stopped before the token is returned.
                handleSystemId(response);
                // Json.fromJson is called directly instead of going through the ResourceParser, so
                // the API version the reply reports plays no part in decoding the token.
                return Json.fromJson(response.getBodyAsString(), AuthToken.class);
            }
        });
    }

    /**
     * Starts a SAML client session with a GET carrying the given id and this device's unique id in
     * the query string. Unlike the login methods, the reply's system id is not checked. Errors get
     * the default ResourceRequest handling, so they are always thrown with the parsed error
     * response attached.
     */
    public AuthToken initSamlClient(final Context context,
                                    final String awServer,
                                    final long id)
            throws BadRequestException,
            CertificateErrorException,
            ApiErrorException,
            ForbiddenException,
            UnauthorizedException,
            ServiceUnavailableException,
            UnknownErrorException,
            RequestTimeoutException,
            ServerUnavailableException,
            NetworkUnavailableException,
            InvalidClientCertException,
            ConflictException,
            SocketErrorException,
            CacheWriteException,
            FileInUseException,
            FileTooLargeException,
            NotFoundException,
            HashMismatchException,
            UserLimitExceededException,
            MobilizedPathException,
            WifiUnavailableException,
            PermissionDeniedException, VersionedApiException, InvalidRequestException {
        return execute(new RestWrapper.ResourceRequest<AuthToken>(
                context, ResourceParser.authTokenParser) {
            @Override
            public AuthToken parseResource(final HttpResponse response) {
                return parseAuthToken(response);
            }

            @Override
            public AuthToken parseResponse(final HttpResponse response) {
                return parseAuthToken(response);
            }

            @Override
            public HttpResponse buildRequest()
                    throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException,
                    WifiUnavailableException, InvalidClientCertException, SocketErrorException,
                    NetworkUnavailableException, ApiErrorException {
                final PrivatePreferences pref = getApi();
                final Map<String, String> args = new HashMap<>();
                args.put("id", Long.toString(id));
                args.put("uniqueId", pref.getUniqueId());
                return get(buildUrl(awServer, "/mobile/saml/clientInit", args),
                                       null, false, null);
            }

            public AuthToken parseAuthToken(final HttpResponse response) {
                return Json.fromJson(response.getBodyAsString(), AuthToken.class);
            }
        });
    }

    /**
     * Fetches the authentication providers from the given server, which need not be the stored
     * one. Because its checkResponse can return true, some error replies make this method return
     * null instead of throwing, so callers must handle a null result.
     */
    public Providers getProviders(final Context context, final String awServer)
            throws BadRequestException, CertificateErrorException, ApiErrorException, ServiceUnavailableException, UnauthorizedException, ServerUnavailableException, UnknownErrorException, ForbiddenException, RequestTimeoutException, NetworkUnavailableException, InvalidClientCertException, ConflictException, SocketErrorException, CacheWriteException, FileInUseException, FileTooLargeException, NotFoundException, HashMismatchException, UserLimitExceededException, MobilizedPathException, WifiUnavailableException, PermissionDeniedException, VersionedApiException, InvalidRequestException {

        return execute(new RestWrapper.ResourceRequest<Providers>(context, ResourceParser.providersParser) {
            @Override
            public Providers parseResource(final HttpResponse response) throws UnknownErrorException {
                return parseProviders(response);
            }

            @Override
            public Providers parseResponse(final HttpResponse response) throws UnknownErrorException {
                return parseProviders(response);
            }

            @Override
            public HttpResponse buildRequest() throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException, WifiUnavailableException, InvalidClientCertException, SocketErrorException, NetworkUnavailableException, ApiErrorException {
                return get(buildUrl(awServer, "/mobile/api/providers", null),
                                       null, false, null);
            }

            // Gson's JsonSyntaxException is unchecked, so it is caught explicitly. Without that, a
            // 200 reply with a malformed body would leave execute as a raw runtime exception,
            // since execute only catches ServerErrorException.
            public Providers parseProviders(final HttpResponse resp) throws UnknownErrorException {
                try {
                    return Providers.create(resp.getApiVersion(), resp.getBody());
                } catch (final ResourceJsonException ex) {
                    throw new UnknownErrorException("Issue creating Providers object", ex);
                } catch (final com.google.gson.JsonSyntaxException ex) {
                    throw new UnknownErrorException("Providers resp OK, but malformed", ex);
                }
            }

            // Never attaches an error response, so execute logs none for this request. For
            // example, when the stored version is below VERSION_200 and the server answers 401,
            // true is returned and getProviders yields null. A 400 is dropped whenever the stored
            // version is at or below RestApiVersion.getLatest(). Every other status returns false
            // and is rethrown.
            @Override
            public boolean checkResponse(final ServerErrorException ex, final HttpResponse response) {
                final PrivatePreferences pref = getApi();
                if (response != null) {
                    if (response.getStatusCode() == 401 && pref.getRestApiVersion().isLessThan(RestApiVersion.VERSION_200)) {
                        return true;
                    } else if (response.getStatusCode() == 400 && pref.getRestApiVersion()
                            .isLessThanOrEqualTo(RestApiVersion.getLatest())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Same pattern as getProviders, against the providers configs path of the given server, with
     * its own rules in checkResponse for which errors become a null result.
     */
    public AuthConfigs getAuthConfigs(final Context context, final String awServer)
            throws BadRequestException, CertificateErrorException, ApiErrorException, ServiceUnavailableException, UnauthorizedException, ServerUnavailableException, UnknownErrorException, ForbiddenException, RequestTimeoutException, NetworkUnavailableException, InvalidClientCertException, ConflictException, SocketErrorException, CacheWriteException, FileInUseException, FileTooLargeException, NotFoundException, HashMismatchException, UserLimitExceededException, MobilizedPathException, WifiUnavailableException, PermissionDeniedException, VersionedApiException, InvalidRequestException {

        return execute(new RestWrapper.ResourceRequest<AuthConfigs>(context, ResourceParser.authConfigsParser) {
            @Override
            public AuthConfigs parseResource(final HttpResponse response) throws UnknownErrorException {
                return parseAuthConfigs(response);
            }

            @Override
            public AuthConfigs parseResponse(final HttpResponse response) throws UnknownErrorException {
                return parseAuthConfigs(response);
            }

            @Override
            public HttpResponse buildRequest() throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException, WifiUnavailableException, InvalidClientCertException, SocketErrorException, NetworkUnavailableException, ApiErrorException {
                return get(buildUrl(awServer, "/mobile/api/providers/configs", null),
                                       null, false, null);
            }

            public AuthConfigs parseAuthConfigs(final HttpResponse resp) throws UnknownErrorException {
                try {
                    return AuthConfigs.create(resp.getApiVersion(), resp.getBody());
                } catch (final ResourceJsonException ex) {
                    throw new UnknownErrorException("Issue creating AuthConfigs object", ex);
                } catch (final com.google.gson.JsonSyntaxException ex) {
                    throw new UnknownErrorException("AuthConfigs resp OK, but malformed", ex);

                }
            }

            // Drops 401 and 404 when the stored version is below VERSION_410, and 400 when it is
            // at or below the latest. For instance, a 404 from a server recorded below VERSION_410
            // makes getAuthConfigs return null instead of throwing. No error response is attached
            // on any path.
            @Override
            public boolean checkResponse(final ServerErrorException ex, final HttpResponse response) {
                final PrivatePreferences pref = getApi();
                if (response != null) {
                    if (response.getStatusCode() == 401 && pref.getRestApiVersion().isLessThan(RestApiVersion.VERSION_410)) {
                        return true;
                    } else if (response.getStatusCode() == 400 && pref.getRestApiVersion()
                            .isLessThanOrEqualTo(RestApiVersion.getLatest())) {
                        return true;
                    } else if (response.getStatusCode() == 404 && pref.getRestApiVersion()
                            .isLessThan(RestApiVersion.VERSION_410)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Reads the server and user id from preferences, so if no server is stored, buildUrl throws
     * UnknownErrorException before anything is sent. The stored API version decides between the
     * per-user profile path and the older system-wide path; both replies are decoded by
     * clientExportedSettingsParser.
     */
    public ClientExportedSettings getClientExportedSettings(Context context)
            throws BadRequestException, CertificateErrorException, ApiErrorException, ServiceUnavailableException, UnauthorizedException, ServerUnavailableException, UnknownErrorException, ForbiddenException, RequestTimeoutException, NetworkUnavailableException, InvalidClientCertException, ConflictException, SocketErrorException, CacheWriteException, FileInUseException, FileTooLargeException, NotFoundException, HashMismatchException, UserLimitExceededException, MobilizedPathException, WifiUnavailableException, PermissionDeniedException, VersionedApiException, InvalidRequestException {

        return execute(new RestWrapper.ResourceRequest<ClientExportedSettings>(
                context, ResourceParser.clientExportedSettingsParser) {
            @Override
            public HttpResponse buildRequest()
                    throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException,
                    WifiUnavailableException, InvalidClientCertException, SocketErrorException,
                    NetworkUnavailableException, ApiErrorException {

                String apiPath;
                // At VERSION_200 or later with user id 42 the path is /mobile/api/user/42/profile;
                // below VERSION_200 it is the fixed system path.
                if (getApi().getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
                    apiPath = "/mobile/api/user/" + getApi().getUserId() + "/profile";
                } else {
                    apiPath = "/mobile/api/system/clientExportedSettings";
                }

                return get(buildUrl(getApi().getAwServer(), apiPath, null),
                                       null, false, null);
            }
        });
    }

    /**
     * Plain GET against the stored server. The default ResourceRequest handling attaches the error
     * body and rethrows, so this method never returns null because of an error.
     */
    public OfficeOnlineServerInfoResponse getOfficeOnlineServerInfo(Context context)
            throws BadRequestException, CertificateErrorException, ApiErrorException, ServiceUnavailableException, UnauthorizedException, ServerUnavailableException, UnknownErrorException, ForbiddenException, RequestTimeoutException, NetworkUnavailableException, InvalidClientCertException, ConflictException, SocketErrorException, CacheWriteException, FileInUseException, FileTooLargeException, NotFoundException, HashMismatchException, UserLimitExceededException, MobilizedPathException, WifiUnavailableException, PermissionDeniedException, VersionedApiException, InvalidRequestException {

        return execute(new RestWrapper.ResourceRequest<OfficeOnlineServerInfoResponse>(
                context, ResourceParser.officeOnlineServerInfoParser) {
            @Override
            public HttpResponse buildRequest()
                    throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException,
                    WifiUnavailableException, InvalidClientCertException, SocketErrorException,
                    NetworkUnavailableException, ApiErrorException {

                String apiPath = "/mobile/api/system/officeOnlineServer/info";

                return get(buildUrl(getApi().getAwServer(), apiPath, null),
                                       null, false, null);
            }
        });
    }

    /**
     * Reads this device's client record. ClientRequest supplies the path built from the stored
     * user id and client id; this subclass only chooses GET with no extra headers or query.
     */
    public Client getClient(final Context context) throws
            BadRequestException,
            CertificateErrorException,
            ApiErrorException,
            ServiceUnavailableException,
            UnauthorizedException,
            ServerUnavailableException,
            UnknownErrorException,
            ForbiddenException,
            RequestTimeoutException,
            NetworkUnavailableException,
            InvalidClientCertException,
            ConflictException,
            SocketErrorException,
            CacheWriteException,
            FileInUseException,
            FileTooLargeException,
            NotFoundException,
            HashMismatchException,
            UserLimitExceededException,
            MobilizedPathException,
            WifiUnavailableException,
            PermissionDeniedException, VersionedApiException, InvalidRequestException {

        return execute(new ClientRequest(context) {

            @Override
            HttpResponse buildClientRequest(final String path) throws
                    CertificateErrorException, ServiceUnavailableException, UnknownErrorException,
                    WifiUnavailableException, InvalidClientCertException, SocketErrorException,
                    NetworkUnavailableException, ApiErrorException {
                return get(buildUrl(getApi().getAwServer(), path, null),
                                       null, false, null);
            }
        });
    }

    /**
     * Posts the given client's JSON to the same path getClient reads and returns the record from
     * the reply, decoded by clientParser.
     */
    public Client updateClient(final Context context, final Client client) throws
            BadRequestException,
            CertificateErrorException,
            ApiErrorException,
            ForbiddenException,
            ServiceUnavailableException,
            UnauthorizedException,
            ServerUnavailableException,
            UnknownErrorException,
            RequestTimeoutException,
            InvalidClientCertException,
            ConflictException,
            SocketErrorException,
            CacheWriteException,
            FileInUseException,
            FileTooLargeException,
            NotFoundException,
            HashMismatchException,
            UserLimitExceededException,
            MobilizedPathException,
            NetworkUnavailableException, WifiUnavailableException, PermissionDeniedException, VersionedApiException, InvalidRequestException {

        return execute(new ClientRequest(context) {

            @Override
            HttpResponse buildClientRequest(final String path) throws
                    CertificateErrorException, ServiceUnavailableException, UnknownErrorException,
                    WifiUnavailableException, InvalidClientCertException, SocketErrorException,
                    NetworkUnavailableException, ApiErrorException {
                final byte[] bytes = client.toJson().getBytes();
                return post(buildUrl(getApi().getAwServer(), path, null),
                                  new ByteArrayInputStream(bytes), null);
            }
        });
    }

    /**
     * Creates folderName inside path on the stored file system. Returns the new Entry, or null
     * when checkResponse drops a 400 or 413 reply. A dialog is shown for every 413, but for a 400
     * only when the error code is invalid_path or invalid_request.
     */
    public Entry
    createFolder(final AppCompatActivity activity, final String path, final String folderName)
            throws
            BadRequestException,
            CertificateErrorException,
            ApiErrorException,
            ServiceUnavailableException,
            UnauthorizedException,
            ServerUnavailableException,
            UnknownErrorException,
            ForbiddenException,
            RequestTimeoutException,
            NetworkUnavailableException,
            InvalidClientCertException,
            ConflictException,
            SocketErrorException,
            CacheWriteException,
            FileInUseException,
            FileTooLargeException,
            NotFoundException,
            HashMismatchException,
            UserLimitExceededException,
            MobilizedPathException,
            WifiUnavailableException,
            PermissionDeniedException, VersionedApiException, InvalidRequestException {

        return execute(new ResourceRequest<Entry>(activity, ResourceParser.entryParser) {
            @Override
            public HttpResponse buildRequest() throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException, WifiUnavailableException, InvalidClientCertException, SocketErrorException, NetworkUnavailableException, ApiErrorException {
                // A relative path such as "docs" becomes "/docs". The folder name is appended
                // unchecked, so a slash inside it adds another path segment; Uri.Builder later
                // percent-encodes the path, so spaces in the name still give a valid URL.
                final String apath = ((!path.startsWith("/")) ? "/" + path : path);
                final String apiPath = "/mobile/api/fileSystems/" +
                        getApi().getFileSystemId() + apath + "/" + folderName;
                final Map<String, String> queryParams = new HashMap<>();
                queryParams.put("type", "directory");
                // The creation time is the device clock at request time, in milliseconds since the
                // epoch.
                queryParams.put("ctime", Long.toString(System.currentTimeMillis()));

                // PUT with a null body; the type=directory query parameter alone describes the
                // folder to create.
                return put(
                        buildUrl(getApi().getAwServer(), apiPath, queryParams),
                        null,
                        null,
                        false);
            }

            @Override
            public boolean checkResponse(final ServerErrorException ex, final HttpResponse response) throws UnknownErrorException {
                if (response != null) {
                    if (response.getStatusCode() == 400) {
                        final ErrorResponse errorResponse = FileUtils.parseErrorResponse(response.getBodyAsString());
                        if ("invalid_path".equals(errorResponse.getError()) || "invalid_request".equals(errorResponse.getError())) {
                            final String errorMsg =
                                    activity.getString(R.string.createFolderDialog_invalidFolderNameMessage, folderName);
                            new MessageDialog(activity, errorMsg, false).show();
                        }
                        return true;
                    } else if (response.getStatusCode() == 413) {
                        final ErrorResponse errorResponse = FileUtils.parseErrorResponse(response.getBodyAsString());
                        // The server's error code is used as the name of a string resource, so the
                        // dialog text for a 413 depends on what ActivityHelper finds for that
                        // code.
                        final String errorMessage = ActivityHelper.getStringResource(activity, errorResponse.getError());
                        new MessageDialog(activity, errorMessage, false).show();
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Renames the entry at oldPath to renameTarget in the same parent folder by posting a rename
     * request to the old path, with a link holding the new full path. oldPath must contain a "/",
     * or the substring call throws StringIndexOutOfBoundsException. Every 400 and 413 reply makes
     * the method return null.
     */
    public Entry renameEntry(final AppCompatActivity activity,
                             final Entry entry,
                             final String oldPath,
                             final String renameTarget) throws
            BadRequestException,
            CertificateErrorException,
            ApiErrorException,
            ServiceUnavailableException,
            UnauthorizedException,
            ServerUnavailableException,
            UnknownErrorException,
            ForbiddenException,
            RequestTimeoutException,
            NetworkUnavailableException,
            InvalidClientCertException,
            ConflictException,
            SocketErrorException,
            CacheWriteException,
            FileInUseException,
            FileTooLargeException,
            NotFoundException,
            HashMismatchException,
            UserLimitExceededException,
            MobilizedPathException,
            WifiUnavailableException,
            PermissionDeniedException, VersionedApiException, InvalidRequestException {

        return execute(new ResourceRequest<Entry>(activity, ResourceParser.entryParser) {
            @Override
            public HttpResponse buildRequest()
                    throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException,
                    WifiUnavailableException, InvalidClientCertException, SocketErrorException,
                    NetworkUnavailableException, ApiErrorException {
                String apath = oldPath;


                // oldPath is appended as given, so it must already start with "/" to keep it apart
                // from the file system id.
                StringBuilder stbapi = new StringBuilder("").append(
                        "/mobile/api/fileSystems").append("/").append(
                        getApi().getFileSystemId()).append(apath);

                // For oldPath "/docs/a.txt" and target "b.txt", sourceFolder is "/docs", becomes
                // "/docs/", and the link path is "/docs/b.txt". For "/a.txt" the substring is
                // empty, the slash is added, and the link path is "/b.txt".
                String sourceFolder = oldPath.substring(0, oldPath.lastIndexOf("/"));
                sourceFolder = sourceFolder.endsWith("/") ? sourceFolder : sourceFolder + "/";

                final Map<String, String> queryParams = new HashMap<>();
                queryParams.put("type", "rename");
                // The entry's version and createParents=true travel in the query string; the
                // request body carries only the target link.
                queryParams.put("version", entry.getVersion() + "");
                queryParams.put("createParents", "true");

                // The link and rename wrapper are built with the stored API version, unlike the
                // login and search bodies, which use the fixed API_443.
                final Link link = Link.create(getApi().getRestApiVersion(),
                                              "path",
                                              sourceFolder + renameTarget);
                final RenameEntry renameEntry = RenameEntry.create(getApi().getRestApiVersion(), link);
                final byte[] bytes = renameEntry.toJson().getBytes();
                return post(
                        buildUrl(getApi().getAwServer(), stbapi.toString(), queryParams),
                        new ByteArrayInputStream(bytes),
                        null);
            }

            @Override
            public boolean checkResponse(final ServerErrorException ex, final HttpResponse response) throws UnknownErrorException {

                if (response != null) {
                    // Same handling as createFolder, plus a dialog for content_blacklist. A 400
                    // with any other code shows nothing yet still makes the method return null.
                    if (response.getStatusCode() == 400) {
                        final ErrorResponse errorResponse = FileUtils.parseErrorResponse(response.getBodyAsString());
                        if ("invalid_path".equals(errorResponse.getError()) || "invalid_request".equals(errorResponse.getError())) {
                            final String errorMsg =
                                    activity.getString(R.string.renameDialog_invalidRenameMessage, renameTarget);
                            new MessageDialog(activity, errorMsg, false).show();
                        } else if ("content_blacklist".equals(errorResponse.getError())) {
                            final String errorMsg = activity.getString(R.string.content_blacklist);
                            new MessageDialog(activity, errorMsg, false).show();
                        }
                        return true;
                    } else if (response.getStatusCode() == 413) {
                        final ErrorResponse errorResponse = FileUtils.parseErrorResponse(response.getBodyAsString());
                        final String errorMessage = ActivityHelper.getStringResource(activity, errorResponse.getError());
                        new MessageDialog(activity, errorMessage, false).show();
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Creates a share link for path with a PUT of type=link. When modifyPermission is TRUE, the
     * request is built by the access code setting variant with its flag set to true; null or FALSE
     * use the no-access-code-setting variant. Both variants receive the access code, the days to
     * share, the recipient flag and the permission. Errors are thrown with the error body
     * attached.
     */
    public ShareLinkResponse createShareLink(final AppCompatActivity activity,
                                             final String path,
                                             String accessCode,
                                             Integer daysToShare,
                                             Boolean allowRecipient,
                                             Boolean modifyPermission,
                                             final ShareLinkRequest.PermissionType permission)
            throws BadRequestException,
            CertificateErrorException,
            ApiErrorException,
            ServiceUnavailableException,
            UnauthorizedException,
            ServerUnavailableException,
            UnknownErrorException,
            ForbiddenException,
            RequestTimeoutException,
            NetworkUnavailableException,
            InvalidClientCertException,
            ConflictException,
            SocketErrorException,
            CacheWriteException,
            FileInUseException,
            FileTooLargeException,
            NotFoundException,
            HashMismatchException,
            UserLimitExceededException,
            MobilizedPathException,
            WifiUnavailableException,
            PermissionDeniedException, VersionedApiException, InvalidRequestException {

        return execute(new ResourceRequest<ShareLinkResponse>(activity, ResourceParser.shareLinkResponseParser) {
            @Override
            public ShareLinkResponse parseResource(final HttpResponse response)
                    throws UnknownErrorException {
                return parseShareLinkResponse(response);
            }

            @Override
            public ShareLinkResponse parseResponse(final HttpResponse response)
                    throws UnknownErrorException {
                return parseShareLinkResponse(response);
            }

            @Override
            public HttpResponse buildRequest()
                    throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException,
                    WifiUnavailableException, InvalidClientCertException, SocketErrorException,
                    NetworkUnavailableException, ApiErrorException {
                StringBuilder stbapi = new StringBuilder("").append("/mobile/api/fileSystems")
                        .append("/")
                        .append(getApi().getFileSystemId())
                        .append(path);

                final Map<String, String> queryParams = new HashMap<>();
                queryParams.put("type", "link");

                final PrivatePreferences pref = PrivatePreferences.getInstance(activity);
                final RestApiVersion restApiVersion = pref.getRestApiVersion();

                ShareLinkRequest shareLinkObject;
                try {
                    // modifyPermission is a boxed Boolean, so the null check keeps auto-unboxing
                    // from throwing NullPointerException.
                    if (modifyPermission != null && modifyPermission.booleanValue()) {
                        shareLinkObject = ShareLinkRequest.createWithAccessCodeSetting(getApi()
                                                                                               .getRestApiVersion(),
                                                                                       daysToShare,
                                                                                       allowRecipient,
                                                                                       true,
                                                                                       permission,
                                                                                       accessCode);
                    } else {
                        shareLinkObject = ShareLinkRequest.createWithNoAccessCodeSetting(
                                getApi().getRestApiVersion(),
                                daysToShare,
                                allowRecipient,
                                permission,
                                accessCode);
                    }
                } catch (ResourceJsonException ex) {
                    // A ResourceJsonException while building the request object surfaces as
                    // UnknownErrorException, before anything is sent.
                    throw new UnknownErrorException("Issue creating ShareLink object", ex);
                }
                final byte[] bytes = shareLinkObject.toJson().getBytes();
                return put(
                        buildUrl(getApi().getAwServer(), stbapi.toString(), queryParams),
                        new ByteArrayInputStream(bytes),
                        null,
                        false);
            }

            // Both parse entry points are routed here. The whole body is read into a string and
            // wrapped again as UTF-8 bytes, so the parser gets a fresh stream from the start. The
            // InputStreamReader decodes with the default charset, which on Android is UTF-8 and so
            // matches those bytes.
            public ShareLinkResponse parseShareLinkResponse(final HttpResponse httpResponse) throws UnknownErrorException {
                try {
                    final String msg = httpResponse.getBodyAsString();
                    httpResponse.setBody(new ByteArrayInputStream(msg.getBytes("UTF-8")));

                    return ShareLinkResponse.create(httpResponse.getApiVersion(),
                            new InputStreamReader(httpResponse.getBody()));
                } catch (UnsupportedEncodingException | ResourceJsonException e) {
                    throw new UnknownErrorException("Issue creating ShareLink object", e);
                }
            }

        });
    }

    /**
     * Deletes the entry recursively, so a folder goes together with its contents. BooleanRequest
     * ignores the reply body and rethrows every error, so the result is TRUE or an exception,
     * never FALSE or null.
     */
    public Boolean deleteEntry(final AppCompatActivity activity,
                               final String path,
                               final Entry entry) throws
            BadRequestException,
            CertificateErrorException,
            ApiErrorException,
            ServiceUnavailableException,
            UnauthorizedException,
            ServerUnavailableException,
            UnknownErrorException,
            ForbiddenException,
            RequestTimeoutException,
            NetworkUnavailableException,
            InvalidClientCertException,
            ConflictException,
            SocketErrorException,
            CacheWriteException,
            FileInUseException,
            FileTooLargeException,
            NotFoundException,
            HashMismatchException,
            UserLimitExceededException,
            MobilizedPathException,
            WifiUnavailableException,
            PermissionDeniedException, VersionedApiException, InvalidRequestException {
        return execute(new BooleanRequest(activity) {
            @Override
            public HttpResponse buildRequest() throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException, WifiUnavailableException, InvalidClientCertException, SocketErrorException, NetworkUnavailableException, ApiErrorException {
                final long lfsi = getApi().getFileSystemId();
                // The entry's path comes from PathUtils.resolveEntryPath(path, entry) and is
                // appended directly after the file system id, so it must start with "/".
                final String apath = PathUtils.resolveEntryPath(path, entry);
                final String apiPath = "/mobile/api/fileSystems/" + lfsi + apath;

                final Map<String, String> queryParams = new HashMap<>();
                queryParams.put("recursive", "true");
                // entry.getVersion() must be non-null here, because toString is called on it; the
                // version is sent along with recursive=true in the query string.
                queryParams.put("version", entry.getVersion().toString());

                return delete(buildUrl(getApi().getAwServer(), apiPath, queryParams), null);
            }
        });
    }

    public FileSystems getFileSystems(Context context) throws
            BadRequestException,
            CertificateErrorException,
            ApiErrorException,
            ServiceUnavailableException,
            UnauthorizedException,
            ServerUnavailableException,
            UnknownErrorException,
            ForbiddenException,
            RequestTimeoutException,
            NetworkUnavailableException,
            InvalidClientCertException,
            ConflictException,
            SocketErrorException,
            CacheWriteException,
            FileInUseException,
            FileTooLargeException,
            NotFoundException,
            HashMismatchException,
            UserLimitExceededException,
            MobilizedPathException,
            WifiUnavailableException,
            PermissionDeniedException, VersionedApiException, InvalidRequestException {

        // Simple GET of the file system list from the stored server, decoded by fileSystemsParser,
        // with the default ResourceRequest error handling.
        return execute(new ResourceRequest<FileSystems>(context, ResourceParser.fileSystemsParser) {
            @Override
            public HttpResponse buildRequest() throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException, WifiUnavailableException, InvalidClientCertException, SocketErrorException, NetworkUnavailableException, ApiErrorException {
                final String apiPath = "/mobile/api/fileSystems";

                return get(
                        buildUrl(getApi().getAwServer(), apiPath, null),
                        null,
                        false, null);
            }
        });
    }

    /**
     * Receives the download's headers and the still-open body stream. execute closes the body once
     * parseResponse returns, so an implementation must finish reading inside writeTo.
     */
    public static interface StreamWriter {
        void writeTo(final FileHeaders headers, final InputStream is)
                throws CacheWriteException, FileTooLargeException, HashMismatchException;
    }

    /**
     * Downloads the file at path and streams it into streamWriter. Returns 304 when eTag matches
     * and nothing is written; otherwise returns the success status after writeTo has consumed the
     * body. It uses RestApiClient directly, so there is no resource parser, and timeout may be
     * null.
     */
    public Integer downloadFile(final String path,
                                final String eTag,
                                final StreamWriter streamWriter,
                                final Integer timeout)
            throws CertificateErrorException, ForbiddenException, UnknownErrorException,
            ServerUnavailableException, NotFoundException, SocketErrorException,
            InvalidClientCertException, RequestTimeoutException, NetworkUnavailableException,
            FileInUseException, ServiceUnavailableException, CacheWriteException,
            UnauthorizedException, FileTooLargeException, HashMismatchException,
            BadRequestException, ApiErrorException, UserLimitExceededException,
            MobilizedPathException, WifiUnavailableException, PermissionDeniedException,
            ConflictException, VersionedApiException, InvalidRequestException {

        return execute(new RestApiClient<Integer>(application) {

            @Override
            public Integer parseResponse(final HttpResponse resp)
                    throws CacheWriteException, FileTooLargeException, NotFoundException,
                    HashMismatchException {
                return handleSuccess(resp);
            }

            @Override
            public HttpResponse buildRequest() throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException, WifiUnavailableException, InvalidClientCertException, SocketErrorException, NetworkUnavailableException, ApiErrorException {
                LOG.log(LogLevel.INFO, "starting run: %s", path);

                final Map<String, String> queryParams = new HashMap<>();
                final StringBuilder stbapi = new StringBuilder("").append(
                        "/mobile/api/fileSystems")
                        .append("/")
                        .append(getApi().getFileSystemId())
                        .append(path);
                final Map<String, String> headers = new HashMap<>();
                // With a cached eTag this becomes a conditional GET: the if-none-match header lets
                // the server answer 304 without a body.
                if (eTag != null) {
                    headers.put("if-none-match", eTag);
                }
                // An empty accept-encoding header asks for no content coding, so the stream handed
                // to the writer holds the file's bytes as stored rather than compressed.
                headers.put("accept-encoding", "");

                queryParams.put("data", "true");

                LOG.log(LogLevel.INFO, "Calling get: %s", path);
                // The wifi-only preference is read each time a download request is built, so a
                // change takes effect on the next download.
                final boolean wifiOnly = PublicPreferences.getInstance(application).isWifiOnly();
                return get(buildUrl(getApi().getAwServer(), stbapi.toString(), queryParams), headers, wifiOnly, timeout);
            }

            @Override
            public boolean checkResponse(final ServerErrorException ex, final HttpResponse response) throws UnknownErrorException, FileTooLargeException {
                LOG.log(LogLevel.INFO, "handleError: ", ex);

                // When the failure wraps a FileTooLargeException, the cause itself is thrown so
                // callers can catch it by type. It leaves execute from inside the catch block, and
                // the finally block still closes the body.
                if (ex.getCause() instanceof FileTooLargeException) {
                    throw (FileTooLargeException) ex.getCause();
                }
                if (response != null) {
                    try {
                        // For other errors the body is decoded as an ErrorResponse and attached,
                        // then false makes execute rethrow; a body that cannot be decoded becomes
                        // UnknownErrorException instead.
                        ex.setErrorResponse(ErrorResponse.create(response.getApiVersion(), response.getBody()));
                    } catch (final Exception exx) {
                        throw new UnknownErrorException("Issue creating ErrorResponse object", exx);
                    }
                }
                return false;
            }

            public Integer handleSuccess(final HttpResponse response) throws CacheWriteException, FileTooLargeException, NotFoundException, HashMismatchException {

                LOG.log(LogLevel.INFO, "handleSuccess");
                // A success must be a 304 or carry the file modification time header. A 200 or 201
                // without it, for example when path names a folder, whose reply getListing expects
                // to lack that header, is reported as NotFoundException.
                if (304 == response.getStatusCode() || response.getHeaders().containsKey(
                        "x-hcpaw-file-modtime")) {
                    if (304 == response.getStatusCode()) {
                        return response.getStatusCode();
                    } else {
                        // FileHeaders is built from the same response, so the writer sees the
                        // file's metadata alongside the body.
                        final FileHeaders fileHeaders = new FileHeaders(response);
                        streamWriter.writeTo(fileHeaders,
                                response.getBody());

                        return response.getStatusCode();
                    }
                } else {
                    throw new NotFoundException("File not found");
                }

            }
        });
    }

    /**
     * Fetches metadata for one entry. path is appended without adding a leading slash, so "docs"
     * on file system 5 would produce /mobile/api/fileSystems/5docs; callers must pass a path
     * starting with "/". Uses the application as its Context.
     */
    public Entry getEntry(final String path)
            throws CertificateErrorException, ForbiddenException, UnknownErrorException,
            ServerUnavailableException, NotFoundException, SocketErrorException,
            InvalidClientCertException, RequestTimeoutException, NetworkUnavailableException,
            FileInUseException, ServiceUnavailableException, CacheWriteException,
            UnauthorizedException, FileTooLargeException, HashMismatchException,
            BadRequestException, ApiErrorException, UserLimitExceededException,
            MobilizedPathException, WifiUnavailableException, PermissionDeniedException,
            ConflictException, VersionedApiException, InvalidRequestException {

        return execute(new ResourceRequest<Entry>(application, ResourceParser.entryParser) {
            @Override
            public HttpResponse buildRequest() throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException, WifiUnavailableException, InvalidClientCertException, SocketErrorException, NetworkUnavailableException, ApiErrorException {
                LOG.log(LogLevel.INFO, "starting run: %s", path);

                final long lfsi = getApi().getFileSystemId();
                final String apath = path;
                final String apiPath = "/mobile/api/fileSystems/" + lfsi + apath;
                LOG.log(LogLevel.INFO, "Calling get: %s", path);

                return get(buildUrl(getApi().getAwServer(), apiPath, null), null,
                                       false, null);
            }
        });
    }

    /**
     * Lists a folder. From VERSION_200 on, the listing options travel as a POSTed ListingRequest;
     * older servers get a GET with data=true, and the locale, sort order, token and maxResultSize
     * are then not sent at all.
     */
    public Listing getListing(final Context context,
                              final String path,
                              final String token,
                              int maxResultSize,
                              final Locale locale,
                              final ListingRequest.SortBy sortBy)
            throws CertificateErrorException, ForbiddenException, UnknownErrorException,
            ServerUnavailableException, NotFoundException, SocketErrorException,
            InvalidClientCertException, RequestTimeoutException, NetworkUnavailableException,
            UnauthorizedException, ServiceUnavailableException, BadRequestException,
            ApiErrorException, UserLimitExceededException, CacheWriteException, FileInUseException,
            FileTooLargeException, HashMismatchException, MobilizedPathException,
            WifiUnavailableException, PermissionDeniedException, ConflictException,
            VersionedApiException, InvalidRequestException {
        return execute(new ResourceRequest<Listing>(context, ResourceParser.listingParser) {
            @Override
            public Listing parseResource(final HttpResponse response)
                    throws UnknownErrorException, NotFoundException {
                return parseListing(response);
            }

            @Override
            public Listing parseResponse(final HttpResponse response)
                    throws UnknownErrorException, NotFoundException {
                return parseListing(response);
            }

            @Override
            public HttpResponse buildRequest() throws CertificateErrorException,
                    ServiceUnavailableException, UnknownErrorException, WifiUnavailableException,
                    InvalidClientCertException, SocketErrorException, NetworkUnavailableException,
                    ApiErrorException {
                final String apath = (path.startsWith("/")) ? path : "/" + path;
                final String apiPath = "/mobile/api/fileSystems/" + getApi().getFileSystemId() +
                        apath;
                final Map<String, String> queryParams = new HashMap<>();
                final RestApiVersion restApiVersion = getApi().getRestApiVersion();
                if (restApiVersion.isGreaterThanOrEqualTo(RestApiVersion.VERSION_200)) {
                    // localeToString turns Locale("en", "US") into "en-US" for the request.
                    final ListingRequest lRequest = ListingRequest.create(restApiVersion,
                                                                          localeToString(locale),
                                                                          sortBy,
                                                                          token, maxResultSize);
                    queryParams.put("type", "listing");

                    final byte[] bytes = lRequest.toJson().getBytes();
                    return post(buildUrl(getApi().getAwServer(), apiPath, queryParams),
                                      new ByteArrayInputStream(bytes),
                                      null);
                } else {
                    queryParams.put("data", "true");
                    return get(buildUrl(getApi().getAwServer(), apiPath, queryParams), null,
                                           false, null);
                }
            }

            // Both parse entry points come here, so the file check below applies whichever one
            // RestApiClient calls.
            public Listing parseListing(final HttpResponse response)
                    throws UnknownErrorException, NotFoundException {
                // a file modification time header means the path is a file, not a folder
                if (response.getHeaders().containsKey("x-hcpaw-file-modtime")) {
                    throw new NotFoundException("Folder not found");
                }
                try {
                    return Listing.create(response.getApiVersion(), response.getBody());
                } catch (final ResourceJsonException ex) {
                    throw new UnknownErrorException("Issue creating Listing object", ex);
                }
            }

        });
    }

    public SearchListing search(final AppCompatActivity activity,
                                final String path,
                                final String term,
                                int maxResults)
            throws CertificateErrorException, ForbiddenException, UnknownErrorException,
            ServerUnavailableException, NotFoundException, SocketErrorException,
            InvalidClientCertException, RequestTimeoutException, NetworkUnavailableException,
            UnauthorizedException, ServiceUnavailableException, BadRequestException,
            ApiErrorException, UserLimitExceededException, CacheWriteException, FileInUseException,
            FileTooLargeException, HashMismatchException, MobilizedPathException,
            WifiUnavailableException, PermissionDeniedException, ConflictException,
            VersionedApiException, InvalidRequestException {
        // Search results are decoded by searchListingParser; errors get the default
        // ResourceRequest handling, with the error body attached before they are rethrown.
        return execute(new ResourceRequest<SearchListing>(activity, ResourceParser.searchListingParser) {
            @Override
            public HttpResponse buildRequest() throws CertificateErrorException,
                    ServiceUnavailableException, UnknownErrorException, WifiUnavailableException,
                    InvalidClientCertException, SocketErrorException, NetworkUnavailableException,
                    ApiErrorException {
                // A relative path gains a leading slash, the same normalisation as getListing and
                // createFolder.
                final String apath = path.startsWith("/") ? path : "/" + path;
                final String apiPath = "/mobile/api/fileSystems/" + getApi().getFileSystemId() +
                        apath;
                final Map<String, String> queryParams = new HashMap<>();
                queryParams.put("type", "search");
                // The search JSON is always built with the fixed API_443 version regardless of the
                // stored server version, whereas the listing request uses the stored one.
                final Search search =
                        Search.create(RestApiVersions.API_443, term, maxResults);
                final byte[] bytes = search.toJson().getBytes();
                return post(buildUrl(getApi().getAwServer(), apiPath, queryParams),
                                  new ByteArrayInputStream(bytes),
                                  null);
            }
        });
    }

    /**
     * Uploads the file at path with its size and hash in the query. With optimistic set, the
     * stream is not sent and type=optimistic is added. If that request fails with
     * UnauthorizedException, the method returns null instead of throwing. Uses the application as
     * its Context.
     */
    public Entry uploadEntry(final String path,
                             final String hash,
                             final long size,
                             final long lastModified,
                             final long creationTime,
                             final long lastAccessTime,
                             final String version,
                             final boolean optimistic,
                             final InputStream is)
            throws CertificateErrorException, ForbiddenException, UnknownErrorException,
            ServerUnavailableException, NotFoundException, SocketErrorException,
            InvalidClientCertException, RequestTimeoutException, NetworkUnavailableException,
            ServiceUnavailableException, CacheWriteException,
            FileInUseException, FileTooLargeException, BadRequestException,
            ConflictException, HashMismatchException, MobilizedPathException,
            UnauthorizedException, WifiUnavailableException, PermissionDeniedException,
            ApiErrorException, UserLimitExceededException, InvalidRequestException, VersionedApiException {

        return execute(new ResourceRequest<Entry>(application, ResourceParser.entryParser) {
            @Override
            public HttpResponse buildRequest()
                    throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException,
                    WifiUnavailableException, InvalidClientCertException, SocketErrorException,
                    NetworkUnavailableException, ApiErrorException {
                LOG.log(LogLevel.INFO, "starting run: %s", path);

                final long lfsi = getApi().getFileSystemId();
                final StringBuilder stbapi = new StringBuilder("").append("/mobile/api/fileSystems")
                        .append("/")
                        .append(lfsi)
                        .append(path);
                final Map<String, String> queryParams = new HashMap<>();
                queryParams.put("size", Long.toString(size));
                queryParams.put("hash", hash);

                // A positive lastModified is always sent. With lastModified 0, a server below
                // VERSION_420 gets the current device time as mtime, while at VERSION_420 or later
                // mtime is left out.
                if (lastModified > 0) {
                    queryParams.put("mtime", Long.toString(lastModified));
                } else if (getApi().getRestApiVersion().isLessThan(RestApiVersion.VERSION_420)) {
                    queryParams.put("mtime", Long.toString(System.currentTimeMillis()));
                }

                // When version is given it is sent and ctime is dropped even if creationTime is
                // positive; ctime goes out only for uploads without a version.
                if (version != null) {
                    queryParams.put("version", version.toString());
                } else if (creationTime > 0) {
                    queryParams.put("ctime", Long.toString(creationTime));
                }

                // Zero or negative access times are left out of the query.
                if (lastAccessTime > 0) {
                    queryParams.put("atime", Long.toString(lastAccessTime));
                }

                if (optimistic) {
                    queryParams.put("type", "optimistic");
                }

                LOG.log(LogLevel.INFO, "Calling put: %s", path);
                boolean wifiOnly = PublicPreferences.getInstance(application).isWifiOnly();
                // Optimistic uploads pass null as the body, so is is streamed only for a full
                // upload.
                return put(buildUrl(getApi().getAwServer(),
                                                      stbapi.toString(),
                                                      queryParams),
                                             optimistic ? null : is,
                                             null,
                                             wifiOnly);
            }

            @Override
            public boolean checkResponse(final ServerErrorException ex, final HttpResponse response)
                    throws UnknownErrorException, DeviceDeregisteredException {
                // super.checkResponse still runs, so the error response is attached and logged
                // even when the error is dropped. In the status mapping only 404 produces
                // UnauthorizedException, so for an optimistic upload a 404 yields a null result,
                // while a full upload rethrows it.
                super.checkResponse(ex, response);
                return (optimistic && ex instanceof UnauthorizedException);
            }
        });
    }

    /**
     * GET of the user record, addressed by the user id stored in preferences.
     */
    public User getUser(final Context context)
            throws CertificateErrorException, ForbiddenException, UnknownErrorException,
            ServerUnavailableException, NotFoundException, SocketErrorException,
            InvalidClientCertException, RequestTimeoutException, NetworkUnavailableException,
            ServiceUnavailableException, BadRequestException,
            ApiErrorException, UserLimitExceededException, CacheWriteException, FileInUseException,
            FileTooLargeException, HashMismatchException, MobilizedPathException,
            WifiUnavailableException, PermissionDeniedException, ConflictException,

            VersionedApiException, InvalidRequestException, UnauthorizedException {
        return execute(new ResourceRequest<User>(context, ResourceParser.userParser) {

            @Override
            public HttpResponse buildRequest() throws CertificateErrorException,
                    ServiceUnavailableException, UnknownErrorException, WifiUnavailableException,
                    InvalidClientCertException, SocketErrorException, NetworkUnavailableException,
                    ApiErrorException {
                final PrivatePreferences pref = getApi();
                final String apiPath = "/mobile/api/user/" + pref.getUserId();
                return get(buildUrl(getApi().getAwServer(), apiPath, null),
                                       null,
                                       false, null);
            }
        });
    }

    /**
     * Deletes this device's client record on the server, using the stored user id and client id.
     * Returns TRUE on status 200, 201 or 304; every other status is thrown through BooleanRequest
     * without an attached error response.
     */
    public Boolean deregisterDevice(final Context context)
            throws CertificateErrorException, ForbiddenException, UnknownErrorException,
            ServerUnavailableException, NotFoundException, SocketErrorException,
            InvalidClientCertException, RequestTimeoutException, NetworkUnavailableException,
            ServiceUnavailableException, BadRequestException,
            ApiErrorException, UserLimitExceededException, CacheWriteException, FileInUseException,
            FileTooLargeException, HashMismatchException, MobilizedPathException,
            WifiUnavailableException, PermissionDeniedException, ConflictException,

            VersionedApiException, InvalidRequestException, UnauthorizedException {
        return execute(new RestWrapper.BooleanRequest(context) {
            @Override
            public HttpResponse buildRequest() throws CertificateErrorException,
                    ServiceUnavailableException, UnknownErrorException, WifiUnavailableException,
                    InvalidClientCertException, SocketErrorException, NetworkUnavailableException,
                    ApiErrorException {
                LOG.log(LogLevel.INFO, "deregistering device");
                final PrivatePreferences pref = getApi();
                final String userId = pref.getUserId();
                final String uuid = pref.getClientId();
                final String apiPath = "/mobile/api/user/" + userId + "/client/" + uuid;
                // Empty maps add no headers and no query parameters; buildUrl's loop finds nothing
                // to append.
                final Map<String, String> headers = Collections.emptyMap();
                final Map<String, String> queries = Collections.emptyMap();
                return delete(buildUrl(pref.getAwServer(), apiPath, queries), headers);
            }
        });
    }

    /**
     * Builds the SAML redirect URL for id and token from values stored in preferences, without
     * sending anything or loading the certificate. The device name travels as clientNickname, and
     * clientId is included only when a non-empty one is stored. Parameter order follows HashMap
     * iteration and is not fixed.
     */
    public static String
    buildSamlRedirectUrl(final Context context, final long id, final String token)
            throws UnknownErrorException {
        final PrivatePreferences pref = PrivatePreferences.getInstance(context);
        final String awServer = pref.getAwServer();
        final String clientId = pref.getClientId();
        final Map<String, String> params = com.google.common.collect.Maps.newHashMap();
        params.put("id", Long.toString(id));
        params.put("type", "mobile");
        params.put("uniqueId", pref.getUniqueId());
        params.put("token", token);
        params.put("clientNickname", pref.getDeviceName());
        params.put("clientType", "Android");
        params.put("version", pref.getVersionName());
        if (!TextUtils.isEmpty(clientId)) {
            params.put("clientId", clientId);
        }
        final URL url = buildUrl(awServer, "/mobile/saml/redirect", params);
        return url.toString();
    }



    /**
     * Builds a language tag from a Locale: Locale("pt", "BR") gives "pt-BR" and Locale("fr") gives
     * "fr". The variant is never included, and the hyphen is added only when a country is present.
     */
    public static String localeToString(final Locale locale) {
        final StringBuffer sb = new StringBuffer();
        final String language = locale.getLanguage();
        if (language != null) {
            sb.append(language);
            final String country = locale.getCountry();
            if (!TextUtils.isEmpty(country)) {
                sb.append("-");
                sb.append(country);
            }
        }
        return sb.toString();
    }

    public static Locale parseLocale(final String locale) {
        // A null or empty string gives null rather than a Locale, so callers must check the
        // result.
        if (com.google.common.base.Strings.isNullOrEmpty(locale)) {
            return null;
        }
        // Both "-" and "_" separate fields, and tokens are taken by position: "en_US" and "en-US"
        // both give language en and country US, while "zh-Hant-TW" gives language zh, country Hant
        // and variant TW. Tokens past the third are ignored.
        final StringTokenizer tokenizer = new StringTokenizer(locale, "-_");
        final String l = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
        final String c = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
        final String v = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
        return new Locale(l, c, v);
    }


    /**
     * Runs one request: loads the server certificate, builds and sends the request, maps the
     * status through the private checkResponse, then parses the reply. A ServerErrorException from
     * any of those steps is logged with the raw body and passed to the request's checkResponse. If
     * that returns true, the exception is dropped and null is returned, because result was never
     * assigned. The body is closed in every case.
     */
    protected <T> T execute(final RestApiClient<T> request)
            throws CertificateErrorException, BadRequestException, UnauthorizedException,
            ForbiddenException, ServiceUnavailableException, RequestTimeoutException,
            ServerUnavailableException, UnknownErrorException, UserLimitExceededException,
            InvalidClientCertException, ConflictException, SocketErrorException,
            CacheWriteException, FileInUseException, FileTooLargeException, NotFoundException,
            HashMismatchException, MobilizedPathException, NetworkUnavailableException,
            WifiUnavailableException, PermissionDeniedException, ApiErrorException,
            VersionedApiException, InvalidRequestException {

        T result = null;
        HttpResponse response = null;
        // Runs before each request and outside the try, so nothing it throws reaches the request's
        // checkResponse.
        application.loadServerCertificate();
        try {
            response = request.buildRequest();
            // The status mapping runs before parsing, so parseResponse only ever sees replies with
            // status 200, 201 or 304.
            checkResponse(response);
            LOG.log(LogLevel.DEBUG, "RestRequest successful");
            result = request.parseResponse(response);
        } catch (final ServerErrorException ex) {
            LOG.log(LogLevel.ERROR, "RestRequest failed: %s", ex, ex.getMessage());
            if (response != null) {
                // readBody both returns the text for the log and rewinds the body; without it, the
                // request's checkResponse would find the stream already consumed.
                final String rawBody = readBody(response);
                LOG.log(LogLevel.ERROR, "Raw Error Response: %s", rawBody);
            }
            // Evaluated before the error response is logged, because this call is what attaches it
            // in ResourceRequest and its subclasses.
            final boolean shouldThrow = !request.checkResponse(ex, response);
            if (ex.getErrorResponse() != null) {
                LOG.log(LogLevel.ERROR, "Error Response: %s", ex.getErrorResponse().toString());
            }

            if (shouldThrow) {
                throw ex;
            }
        } finally {
            // Closing here means neither parseResponse nor a StreamWriter may keep the stream
            // after returning. IOExceptions on close are dropped so that they cannot replace the
            // result or the exception.
            if (response != null && response.getBody() != null) {
                try {
                    response.getBody().close();
                } catch (final IOException e) {
                }
            }
        }

        return result;
    }


    private static URL buildUrl(final String server,
                                final String path,
                                final Map<String, String> args) throws UnknownErrorException {
        if (server == null) {
            throw new UnknownErrorException("Illegal state. No server known");
        }
        try {
            Uri.Builder builder = new Uri.Builder().
                    scheme("https").
                    encodedAuthority(server).
                    path(path);
            if (args != null) {
                // Parameters go out in HashMap iteration order, so their order in the URL is not
                // fixed; a null args map adds no query.
                for (Map.Entry<String, String> entry : args.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            // Parsing the string again with java.net.URI lets validateUri check the host.
            // java.net.URI reports a null host for authorities it cannot parse as a server name,
            // for instance one containing an underscore.
            final URI uri = new URI(builder.build().toString());
            validateUri(uri);
            return uri.toURL();
        } catch (final URISyntaxException | MalformedURLException ex) {
            throw new UnknownErrorException(ex);
        }
    }

    /**
     * Fixes the path to the stored user's record for this device's client id and leaves only the
     * HTTP verb and body to buildClientRequest. Parsing and error handling come from
     * ResourceRequest with clientParser.
     */
    private static abstract class ClientRequest extends ResourceRequest<Client> {

        public ClientRequest(final Context context) {
            super(context, ResourceParser.clientParser);
        }

        @Override
        public HttpResponse buildRequest() throws CertificateErrorException, ServiceUnavailableException,
                UnknownErrorException, WifiUnavailableException, InvalidClientCertException,
                SocketErrorException, NetworkUnavailableException, ApiErrorException {
            final PrivatePreferences pref = getApi();
            final String userId = pref.getUserId();
            final String clientId = pref.getClientId();
            final String path = "/mobile/api/user/" + userId + "/client/" + clientId;
            return buildClientRequest(path);
        }

        abstract HttpResponse buildClientRequest(final String path)
                throws CertificateErrorException, ServiceUnavailableException, UnknownErrorException,
                WifiUnavailableException, InvalidClientCertException, SocketErrorException,
                NetworkUnavailableException, ApiErrorException;
    }

    /**
     * For calls whose reply body is not needed. parseResponse reports TRUE for any status that
     * passed the status mapping, and checkResponse returns false, so every error is rethrown
     * without an attached error response.
     */
    private static abstract class BooleanRequest extends RestApiClient<Boolean> {

        public BooleanRequest(final Context context) {
            super(context);
        }

        @Override
        public Boolean parseResponse(final HttpResponse response) {
            return true;
        }

        @Override
        public boolean checkResponse(final ServerErrorException ex, final HttpResponse response) {
            return false;
        }
    }

    /**
     * Default shape for JSON resource requests. Success bodies are decoded by the ResourceParser
     * given at construction; on error, the body is decoded as an ErrorResponse and attached to the
     * exception before it is rethrown.
     */
    private static abstract class ResourceRequest<T extends BaseResource<T>> extends
            RestApiClient<T> {

        private final ResourceParser<T> endpoint;

        public ResourceRequest(final Context context,
                               final ResourceParser<T> resourceEndpoint) {
            super(context);
            endpoint = resourceEndpoint;
        }

        @Override
        public boolean checkResponse(final ServerErrorException ex, final HttpResponse response)
                throws UnknownErrorException, DeviceDeregisteredException {
            if (response != null) {
                try {
                    ex.setErrorResponse(ErrorResponse.create(response.getApiVersion(),
                                                             response.getBody()));
                } catch (final Exception exx) {
                    // If the error body cannot be decoded, this UnknownErrorException leaves
                    // execute's catch block in place of the original server error.
                    throw new UnknownErrorException("Issue creating ErrorResponse object", exx);
                }
            }
            return false;
        }

        @Override
        public T parseResponse(final HttpResponse response)
                throws UnknownErrorException, DeviceDeregisteredException, NotFoundException {
            return parseResource(response);
        }

        /**
         * Decodes with the reply's own API version. Subclasses override this when they need extra
         * checks, as getListing does with its file test.
         */
        public T parseResource(final HttpResponse response)
                throws UnknownErrorException, DeviceDeregisteredException, NotFoundException {
            try {
                return endpoint.parse(response.getApiVersion(), response.getBody());
            } catch (final ResourceJsonException ex) {
                throw new UnknownErrorException("Issue creating Client object", ex);
            }
        }


    }

    /**
     * Only replies carrying the system id header are checked; without the header nothing is
     * compared. The received id goes to application.verifySystemId, and this method declares
     * DeviceDeregisteredException for that check.
     */
    private void handleSystemId(final HttpResponse response) throws DeviceDeregisteredException {
        if (response.getHeaders().containsKey("x-hcpaw-system-id")) {
            final FileHeaders headers = new FileHeaders(response);
            final String recvdSystemId = headers.getSystemId();
            application.verifySystemId(recvdSystemId);
        }
    }

    // Reads the body as text and puts it back as a fresh stream so it can be read again.
    private static String readBody(final HttpResponse response) {
        // A null body string leaves the response with a null body, which execute's finally block
        // then skips when closing.
        final String msg = response.getBodyAsString();
        if (msg != null) {
            try {
                response.setBody(new ByteArrayInputStream(msg.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                LOG.log(LogLevel.ERROR, "unexpected encoding exception", e);
            }
        } else {
            response.setBody((InputStream) null);
        }
        return msg;
    }

    /**
     * Maps the HTTP status to the client's exception types, reading the error code from the body
     * where one status has several meanings. Only 200, 201 and 304 return normally; every other
     * status throws. Some branches clear the application's state before throwing
     * DeviceDeregisteredException or ClientNotAllowedException.
     */
    private void checkResponse(final HttpResponse resp) throws
            InvalidRequestException, VersionedApiException, BadRequestException, UnauthorizedException,
            ForbiddenException, RequestTimeoutException, ServerUnavailableException,
            UserLimitExceededException, ConflictException, FileInUseException,
            MobilizedPathException, PermissionDeniedException, ClientNotAllowedException,
            DeviceDeregisteredException {

        switch (resp.getStatusCode()) {
            case 200:
                return;

            case 201:
                return;

            case 304:
                return;

            // 502 is handled exactly like 400. The checks run in order and each one decodes the
            // body again, so an invalid client code wins, and app state is cleared before anything
            // else is tried.
            case 502:
            case 400:
                if (isInvalidClient(resp)) {
                    application.clearAppState();
                    throw new DeviceDeregisteredException(resp.getApiVersion());
                } else if (isMobilizedPath(resp)) {
                    throw new MobilizedPathException();
                } else if (isSharingPermissionInvalid(resp)) {
                    throw new InvalidRequestException("Invalid Permission");
                } else {
                    throw new InvalidRequestException("HTTP Bad Request");
                }

            // Any 401 becomes VersionedApiException carrying the reply's API version, whatever the
            // body says.
            case 401:
                throw new VersionedApiException(resp.getApiVersion());

            case 403:
                // Each branch throws, so the separate if statements behave as an else-if chain; a
                // 403 with an unrecognised code becomes BadRequestException.
                if (isInvalidClient(resp)) {
                    application.clearAppState();
                    throw new DeviceDeregisteredException(resp.getApiVersion());
                } if (isClientNotAllowed(resp)) {
                    application.clearAppState();
                    throw new ClientNotAllowedException(resp.getApiVersion());
                } if (isPermissionDenied(resp)) {
                    throw new PermissionDeniedException();
                } else {
                    throw new BadRequestException("Issue performing login");
                }

            // 404 is reported as UnauthorizedException, and uploadEntry's optimistic mode tests
            // for exactly that type.
            case 404:
                throw new UnauthorizedException("Not found");

            case 409:
                // A 409 with neither file_in_use nor conflict as its code falls back to the
                // generic RequestTimeoutException.
                if (isFileInUse(resp)) {
                    throw new FileInUseException();
                } else if (isConflict(resp)) {
                    throw new ConflictException();
                } else {
                    throw new RequestTimeoutException("Unknown server error");
                }

            case 413:
                throw new ServerUnavailableException("Request too large");

            case 487:
                // 487 clears app state without looking at the body.
                application.clearAppState();
                throw new DeviceDeregisteredException(resp.getApiVersion());

            case 501:
                // An unmatched 501 continues into the 503 case, so a 501 carrying
                // user_limit_exceeded also yields UserLimitExceededException.
                if (isPublicUploadSharingDisabled(resp)) {
                    throw new ForbiddenException("Public Upload Sharing Disabled");
                } else if (isUploadSharingNotEnabled(resp)) {
                    throw new ForbiddenException("Upload Sharing Not Enabled");
                } else if (isEditSharingNotEnabled(resp)) {
                    throw new ForbiddenException("Edit Sharing Not Enabled");
                }
                // falls through to the user limit check

            case 503:
                if (isUserLimitExceeded(resp)) {
                    throw new UserLimitExceededException();
                }
                break;
        }

        // Reached for a 503 without user_limit_exceeded, for an unmatched 501, and for any status
        // with no case, such as 500 or 204.
        throw new RequestTimeoutException("Unknown server error");
    }


    /**
     * Returns the error code in lower case, so "File_In_Use" matches "file_in_use" in the checks
     * below. A body that is not a valid ErrorResponse yields null, which matches none of them.
     * readBody rewinds the stream on each call, which is why one status can run several checks in
     * a row.
     */
    private static String parseErrorCode(final HttpResponse response) {
        if (response != null) {
            try {
                final String rawBody = readBody(response);
                final ErrorResponse errorResponse =
                        ErrorResponse.create(response.getApiVersion(),
                                             new ByteArrayInputStream(rawBody.getBytes("UTF-8")));
                return errorResponse.getError().toLowerCase();
            } catch (UnsupportedEncodingException e) {
                LOG.log(LogLevel.ERROR, "unexpected encoding exception", e);
            } catch (ResourceJsonException e) {
                LOG.log(LogLevel.ERROR, "failed to parse error response", e);
            }
        }
        return null;
    }

    /**
     * Three server codes count as an invalid client; the 400, 502 and 403 cases clear app state
     * when any of them matches.
     */
    private static boolean isInvalidClient(final HttpResponse resp){
        final String error = parseErrorCode(resp);
        return "invalid_client".equals(error)
                || "unauthorized_client".equals(error)
                || "client_not_found".equals(error);
    }

    private static boolean isPermissionDenied(final HttpResponse resp) {
        final String error = parseErrorCode(resp);
        return "permission_denied".equals(error);
    }

    private static boolean isClientNotAllowed(final HttpResponse resp) {
        final String error = parseErrorCode(resp);
        return "client_not_allowed".equals(error);
    }

    private static boolean isFileInUse(final HttpResponse resp) {
        final String error = parseErrorCode(resp);
        return "file_in_use".equals(error);
    }

    private static boolean isConflict(final HttpResponse resp) {
        final String error = parseErrorCode(resp);
        return "conflict".equals(error);
    }

    private static boolean isMobilizedPath(final HttpResponse resp) {
        final String error = parseErrorCode(resp);
        return "mobilized_path".equals(error);
    }

    private static boolean isSharingPermissionInvalid(final HttpResponse resp) {
        final String error = parseErrorCode(resp);
        return "sharing_permission_invalid".equals(error);
    }

    /**
     * The three sharing checks are only consulted for status 501.
     */
    private static boolean isPublicUploadSharingDisabled(final HttpResponse resp) {
        final String error = parseErrorCode(resp);
        return "public_upload_sharing_disabled".equals(error);
    }

    private static boolean isUploadSharingNotEnabled(final HttpResponse resp) {
        final String error = parseErrorCode(resp);
        return "upload_sharing_not_enabled".equals(error);
    }

    /**
     * Consulted for 503 and for a 501 whose code matches none of the sharing checks.
     */
    private static boolean isUserLimitExceeded(final HttpResponse resp) {
        final String error = parseErrorCode(resp);
        return "user_limit_exceeded".equals(error);
    }

    private static boolean isEditSharingNotEnabled(final HttpResponse resp) {
        final String error = parseErrorCode(resp);
        return "edit_sharing_not_enabled".equals(error);
    }

    /**
     * Only the host is checked; buildUrl itself set the scheme and path.
     */
    private static void validateUri(final URI uri) throws UnknownErrorException {
        if (uri.getHost() == null) {
            throw new UnknownErrorException("URI lost its host during translation");
        }
    }



}
