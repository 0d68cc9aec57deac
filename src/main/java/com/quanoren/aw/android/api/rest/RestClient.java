/*
 * Sends synchronous GET, POST, PUT and DELETE requests over TLS with OkHttp and wraps each result
 * in an HttpResponse. Static helpers build a single-use RestClient whose constructor assembles the
 * Request, adding the stored API version and, for authenticated paths, a bearer token and device
 * id. Execution first checks connectivity and resolves the host within 10 seconds, then runs the
 * call and maps socket, TLS and I/O failures to API exceptions. All instances share one
 * OkHttpClient and one CompositeTrustManager held in static fields and guarded by a single lock,
 * which certificate updates, certificate deletion and client-certificate requests also take.
 * Response headers are checked for the server's supported API versions, and the stored version may
 * change for later requests.
 */
package com.quanoren.aw.android.api.rest;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.os.AsyncTask;
import android.security.KeyChain;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.ApiErrorException;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.CertificateErrorException;
import com.quanoren.aw.android.api.error.CertificateValidationException;
import com.quanoren.aw.android.api.error.InvalidCertificateException;
import com.quanoren.aw.android.api.error.InvalidClientCertException;
import com.quanoren.aw.android.api.error.NetworkUnavailableException;
import com.quanoren.aw.android.api.error.ServiceUnavailableException;
import com.quanoren.aw.android.api.error.SocketErrorException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.api.error.WifiUnavailableException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.util.NetworkUtils;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.RestApiVersion;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;

public class RestClient {

    private static final TaggedLogger log = TaggedLogger.create("RestClient");

    /**
     * SSL socket factory and trust manager shared by all requests
     */
    private static SSLSocketFactory sslSocketFactory;
    /**
     * The base client and every client-certificate client use the instance that is current when
     * they are built; initClient replaces it with a new one.
     */
    private static CompositeTrustManager trustManager;

    /**
     * Base client used by execute and the template that createClientWithCertificate and per-call
     * timeouts derive from; initClient replaces it.
     */
    private static OkHttpClient sslClient;

    private static final MediaType octetStreamType = MediaType.parse("application/octet-stream");
    private static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Zero-length body with no media type, sent by POST and PUT when the caller passes no stream.
     */
    private static final RequestBody emptyBody = RequestBody.create(null, "");

    /**
     * Single monitor around building, replacing and deriving from sslSocketFactory, trustManager
     * and sslClient.
     */
    private static final Object lock = new Object();

    static {
        // Runs once when the class loads; if SSL setup fails, the AndroidRuntimeException surfaces
        // as an ExceptionInInitializerError and the class cannot be used.
        initClient();
    }

    /**
     * Used for the network check, for preferences, and for saving a changed API version.
     */
    private final Context context;

    /**
     * Read from preferences at construction and sent in the api-version header; validateHeaders
     * may switch it to another version and persist that choice.
     */
    private RestApiVersion apiVersion;

    /**
     * Built once by the constructor, and each static helper creates a new instance per call, so
     * one instance serves one request.
     */
    private Request request;

    /**
     * Rebuilds the shared SSL core and base client, with 30-second connect and read timeouts,
     * while holding the lock. It is called from the static initializer and again after
     * certificates are deleted, and any failure is wrapped in AndroidRuntimeException.
     */
    private static void initClient() {

        try {

            synchronized (lock) {

                // init SSL core
                initSsl();

                // create the client using the SSL core
                sslClient = new OkHttpClient.Builder()
                        .connectTimeout(30000, TimeUnit.MILLISECONDS)
                        .readTimeout(30000, TimeUnit.MILLISECONDS)
                        .sslSocketFactory(sslSocketFactory, trustManager)
                        .hostnameVerifier(new WildcardHostnameVerifier())
                        .build();

            }

        } catch (Exception e) {

            throw new AndroidRuntimeException("Unable to initialize SSL", e);

        }

    }

    /**
     * No key managers are given to the context, so clients built on it present no client
     * certificate, and server trust is decided by the composite trust manager alone.
     */
    private static void initSsl() throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // build SSL trust manager
        trustManager = CompositeTrustManager.create((X509Certificate[]) null);

        // create context
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] { trustManager },
                new SecureRandom());

        // create socket factory from context
        sslSocketFactory = sslContext.getSocketFactory();
    }

    /**
     * Builds a client that presents the given certificate chain and key. The anonymous key manager
     * always offers this one alias for client authentication and none for server use. The result
     * is derived from sslClient, so it keeps the timeouts and hostname verifier but uses a socket
     * factory that pairs this key manager with the shared trust manager.
     */
    private static OkHttpClient createClientWithCertificate(Context context, String alias,
                                                            X509Certificate[] chain,
                                                            PrivateKey key) {

        try {
            X509ExtendedKeyManager keyManager = new X509ExtendedKeyManager() {
                @Override
                public String[] getClientAliases(String s, Principal[] principals) {
                    return new String[]{alias};
                }

                @Override
                public String chooseClientAlias(
                        String[] strings, Principal[] principals, Socket socket) {
                    return alias;
                }

                @Override
                public String[] getServerAliases(
                        String s, Principal[] principals) {
                    return new String[0];
                }

                @Override
                public String chooseServerAlias(
                        String s, Principal[] principals, Socket socket) {
                    return null;
                }

                @Override
                public X509Certificate[] getCertificateChain(String s) {
                    return chain;
                }

                @Override
                public PrivateKey getPrivateKey(String s) {
                    return key;
                }
            };

            // Held so that initClient cannot swap sslClient or trustManager while this client is
            // being derived from them.
            synchronized (lock) {

                // create context
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(new KeyManager[]{keyManager}, new TrustManager[]{trustManager},
                        new SecureRandom());

                // create the socket factory for this context
                SSLSocketFactory factory = sslContext.getSocketFactory();

                // derive the client from the shared one, using this socket factory
                return sslClient.newBuilder()
                        .sslSocketFactory(factory, trustManager)
                        .build();

            }

        } catch (Exception e) {

            throw new AndroidRuntimeException("Unable to initialize SSL", e);

        }

    }

    /**
     * Adds certificates to the current shared trust manager while holding the lock; any failure,
     * including one from addCertificates, is rethrown as UnknownErrorException.
     */
    public static void updateCertificateChain(X509Certificate[] certificates) throws UnknownErrorException {
        try {

            synchronized (lock) {
                trustManager.addCertificates(certificates);
            }

        } catch (Exception e) {
            throw new UnknownErrorException("Could not update certificate chain", e);
        }
    }

    /**
     * The work runs on an AsyncTask, so this method returns before it finishes, and the catch
     * covers only creating and starting the task, not failures inside doInBackground.
     */
    public static void deleteCertificateChain(final FileTransferService service) throws UnknownErrorException {
        try {

            new AsyncTask<Void, Void, Void>() {

                // Transfers are ended first with an error keyed ssl_cert_deleted. Then the trust
                // manager is cleared and the SSL core rebuilt under one lock, so no client can be
                // derived between the two steps.
                @Override
                protected Void doInBackground(Void... voids) {

                    // finish all transfers with a certificate-deleted error
                    service.finishAll(true, new ApiException() {
                        @Override
                        public String getErrorKey() {
                            return "ssl_cert_deleted";
                        }
                    });

                    synchronized (lock) {

                        // initClient then creates a new trust manager, so this clear affects only
                        // clients still holding the old instance; initClient takes the same lock
                        // again, which reentrant Java monitors allow.
                        trustManager.clear();

                        // re-init the SSL client
                        initClient();

                    }

                    return null;

                }

            }.execute();

        } catch (Exception e) {
            throw new UnknownErrorException("Could not delete the certificate chain", e);
        }
    }

    /**
     * POST with a JSON content type on the shared client; any network type is accepted and the
     * default connect timeout applies.
     */
    public static HttpResponse post(Context context, URL url,
                                    InputStream body,
                                    Map<String, String> extraHeaders)
            throws CertificateErrorException,
            ServiceUnavailableException,
            InvalidClientCertException,
            SocketErrorException,
            NetworkUnavailableException,
            WifiUnavailableException,
            ApiErrorException {

        return new RestClient(context, url, HttpMethod.POST, extraHeaders, body).execute(false, null);

    }

    /**
     * POST that authenticates with the client certificate whose alias is stored in preferences.
     * KeyChain errors, or a missing chain or key, become InvalidClientCertException; otherwise a
     * dedicated client carrying that certificate is built for this one request.
     */
    public static HttpResponse postWithClientCertificate(Context context, URL url,
                                    InputStream body,
                                    Map<String, String> extraHeaders)
            throws CertificateErrorException,
            ServiceUnavailableException,
            InvalidClientCertException,
            SocketErrorException,
            NetworkUnavailableException,
            WifiUnavailableException,
            ApiErrorException {

        // get the certificate chain and key from the keychain
        String alias = PrivatePreferences.getInstance(context).getCertAlias();

        X509Certificate[] chain;
        PrivateKey privateKey;
        try {
            // get the certificate chain and key
            chain = KeyChain.getCertificateChain(context, alias);
            privateKey = KeyChain.getPrivateKey(context, alias);
        } catch (Exception e) {
            throw new InvalidClientCertException("Error getting cert for alias: " + alias, e);
        }

        if (chain == null || privateKey == null) {
            throw new InvalidClientCertException("cert does not exist");
        }

        // create the client using the client certificate
        OkHttpClient okHttpClient = createClientWithCertificate(context, alias, chain, privateKey);

        // create the request and execute
        RestClient restClient = new RestClient(context, url, HttpMethod.POST, extraHeaders, body);
        return restClient.executeWithClient(false, null, okHttpClient);

    }

    /**
     * GET with a JSON accept header; wifiOnly makes execution fail with WifiUnavailableException
     * on any other network, and a non-null connectTimeout in milliseconds replaces the 30-second
     * default for this call only.
     */
    public static HttpResponse get(Context context, URL url,
                                    Map<String, String> extraHeaders,
                                    boolean wifiOnly, Integer connectTimeout)
            throws CertificateErrorException,
            ServiceUnavailableException,
            InvalidClientCertException,
            SocketErrorException,
            NetworkUnavailableException,
            WifiUnavailableException,
            ApiErrorException {

        return new RestClient(context, url, HttpMethod.GET, extraHeaders, null).execute(wifiOnly, connectTimeout);

    }

    /**
     * PUT that streams the body as application/octet-stream and can be limited to Wi-Fi.
     */
    public static HttpResponse put(Context context, URL url,
                                                 InputStream body,
                                                 Map<String, String> extraHeaders, boolean useWifiOnly)
            throws CertificateErrorException,
            ServiceUnavailableException,
            InvalidClientCertException,
            SocketErrorException,
            NetworkUnavailableException,
            WifiUnavailableException,
            ApiErrorException {

        return new RestClient(context, url, HttpMethod.PUT, extraHeaders, body)
                .execute(useWifiOnly, null);

    }

    /**
     * DELETE with no body, sent on the shared client over any network.
     */
    public static HttpResponse delete(Context context, URL url,
                                      Map<String, String> extraHeaders)
            throws CertificateErrorException,
            ServiceUnavailableException,
            InvalidClientCertException,
            SocketErrorException,
            NetworkUnavailableException,
            WifiUnavailableException,
            ApiErrorException {

        return new RestClient(context, url, HttpMethod.DELETE, extraHeaders, null).execute(false, null);

    }

    /**
     * The API version is read before buildRequest because addDefaultHeaders puts it into the
     * request headers.
     */
    private RestClient(Context context, URL url, HttpMethod method, Map<String, String> headers, InputStream entity) {
        this.context = context;
        this.apiVersion = PrivatePreferences.getInstance(context).getRestApiVersion();
        this.request = buildRequest(url, method, headers, entity);
    }

    private Request buildRequest(URL url, HttpMethod method, Map<String, String> headers,
                         final InputStream entity) {

        final Request.Builder builder = new Request.Builder();
        builder.url(url);

        // Caller and default headers go in first; the method-specific accept or content-type below
        // uses header(), which replaces any earlier value of the same name, so those values always
        // win.
        addHeaders(builder, headers, url);

        switch(method) {

            case GET:
                builder.header("accept", "application/json");
                builder.get(); // <- this won't actually add anything, just the default
                break;

            case POST:
                builder.header("content-type", "application/json");
                builder.post(entity == null ? emptyBody : createBody(entity, jsonType));
                break;

            case PUT:
                builder.header("accept", "application/json");
                builder.put(entity == null ? emptyBody : createBody(entity, octetStreamType));
                break;

            case DELETE:
                builder.delete();
                break;

        }

        return builder.build();

    }

    /**
     * A null map is treated as empty, and the defaults are merged into the copy before every entry
     * is written to the builder.
     */
    private void addHeaders(Request.Builder builder, Map<String, String> headers, URL url) {

        Map<String, String> map;
        if(headers == null) {
            map = new HashMap<>();
        } else {
            map = new HashMap<>(headers); //copy so that we don't modify the given map
        }

        addDefaultHeaders(map, url);

        for(Map.Entry<String, String> entry : map.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }

    }

    /**
     * A caller-supplied version header is kept only if its key is exactly this lowercase name.
     * Authorization and device id are added only when a non-empty token is stored and the path
     * matches none of the listed prefixes; for example, /mobile/api/providers/x goes without them.
     * Unlike the version header, these two overwrite any caller value under the same key.
     */
    private void addDefaultHeaders(Map<String, String> headers, URL url) {
        if(!headers.containsKey("x-hcpaw-api-version")) {
            headers.put("x-hcpaw-api-version", apiVersion.toString());
        }

        PrivatePreferences prefs = PrivatePreferences.getInstance(context);
        String path = url.getPath();

        //these endpoints are unauthenticated, we shouldn't send client details
        if (!prefs.hasAuthToken()
                || TextUtils.isEmpty(prefs.getAuthToken())
                || path.startsWith("/mobile/login/oauth/")
                || path.startsWith("/mobile/login/certificate/")
                || path.startsWith("/mobile/api/providers")
                || path.startsWith("/mobile/saml/clientInit")
                ) {
            return;
        }

        headers.put("authorization", Joiner.on(" ").join("Bearer", prefs.getAuthToken()));
        headers.put("x-hcpaw-device-id", prefs.getUniqueId());

    }

    /**
     * writeTo closes the caller's stream through try-with-resources, so the body cannot be
     * replayed. Its length is left at RequestBody's default of -1, meaning unknown.
     */
    private RequestBody createBody(final InputStream body, final MediaType contentType) {
        return new RequestBody() {

            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public void writeTo(BufferedSink bufferedSink) throws IOException {
                try (Source source = Okio.source(body)) {
                    bufferedSink.writeAll(source);
                }
            }
        };
    }

    /**
     * Reads sslClient at call time, so a rebuild by initClient applies to every later request.
     */
    private HttpResponse execute(boolean useWifiOnly, Integer connectTimeout)
            throws CertificateErrorException, ServiceUnavailableException, InvalidClientCertException,
            SocketErrorException, NetworkUnavailableException, WifiUnavailableException, ApiErrorException {

        return executeWithClient(useWifiOnly, connectTimeout, sslClient);

    }

    /**
     * Rejects the call before any I/O when there is no network, or when Wi-Fi is required and the
     * current network is another type. Any HTTP status, including error codes, comes back as a
     * normal HttpResponse; only transport failures and API version mismatches throw.
     */
    private HttpResponse executeWithClient(boolean useWifiOnly, Integer connectTimeout,
                                           OkHttpClient client)
            throws CertificateErrorException, ServiceUnavailableException, InvalidClientCertException,
            SocketErrorException, NetworkUnavailableException, WifiUnavailableException, ApiErrorException {

        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(context);
        if(networkType.equals(NetworkUtils.NetworkType.NONE)) {
            throw new NetworkUnavailableException();
        }

        if(useWifiOnly && !networkType.equals(NetworkUtils.NetworkType.WIFI)) {
            throw new WifiUnavailableException();
        }

        HttpResponse response = new HttpResponse();

        try {

            log.log(LogLevel.INFO, "Executing %s %s", request.method(), request.url().toString());

            // The host is resolved with its own 10-second limit before OkHttp connects, and a
            // failure here throws SocketErrorException directly.
            checkDns();

            synchronized (lock) {
                // A per-call timeout gives a derived client, while the shared client keeps its
                // 30-second connect timeout.
                if (connectTimeout != null) {
                    client = client.newBuilder()
                            .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                            .build();
                }
            }

            // execute the call synchronously
            final Call call = client.newCall(request);
            // Blocks the calling thread until the response headers arrive or the call fails.
            final Response result = call.execute();

            response.setStatusCode(result.code());

            log.log(LogLevel.INFO, "Setting response");

            // Callers that take the body are expected to close it, because OkHttp holds the
            // connection until the response body is closed.
            try {
                //wrap the body stream so that closing it also cancels the call and closes the body

                response.setBody(new FilterInputStream(result.body().byteStream()) {
                    @Override
                    public void close() throws IOException {
                        call.cancel();

                        try {
                            result.body().close();
                        } catch(IllegalStateException e) {
                            //the body may already have been closed
                            log.log(LogLevel.INFO, "Could not close", e);
                        }

                        // The underlying byte stream is closed last, after the body close above,
                        // which may already have closed it.
                        super.close();
                    }
                });

                // OkHttp reports -1 when the server sends no length; if there is no body, the
                // NullPointerException skips this line and the length stays 0.
                response.setContentLength(result.body().contentLength());
            } catch (NullPointerException e) {
                //it may be that the server doesn't provide a body
                log.log(LogLevel.DEBUG, "No data returned");
            }

            // Records the version this request was built with, before validateHeaders can change
            // the instance's version.
            response.setApiVersion(this.apiVersion);

            Map<String, String> headers = parseHeaders(result.headers());
            response.setHeaders(headers);

            log.log(LogLevel.INFO, "Done setting response");

            // Runs after the response is filled in, so a version problem throws ApiErrorException
            // instead of returning the response; a version change here affects only later
            // requests, since this one was already sent.
            validateHeaders(headers);

            return response;

        } catch (SocketException | UnknownHostException | SocketTimeoutException ex) {
            // These catches, including the SSL ones below, must come before the IOException catch,
            // which is a supertype of all of them.
            throw new SocketErrorException(ex);
        } catch (SSLHandshakeException ex) {

            // Only a handshake failure caused by CertificateValidationException becomes a
            // certificate error; every other handshake failure is treated as a socket error.
            if (ex.getCause() != null && ex.getCause() instanceof CertificateValidationException) {
                throw new CertificateErrorException(ex.getMessage(),
                        (CertificateValidationException) ex.getCause());
            }

            throw new SocketErrorException(ex);

        } catch (SSLProtocolException e) {
            // we need to check if this is due to an issue with a expired or invalid certificate
            String msg = e.getMessage();

            // Alerts about the client certificate are recognised by text in the exception message:
            // either alert string maps to InvalidClientCertException, and anything else to
            // ServiceUnavailableException.
            if (msg.contains("SSLV3_ALERT_CERTIFICATE_UNKNOWN")) {
                throw new InvalidClientCertException("Invalid client certificate: " + msg, e);
            }

            if (msg.contains("TLSV1_ALERT_UNKNOWN_CA")) {
                throw new InvalidClientCertException("Invalid client certificate: " + msg, e);
            }

            throw new ServiceUnavailableException("Issue with REST request " + msg, e);
        } catch (IOException ex) {
            // An InvalidCertificateException cause becomes CertificateErrorException; every other
            // I/O failure, including one while reading headers, becomes
            // ServiceUnavailableException.
            if (ex.getCause() != null && ex.getCause() instanceof InvalidCertificateException) {
                throw new CertificateErrorException(ex.getMessage(),
                        (InvalidCertificateException) ex.getCause());
            }

            throw new ServiceUnavailableException("Issue with REST request " + ex.getMessage(), ex);
        }

    }

    /**
     * Resolves the request host, giving up after 10 seconds.
     */
    private void checkDns() throws SocketErrorException {

        // A new single-thread executor per call runs the lookup, so the wait can be bounded even
        // though InetAddress.getByName takes no timeout argument.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() throws UnknownHostException {

                // lookup address with alloted time window
                InetAddress.getByName(request.url().host());

                return null;

            }
        };

        Future<Void> future = executor.submit(task);

        try {
            // Every failure lands in the catch below: the timeout, an UnknownHostException wrapped
            // in ExecutionException, or an interrupt.
            future.get(10000, TimeUnit.MILLISECONDS); // wait only 10 seconds for a result
        } catch (Exception e) {

            if (e instanceof TimeoutException) {
                log.log(LogLevel.INFO, "DNS lookup timeout");
            }

            // The executor is shut down on this failure path and again on the success path below.
            future.cancel(true); // interrupt the effort if necessary
            executor.shutdownNow();
            throw new SocketErrorException("Issue with DNS lookup " + e.getMessage(), e);

        }

        executor.shutdownNow();

    }

    /**
     * For example, two Set-Cookie values a and b become the key set-cookie with the value a, b.
     */
    private Map<String, String> parseHeaders(Headers headers) {
        //header names case-insensitive, lowercase
        //if a header has multiple values, it is set to a comma delimited list of those values

        Map<String, String> responseHeaders = new HashMap<>();

        for(Map.Entry<String, List<String>> entry : headers.toMultimap().entrySet()) {

            StringBuilder value = new StringBuilder();
            value.append(entry.getValue().get(0));
            for(int i = 1; i < entry.getValue().size(); i++) {
                value.append(", ");
                value.append(entry.getValue().get(i));
            }

            responseHeaders.put(entry.getKey().toLowerCase(), value.toString());
        }

        return responseHeaders;
    }

    /**
     * Only the supported-API-versions header matters here. Otherwise the listed versions are
     * intersected with the range from API_110 to API_443, and the greatest common one under
     * RestApiVersion's ordering becomes current and is saved; an empty intersection throws
     * ApiErrorException. Example: if the current version is not API_443, lies in that range, and
     * is the only version listed, the intersection holds just it, last() equals it, and nothing is
     * saved.
     */
    private void validateHeaders(Map<String, String> headers) throws ApiErrorException {

        log.log(LogLevel.DEBUG, "Beginning response header validation");

        for (Map.Entry<String, String> header : headers.entrySet()) {
            log.log(LogLevel.DEBUG, "Header: %s Value: %s", header.getKey(), header.getValue());

            if ("x-hcpaw-supported-api-versions".equalsIgnoreCase(header.getKey())) {

                List<String> supportedVersionAsStrings
                        = Lists.newArrayList(Splitter.on(',').split(header.getValue()));
                // This is true for any current version other than API_443, even when that version
                // is listed.
                if (!supportedVersionAsStrings.contains(apiVersion.getVersionString())
                        || apiVersion != RestApiVersions.API_443) {
                    // Our version is not listed in the header, or it is not the newest supported one.

                    // Create a set of API versions from the supported range.
                    Set<RestApiVersion> supportedApiVersionsByServerSet =
                            RestApiVersion.getSupportedVersionSet(RestApiVersions.API_110,
                                    RestApiVersions.API_443);

                    // Create a set of API versions, from the given headerValue.
                    Set<RestApiVersion> supportedRestApiVersionsByClientSet = new HashSet<>();
                    // Splitter.on(',') does not trim, so in a value such as a, b the second string
                    // keeps its leading space before getValueFromVersionString sees it.
                    for (String strVersion : supportedVersionAsStrings) {
                        supportedRestApiVersionsByClientSet.add(
                                RestApiVersion.getValueFromVersionString(strVersion));
                    }

                    // Compare both sets.
                    Set<RestApiVersion> commonAPISet
                        = Sets.intersection(supportedApiVersionsByServerSet,
                        supportedRestApiVersionsByClientSet);

                    // TreeSet keeps the versions ordered.
                    TreeSet<RestApiVersion> restApiVersionTreeSet = new TreeSet<>(commonAPISet);

                    // An empty intersection fails the request even though the response itself was
                    // received.
                    if (restApiVersionTreeSet.isEmpty()) {
                        throw new ApiErrorException("HCP Anywhere Android Client does "
                                + "not support API version " + apiVersion.toString());
                    } else {
                        if (apiVersion != restApiVersionTreeSet.last()) {
                            apiVersion = restApiVersionTreeSet.last();
                            // Saving the version means later RestClient instances, which read it
                            // in their constructor, send it in their headers.
                            PrivatePreferences.getInstance(context).setRestApiVersion(apiVersion);
                        }
                    }

                }

                log.log(LogLevel.DEBUG, "Latest API version is %s", apiVersion);
            }
        }

        log.log(LogLevel.DEBUG, "Done validating response headers");
    }

    /**
     * buildRequest's switch handles every constant; a new constant would need a case there, or it
     * would go out as a GET, Request.Builder's default.
     */
    public enum HttpMethod {
        GET,
        POST,
        DELETE,
        PUT
    }

}
