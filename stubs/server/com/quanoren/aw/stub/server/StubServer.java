/*
 * Stand-in for the app's file-sync-and-share server, for tests and local runs (it is not part of
 * the app). It serves, over HTTPS on localhost with a self-signed certificate it makes at start,
 * the REST API the app's client calls, doing the work on a folder on disk: each user's files live
 * in root/<user name>. JSON bodies are read and written with the app's own resource classes and
 * RestApi setup. Sign-in accepts the users of the settings file; certificate and SAML sign-in are
 * plain stand-ins that sign in the user the settings name for them.
 *
 * It answers to the name files.stub.test (stubs/host/hosts maps it to the loopback address).
 *
 * Start it alone with: StubServer <port> <root folder> <settings file>
 */
package com.quanoren.aw.stub.server;

import com.quanoren.aw.appserver.shared.resource.AuthConfig;
import com.quanoren.aw.appserver.shared.resource.AuthConfigFactor;
import com.quanoren.aw.appserver.shared.resource.AuthConfigs;
import com.quanoren.aw.appserver.shared.resource.AuthToken;
import com.quanoren.aw.appserver.shared.resource.Authentication;
import com.quanoren.aw.appserver.shared.resource.Client;
import com.quanoren.aw.appserver.shared.resource.ClientExportedSettings;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.FileSystem;
import com.quanoren.aw.appserver.shared.resource.FileSystems;
import com.quanoren.aw.appserver.shared.resource.Links;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;
import com.quanoren.aw.appserver.shared.resource.OfficeOnlineServerInfoResponse;
import com.quanoren.aw.appserver.shared.resource.Provider;
import com.quanoren.aw.appserver.shared.resource.Providers;
import com.quanoren.aw.appserver.shared.resource.RenameEntry;
import com.quanoren.aw.appserver.shared.resource.Search;
import com.quanoren.aw.appserver.shared.resource.SearchListing;
import com.quanoren.aw.appserver.shared.resource.ShareLinkRequest;
import com.quanoren.aw.appserver.shared.resource.ShareLinkResponse;
import com.quanoren.aw.appserver.shared.resource.User;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.auth.ErrorResponse;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.aw.commons.util.RestApi;
import com.quanoren.filenames.FileNames;
import com.quanoren.filenames.InvalidNameException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Runs an HTTPS server on the loopback address, with a fresh self-signed RSA key pair that the
 * JDK's keytool makes at start; it asks for client certificates but does not require them. One
 * handler takes every request and routes it by path and method. Sign-in paths issue UUID access
 * tokens, each mapped to a client record. Other /mobile/api/ paths first look up that record from
 * the Bearer token, then work on the files under root/<user name>, where a file's version is its
 * modification time in milliseconds. The settings file supplies the users, feature flags and
 * limits, and these can be changed while the server runs. A Failure is sent back as its status
 * with a JSON error code, any other exception becomes 400 invalid_request, and the exchange is
 * closed in every case.
 */
public final class StubServer {

  private static final String PREFIX = "x-hcpaw-";
  /** The name the server answers to; stubs/host/hosts points it at this machine. */
  public static final String HOST_NAME = "files.stub.test";
  private static final long FILE_SYSTEM_BASE = 100;

  private final File root;
  private final Properties settings;
  private final List<String> userNames = new ArrayList<>();
  private final Map<String, String> passwords = new HashMap<>();
  /** access token -> client id */
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  /** client id -> its record */
  private final Map<String, ClientRecord> clients = new ConcurrentHashMap<>();
  /** SAML init token -> user signed in at the identity provider stand-in (empty until then) */
  private final Map<String, String> samlSessions = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();
  private HttpsServer server;
  private X509Certificate certificate;

  private static final class ClientRecord {
    final String clientId;
    final String userName;
    String nickname;
    String version;
    String uniqueId;

    ClientRecord(String clientId, String userName) {
      this.clientId = clientId;
      this.userName = userName;
    }
  }

  /** An error reply: status and the error code of its JSON body. */
  private static final class Failure extends Exception {
    final int status;
    final String code;

    Failure(int status, String code) {
      super(code);
      this.status = status;
      this.code = code;
    }
  }

  private StubServer(File root, Properties settings) {
    this.root = root;
    this.settings = settings;
    for (String pair : settings.getProperty("users", "").split(",")) {
      String[] parts = pair.trim().split(":", 2);
      if (parts.length == 2) {
        userNames.add(parts[0]);
        passwords.put(parts[0], parts[1]);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 3) {
      System.err.println("usage: StubServer <port> <root folder> <settings file>");
      System.exit(2);
    }
    StubServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
    System.out.println("Stand-in server on https://" + HOST_NAME + ":" + server.getPort() + ", root " + args[1]);
  }

  /** Starts the server on localhost; port 0 takes a free port. */
  public static StubServer start(int port, File root, File settingsFile) throws Exception {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(settingsFile)) {
      settings.load(in);
    }
    StubServer stub = new StubServer(root, settings);
    stub.listen(port);
    return stub;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The server's self-signed certificate. */
  public X509Certificate getCertificate() {
    return certificate;
  }

  /** Changes a setting while the server runs, as an administrator would. */
  public void setSetting(String key, String value) {
    settings.setProperty(key, value);
  }

  /** Makes every access token issued so far unknown, as when sessions expire. */
  public void expireTokens() {
    tokens.clear();
  }

  public void stop() {
    server.stop(0);
  }

  private void listen(int port) throws Exception {
    File keyStoreFile = File.createTempFile("stub-server", ".p12");
    keyStoreFile.delete();
    keyStoreFile.deleteOnExit();
    char[] password = "stub-server".toCharArray();
    // The certificate is valid from now for 30 days, unless the settings move its start
    // ("certificateStartDate", keytool's -startdate form such as -60d) to make it expired.
    java.util.List<String> command = new ArrayList<>(java.util.Arrays.asList(
        System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
        "-dname", "CN=" + HOST_NAME, "-ext", "SAN=dns:" + HOST_NAME + ",dns:localhost", "-validity", "30",
        "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
        "-storepass", new String(password), "-keypass", new String(password)));
    if (settings.getProperty("certificateStartDate") != null) {
      command.add("-startdate");
      command.add(settings.getProperty("certificateStartDate"));
    }
    Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (keytool.waitFor() != 0) {
      throw new IOException("keytool failed: " + output);
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStoreFile)) {
      keyStore.load(in, password);
    }
    certificate = (X509Certificate) keyStore.getCertificate("server");
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password);
    // Client certificates are asked for, not required; the certificate sign-in stand-in accepts
    // any that is offered.
    TrustManager acceptAnyClient = new X509TrustManager() {
      @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
      @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
      @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), new TrustManager[] {acceptAnyClient}, random);

    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
      @Override
      public void configure(HttpsParameters params) {
        SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
        parameters.setWantClientAuth(true);
        params.setSSLParameters(parameters);
      }
    });
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stub-server");
      t.setDaemon(true);
      return t;
    }));
    server.start();
  }

  // ---------------------------------------------------------------------------------------------
  // Dispatch

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
      RestApiVersion version = requestVersion(ex);
      String supported = settings.getProperty("supportedApiVersions");
      if (supported != null) {
        ex.getResponseHeaders().add(PREFIX + "supported-api-versions", supported);
      }
      String method = ex.getRequestMethod();
      if (path.equals("/mobile/login/oauth/") && method.equals("POST")) {
        passwordLogin(ex, version);
      } else if (path.equals("/mobile/login/certificate/") && method.equals("POST")) {
        certificateLogin(ex, version);
      } else if (path.equals("/mobile/saml/clientInit")) {
        String initToken = UUID.randomUUID().toString();
        samlSessions.put(initToken, "");
        sendJson(ex, 200, version, AuthToken.create(initToken, 300, "Bearer", null, null));
      } else if (path.equals("/mobile/saml/redirect")) {
        samlRedirect(ex, query);
      } else if (path.equals("/mobile/saml/clientAuth") && method.equals("POST")) {
        samlLogin(ex, version);
      } else if (path.equals("/mobile/api/providers")) {
        sendJson(ex, 200, version, Providers.create(version, providers(version)));
      } else if (path.equals("/mobile/api/providers/configs")) {
        sendJson(ex, 200, version, AuthConfigs.create(version, authConfigs(version)));
      } else if (path.startsWith("/mobile/api/")) {
        ClientRecord client = authorize(ex);
        api(ex, version, client, path.substring("/mobile/api".length()), query);
      } else {
        throw new Failure(404, "not_found");
      }
    } catch (Failure f) {
      sendError(ex, f.status, f.code);
    } catch (Exception e) {
      sendError(ex, 400, "invalid_request");
    } finally {
      ex.close();
    }
  }

  private void api(HttpExchange ex, RestApiVersion version, ClientRecord client, String path,
      Map<String, String> query) throws Exception {
    String method = ex.getRequestMethod();
    String user = client.userName;
    String userId = userId(user);
    if (path.equals("/system/officeOnlineServer/info")) {
      sendJson(ex, 200, version, OfficeOnlineServerInfoResponse.create(version,
          flag("oosEnabled"), new ArrayList<>(), new ArrayList<>()));
    } else if (path.equals("/user/" + userId + "/profile")
        || path.equals("/system/clientExportedSettings")) {
      sendJson(ex, 200, version, exportedSettings(version));
    } else if (path.equals("/user/" + userId)) {
      long[] usage = usage(userRoot(user));
      sendJson(ex, 200, version, User.create(version, userId, user, number("quota"), usage[0],
          "1", user, flag("linkSharingEnabled"), new Links()));
    } else if (path.startsWith("/user/" + userId + "/client/")) {
      clientResource(ex, version, client, path.substring(("/user/" + userId + "/client/").length()));
    } else if (path.equals("/fileSystems") && method.equals("GET")) {
      long[] usage = usage(userRoot(user));
      FileSystem fileSystem = FileSystem.create(version, null, null, fileSystemId(user),
          Long.valueOf(userId), usage[0], usage[1], usage[2], 1, "PRIVATE", "ACTIVE", 0, "OWNER",
          null, null);
      sendJson(ex, 200, version, FileSystems.create(version, Collections.singletonList(fileSystem)));
    } else if (path.startsWith("/fileSystems/" + fileSystemId(user))) {
      String remote = path.substring(("/fileSystems/" + fileSystemId(user)).length());
      files(ex, version, user, remote.isEmpty() ? "/" : remote, query);
    } else {
      throw new Failure(404, "not_found");
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Sign-in

  private void passwordLogin(HttpExchange ex, RestApiVersion version) throws Exception {
    Authentication auth = Authentication.create(RestApiVersion.VERSION_443, reader(ex));
    Authentication.AuthenticationV200 login = (Authentication.AuthenticationV200) auth;
    String expected = passwords.get(login.getUsername());
    if (expected == null || !expected.equals(login.getPassword())) {
      throw new Failure(401, "invalid_token");
    }
    issueToken(ex, version, login.getUsername(), login);
  }

  private void certificateLogin(HttpExchange ex, RestApiVersion version) throws Exception {
    Authentication.AuthenticationV200 login = (Authentication.AuthenticationV200)
        Authentication.create(RestApiVersion.VERSION_443, reader(ex));
    boolean hasCertificate;
    try {
      hasCertificate = ((HttpsExchange) ex).getSSLSession().getPeerCertificates().length > 0;
    } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
      hasCertificate = false;
    }
    if (!hasCertificate) {
      // No body: the client supplies the error itself for an empty certificate-login reply.
      ex.sendResponseHeaders(401, -1);
      return;
    }
    issueToken(ex, version, settings.getProperty("certificateUser"), login);
  }

  private void samlRedirect(HttpExchange ex, Map<String, String> query) throws IOException {
    // The identity provider stand-in: it signs in the SAML user for the init token it is given,
    // then sends the browser on to the app's return link.
    String initToken = query.get("token");
    if (initToken != null && samlSessions.containsKey(initToken)) {
      samlSessions.put(initToken, settings.getProperty("samlUser"));
      ex.getResponseHeaders().set("Location", settings.getProperty("samlReturnLink"));
      ex.sendResponseHeaders(302, -1);
      return;
    }
    String page = "<html><body><p>Unknown sign-in request.</p></body></html>";
    byte[] body = page.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("content-type", "text/html; charset=utf-8");
    ex.sendResponseHeaders(200, body.length);
    ex.getResponseBody().write(body);
  }

  private void samlLogin(HttpExchange ex, RestApiVersion version) throws Exception {
    Authentication.AuthenticationV200 login = (Authentication.AuthenticationV200)
        Authentication.create(RestApiVersion.VERSION_443, reader(ex));
    String user = login.getInitialToken() == null ? null : samlSessions.remove(login.getInitialToken());
    if (user == null || user.isEmpty()) {
      throw new Failure(401, "invalid_token");
    }
    issueToken(ex, version, user, login);
  }

  private void issueToken(HttpExchange ex, RestApiVersion version, String user,
      Authentication.AuthenticationV200 login) throws IOException {
    ClientRecord client = login.getClientId() != null ? clients.get(login.getClientId()) : null;
    if (client == null || !client.userName.equals(user)) {
      client = new ClientRecord(UUID.randomUUID().toString(), user);
      clients.put(client.clientId, client);
    }
    client.nickname = login.getClientNickname();
    client.version = login.getVersion();
    client.uniqueId = login.getUniqueId();
    String token = UUID.randomUUID().toString();
    tokens.put(token, client.clientId);
    ex.getResponseHeaders().add(PREFIX + "system-id", settings.getProperty("systemId", "stub"));
    sendJson(ex, 200, version, AuthToken.create(token, 3600, "Bearer", userId(user), client.clientId));
  }

  private ClientRecord authorize(HttpExchange ex) throws Failure {
    String header = ex.getRequestHeaders().getFirst("authorization");
    String clientId = header != null && header.startsWith("Bearer ")
        ? tokens.get(header.substring("Bearer ".length())) : null;
    ClientRecord client = clientId != null ? clients.get(clientId) : null;
    if (client == null) {
      throw new Failure(401, "invalid_token");
    }
    // An administrator can stop the app's clients from connecting ("clientNotAllowed").
    if (flag("clientNotAllowed")) {
      throw new Failure(403, "client_not_allowed");
    }
    return client;
  }

  private void clientResource(HttpExchange ex, RestApiVersion version, ClientRecord client,
      String clientId) throws Exception {
    if (!clientId.equals(client.clientId)) {
      throw new Failure(403, "client_not_found");
    }
    switch (ex.getRequestMethod()) {
      case "DELETE":
        clients.remove(client.clientId);
        tokens.values().removeIf(client.clientId::equals);
        sendJson(ex, 200, version, null);
        return;
      case "POST":
        Client update = Client.create(version, ex.getRequestBody());
        client.nickname = update.getClientNickname();
        client.version = update.getVersion();
        break;
      default:
        break;
    }
    sendJson(ex, 200, version, Client.create(version, userId(client.userName), client.clientId,
        client.nickname, client.uniqueId, "ACTIVE", "Android", client.version, false,
        client.version, false, "1", new Links()));
  }

  // ---------------------------------------------------------------------------------------------
  // Settings the app reads

  private List<Provider> providers(RestApiVersion version) throws ResourceJsonException {
    List<Provider> list = new ArrayList<>();
    for (String item : settings.getProperty("providers", "").split(",")) {
      String[] parts = item.trim().split(":");
      if (parts.length == 3) {
        list.add(Provider.create(version, parts[0], parts[1], parts[2]));
      }
    }
    return list;
  }

  private List<AuthConfig> authConfigs(RestApiVersion version) throws ResourceJsonException {
    List<AuthConfig> list = new ArrayList<>();
    int id = 1;
    for (String item : settings.getProperty("authConfigs", "").split(";")) {
      String[] parts = item.trim().split(":");
      if (parts.length == 4) {
        long priority = Long.parseLong(parts[3]);
        // Each configuration's one factor is its default method, which priority 1 marks.
        AuthConfigFactor factor = AuthConfigFactor.create(version, Integer.toString(id++), parts[1],
            parts[0], parts[2], 1L);
        list.add(AuthConfig.create(version, parts[0], priority, Collections.singletonList(factor)));
      }
    }
    return list;
  }

  private ClientExportedSettings exportedSettings(RestApiVersion version) {
    return ClientExportedSettings.create(version, 1, 1,
        flag("linkSharingEnabled"), flag("publicSharingEnabled"), flag("uploadSharingEnabled"),
        flag("publicUploadSharingEnabled"), flag("allowLinksWithoutExpiration"),
        (int) number("maxDaysToShare"), (int) number("defaultDaysToShare"), 10, number("quota"),
        255, false, flag("mdmForcePin"), (int) number("mdmMinLength"),
        flag("mdmRequireAlphanumeric"), false, false, false, false, 0, "", false, 0, true, true,
        false, true, true, false, flag("sharingDefaultLinkTypePublic"),
        settings.getProperty("blacklistedFileExtensions", ""), false, new HashSet<>(), false,
        new HashSet<>(), (short) 0, new HashSet<>(), false, false, false, false, false,
        ClientExportedSettings.OutlookClientConvertAttachmentSettings.ASK, false, "", false,
        ClientExportedSettings.OutlookClientCollisionResolutionSettings.ASK, false, 0L, false,
        flag("requireAccessCodeOnPublicLinks"), flag("requireAccessCodeOnAllLinks"),
        flag("editSharingEnabled"),
        ClientExportedSettings.MDMAndroidPasswordComplexitySettings.valueOf(
            settings.getProperty("mdmPasswordComplexity", "LOW")),
        flag("mdmForcePin"), (int) number("mdmMinLength"), flag("mdmRequireAlphanumeric"));
  }

  // ---------------------------------------------------------------------------------------------
  // Files

  private void files(HttpExchange ex, RestApiVersion version, String user, String remote,
      Map<String, String> query) throws Exception {
    File file = resolve(user, remote);
    String type = query.get("type");
    String method = ex.getRequestMethod();
    if (method.equals("POST") && "listing".equals(type)) {
      listing(ex, version, user, remote, file);
    } else if (method.equals("POST") && "search".equals(type)) {
      search(ex, version, user, file);
    } else if (method.equals("POST") && "rename".equals(type)) {
      rename(ex, version, user, remote, file, query);
    } else if (method.equals("PUT") && "directory".equals(type)) {
      createFolder(ex, version, user, remote, file);
    } else if (method.equals("PUT") && "link".equals(type)) {
      shareLink(ex, version, file);
    } else if (method.equals("PUT")) {
      upload(ex, version, user, remote, file, query);
    } else if (method.equals("DELETE")) {
      delete(ex, version, remote, file, query);
    } else if (method.equals("GET") && "true".equals(query.get("data"))) {
      download(ex, file);
    } else if (method.equals("GET")) {
      requireExists(file);
      sendJson(ex, 200, version, entry(version, user, file));
    } else {
      throw new Failure(400, "invalid_request");
    }
  }

  private void listing(HttpExchange ex, RestApiVersion version, String user, String remote,
      File dir) throws Exception {
    requireExists(dir);
    if (!dir.isDirectory()) {
      ex.getResponseHeaders().add(PREFIX + "file-modtime", Long.toString(dir.lastModified()));
      throw new Failure(400, "invalid_path");
    }
    ListingRequest request = ListingRequest.create(version, reader(ex));
    List<File> children = children(dir);
    Comparator<File> byName = Comparator.comparing((File f) -> !f.isDirectory())
        .thenComparing(f -> f.getName().toLowerCase(Locale.ROOT));
    children.sort(request.getSortBy() == ListingRequest.SortBy.MODIFY_DATE
        ? Comparator.comparingLong(File::lastModified).reversed().thenComparing(byName) : byName);
    int offset = request.getPageToken() == null ? 0 : Integer.parseInt(request.getPageToken());
    int max = request.getMaxResults() == null ? 100 : request.getMaxResults();
    int end = Math.min(children.size(), offset + max);
    List<Entry> entries = new ArrayList<>();
    for (File child : children.subList(Math.min(offset, end), end)) {
      entries.add(entry(version, user, child));
    }
    String pageToken = end < children.size() ? Integer.toString(end) : null;
    sendJson(ex, 200, version, Listing.create(version, version(dir), remote,
        entry(version, user, dir), entries, pageToken));
  }

  private void search(HttpExchange ex, RestApiVersion version, String user, File dir)
      throws Exception {
    requireExists(dir);
    Search search = Search.create(version, reader(ex));
    String criterion = search.getCriterion().toLowerCase(Locale.ROOT);
    int max = search.getMaxSearchResults() == null ? 100 : search.getMaxSearchResults();
    List<Entry> found = new ArrayList<>();
    List<File> pending = new ArrayList<>(children(dir));
    while (!pending.isEmpty() && found.size() < max) {
      File next = pending.remove(0);
      if (next.getName().toLowerCase(Locale.ROOT).contains(criterion)) {
        found.add(entry(version, user, next));
      }
      if (next.isDirectory()) {
        pending.addAll(children(next));
      }
    }
    sendJson(ex, 200, version, SearchListing.create(version, found));
  }

  private void createFolder(HttpExchange ex, RestApiVersion version, String user, String remote,
      File dir) throws Exception {
    validateName(dir.getName());
    requireExists(dir.getParentFile());
    if (dir.exists()) {
      throw new Failure(409, "conflict");
    }
    if (!dir.mkdir()) {
      throw new Failure(500, "server_error");
    }
    sendJson(ex, 201, version, entry(version, user, dir));
  }

  private void rename(HttpExchange ex, RestApiVersion version, String user, String remote,
      File file, Map<String, String> query) throws Exception {
    requireExists(file);
    requireVersion(file, query.get("version"));
    RenameEntry rename = RenameEntry.createFromInputStream(version, reader(ex));
    String targetPath = rename.getLink().getUri();
    File target = resolve(user, targetPath);
    validateName(target.getName());
    if (target.exists()) {
      throw new Failure(409, "conflict");
    }
    if ("true".equals(query.get("createParents"))) {
      target.getParentFile().mkdirs();
    }
    requireExists(target.getParentFile());
    Files.move(file.toPath(), target.toPath());
    sendJson(ex, 200, version, entry(version, user, target));
  }

  private void delete(HttpExchange ex, RestApiVersion version, String remote, File file,
      Map<String, String> query) throws Exception {
    requireExists(file);
    if (remote.equals("/")) {
      throw new Failure(400, "invalid_path");
    }
    requireVersion(file, query.get("version"));
    if (file.isDirectory() && children(file).size() > 0 && !"true".equals(query.get("recursive"))) {
      throw new Failure(409, "directory_not_empty");
    }
    deleteTree(file);
    sendJson(ex, 200, version, null);
  }

  private void download(HttpExchange ex, File file) throws Exception {
    requireExists(file);
    if (file.isDirectory()) {
      throw new Failure(400, "invalid_path");
    }
    String version = version(file);
    ex.getResponseHeaders().add(PREFIX + "file-modtime", Long.toString(file.lastModified()));
    ex.getResponseHeaders().add(PREFIX + "file-version", version);
    ex.getResponseHeaders().add(PREFIX + "share-level", "PRIVATE");
    if (version.equals(ex.getRequestHeaders().getFirst("if-none-match"))) {
      ex.sendResponseHeaders(304, -1);
      return;
    }
    ex.getResponseHeaders().add(PREFIX + "file-hash", hash(file));
    ex.getResponseHeaders().set("content-type", "application/octet-stream");
    ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
    try (OutputStream out = ex.getResponseBody()) {
      Files.copy(file.toPath(), out);
    }
  }

  private void upload(HttpExchange ex, RestApiVersion version, String user, String remote,
      File file, Map<String, String> query) throws Exception {
    validateName(file.getName());
    requireExists(file.getParentFile());
    if (file.isDirectory()) {
      throw new Failure(409, "type_collision");
    }
    String extension = file.getName().contains(".")
        ? file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
    for (String blocked : settings.getProperty("blacklistedFileExtensions", "").split(",")) {
      if (!extension.isEmpty() && extension.equals(blocked.trim().toLowerCase(Locale.ROOT))) {
        throw new Failure(400, "content_blacklist");
      }
    }
    if (file.exists()) {
      String expected = query.get("version");
      if (expected == null || !expected.equals(version(file))) {
        throw new Failure(409, "conflict");
      }
    }
    String hash = query.get("hash");
    long size = Long.parseLong(query.getOrDefault("size", "-1"));
    File staged = File.createTempFile("upload", ".part", root);
    try {
      if ("optimistic".equals(query.get("type"))) {
        File known = findContent(userRoot(user), hash, size);
        if (known == null) {
          throw new Failure(404, "not_found");
        }
        Files.copy(known.toPath(), staged.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } else {
        try (InputStream in = ex.getRequestBody()) {
          Files.copy(in, staged.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (staged.length() != size) {
          throw new Failure(400, "size_mismatch");
        }
        if (hash != null && !hash.equalsIgnoreCase(hash(staged))) {
          throw new Failure(400, "hash_mismatch");
        }
      }
      Files.move(staged.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      staged.delete();
    }
    String mtime = query.get("mtime");
    file.setLastModified(mtime != null ? Long.parseLong(mtime) : System.currentTimeMillis());
    sendJson(ex, 201, version, entry(version, user, file));
  }

  private void shareLink(HttpExchange ex, RestApiVersion version, File file) throws Exception {
    requireExists(file);
    ShareLinkRequest request = ShareLinkRequest.create(version, reader(ex));
    ShareLinkRequest.PermissionType permission = request.getPermission();
    if (!flag("linkSharingEnabled")) {
      throw new Failure(403, "sharing_not_enabled");
    }
    boolean anonymous = Boolean.TRUE.equals(request.isAnonymous());
    boolean upload = permission != null && permission.name().contains("WRITE");
    boolean edit = permission != null && permission.name().contains("EDIT");
    if (anonymous && !flag("publicSharingEnabled")) {
      throw new Failure(403, "public_sharing_disabled");
    }
    if (upload && !flag(anonymous ? "publicUploadSharingEnabled" : "uploadSharingEnabled")) {
      throw new Failure(501, anonymous ? "public_upload_sharing_disabled" : "upload_sharing_not_enabled");
    }
    if (edit && !flag("editSharingEnabled")) {
      throw new Failure(501, "edit_sharing_not_enabled");
    }
    Integer lifetime = request.getLifetime();
    if ((lifetime == null && !flag("allowLinksWithoutExpiration"))
        || (lifetime != null && (lifetime < 1 || lifetime > number("maxDaysToShare")))) {
      throw new Failure(400, "sharing_lifetime_invalid");
    }
    String link = "https://" + HOST_NAME + ":" + getPort() + "/link/" + Long.toHexString(random.nextLong());
    ShareLinkResponse response;
    if (Boolean.TRUE.equals(request.isAccessCodeRequested())
        || flag("requireAccessCodeOnAllLinks")
        || (anonymous && flag("requireAccessCodeOnPublicLinks"))) {
      String accessCode = String.format("%06d", random.nextInt(1000000));
      response = ShareLinkResponse.createLinkWithAccessCode(version, lifetime, anonymous, link,
          accessCode, permission);
    } else {
      response = ShareLinkResponse.createLinkWithNoAccessCode(version, lifetime, anonymous, link,
          permission);
    }
    sendJson(ex, 201, version, response);
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers

  private Entry entry(RestApiVersion version, String user, File file) throws Exception {
    String remote = remotePath(user, file);
    boolean directory = file.isDirectory();
    File parent = file.getParentFile();
    String parentRemote = remote.equals("/") ? null : remotePath(user, parent);
    return Entry.create(version, directory ? Entry.EntryType.DIRECTORY : Entry.EntryType.FILE,
        directory ? Entry.DirectoryType.DIRECTORY : null, Entry.ShareLevel.PRIVATE, remote,
        version(file), new Links(), file.lastModified(), file.lastModified(),
        directory ? null : file.length(), directory ? null : hash(file), false, false, false,
        null, Entry.Access.COLLABORATOR, file.lastModified(), false, uniqueId(remote),
        parentRemote == null ? null : uniqueId(parentRemote));
  }

  private File userRoot(String user) {
    File dir = new File(root, user);
    dir.mkdirs();
    return dir;
  }

  private File resolve(String user, String remote) throws Failure {
    File base = userRoot(user);
    File file = new File(base, remote);
    try {
      String canonical = file.getCanonicalPath();
      if (!canonical.equals(base.getCanonicalPath())
          && !canonical.startsWith(base.getCanonicalPath() + File.separator)) {
        throw new Failure(400, "invalid_path");
      }
      return new File(canonical);
    } catch (IOException e) {
      throw new Failure(400, "invalid_path");
    }
  }

  private String remotePath(String user, File file) throws IOException {
    String base = userRoot(user).getCanonicalPath();
    String path = file.getCanonicalPath().substring(base.length()).replace(File.separatorChar, '/');
    return path.isEmpty() ? "/" : path;
  }

  private static void requireExists(File file) throws Failure {
    if (file == null || !file.exists()) {
      throw new Failure(404, "not_found");
    }
  }

  private static void requireVersion(File file, String expected) throws Failure {
    if (file.isFile() && expected != null && !expected.equals(version(file))) {
      throw new Failure(409, "conflict");
    }
  }

  private static void validateName(String name) throws Failure {
    try {
      FileNames.validate(name);
    } catch (InvalidNameException e) {
      throw new Failure(400, "invalid_path");
    }
  }

  private static String version(File file) {
    return Long.toString(file.lastModified());
  }

  private static String uniqueId(String remote) {
    return UUID.nameUUIDFromBytes(remote.getBytes(StandardCharsets.UTF_8)).toString();
  }

  private static List<File> children(File dir) {
    File[] files = dir.listFiles();
    List<File> list = new ArrayList<>();
    if (files != null) {
      for (File f : files) {
        if (!f.getName().endsWith(".part")) {
          list.add(f);
        }
      }
    }
    return list;
  }

  private File findContent(File dir, String hash, long size) throws IOException {
    for (File child : children(dir)) {
      if (child.isDirectory()) {
        File found = findContent(child, hash, size);
        if (found != null) {
          return found;
        }
      } else if (child.length() == size && hash != null && hash.equalsIgnoreCase(hash(child))) {
        return child;
      }
    }
    return null;
  }

  /** Bytes used, file count and folder count below dir. */
  private static long[] usage(File dir) {
    long[] totals = new long[3];
    for (File child : children(dir)) {
      if (child.isDirectory()) {
        long[] sub = usage(child);
        totals[0] += sub[0];
        totals[1] += sub[1];
        totals[2] += sub[2] + 1;
      } else {
        totals[0] += child.length();
        totals[1]++;
      }
    }
    return totals;
  }

  private static void deleteTree(File file) throws IOException {
    for (File child : children(file)) {
      deleteTree(child);
    }
    Files.delete(file.toPath());
  }

  static String hash(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-384");
      byte[] buffer = new byte[65536];
      int n;
      while ((n = in.read(buffer)) > 0) {
        digest.update(buffer, 0, n);
      }
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest()) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  private String userId(String user) {
    return Integer.toString(userNames.indexOf(user) + 1);
  }

  private long fileSystemId(String user) {
    return FILE_SYSTEM_BASE + userNames.indexOf(user);
  }

  private boolean flag(String key) {
    return Boolean.parseBoolean(settings.getProperty(key, "false"));
  }

  private long number(String key) {
    return Long.parseLong(settings.getProperty(key, "0").trim());
  }

  private static RestApiVersion requestVersion(HttpExchange ex) {
    String header = ex.getRequestHeaders().getFirst(PREFIX + "api-version");
    RestApiVersion version = header == null ? RestApiVersion.UNSET
        : RestApiVersion.getValueFromVersionString(header);
    return version == RestApiVersion.UNSET ? RestApi.defaultVersion : version;
  }

  private static Map<String, String> parseQuery(String raw) {
    Map<String, String> query = new LinkedHashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
            URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  private static InputStreamReader reader(HttpExchange ex) {
    return new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8);
  }

  private static void sendJson(HttpExchange ex, int status, RestApiVersion version, Object body)
      throws IOException {
    byte[] bytes = (body == null ? "{}" : RestApi.serialize(version, body))
        .getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("content-type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
  }

  private static void sendError(HttpExchange ex, int status, String code) throws IOException {
    byte[] bytes = RestApi.serialize(RestApi.defaultVersion, new ErrorResponse(code))
        .getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("content-type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    ex.getResponseBody().write(bytes);
  }
}
