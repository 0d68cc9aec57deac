package com.quanoren.aw.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.stub.server.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Test helper: the stand-in server on a free localhost port with its own root folder, a device on
 * Wi-Fi, and waits that keep the main looper running while the app's background work ends.
 */
public final class ServerFixture {

  public final StubServer server;
  public final File root;
  public final HcpAnywhereApplication app;

  public ServerFixture() throws Exception {
    this("");
  }

  /** A fixture whose server settings get the extra lines given ("key=value"). */
  public ServerFixture(String extraSettings) throws Exception {
    root = Files.createTempDirectory("stub-root").toFile();
    File settings = new File(root, "settings.properties");
    Files.write(settings.toPath(), (new String(Files.readAllBytes(new File(System.getProperty(
        "project.basedir"), "stubs/server/stub-server.properties").toPath()), "UTF-8")
        + "\n" + extraSettings + "\n").getBytes("UTF-8"));
    server = StubServer.start(0, root, settings);
    app = (HcpAnywhereApplication) RuntimeEnvironment.getApplication();
    setWifi(true);
  }

  /** A fixture whose user has signed in, with the transfer service bound. */
  public static ServerFixture signedIn() throws Exception {
    ServerFixture fixture = new ServerFixture();
    offMain(() -> {
      fixture.register();
      return null;
    });
    fixture.transferService();
    return fixture;
  }

  public String address() {
    return StubServer.HOST_NAME + ":" + server.getPort();
  }

  public void setWifi(boolean wifi) {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI
        : NetworkCapabilities.TRANSPORT_CELLULAR);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  public void trustServer() throws Exception {
    app.setServerCertificates(new X509Certificate[] {server.getCertificate()});
  }

  /** Trusts the server and signs alice in, as the sign-in screens do. */
  public void register() throws Exception {
    trustServer();
    app.registerDevice(app, address(), "alice", "alice-pass");
  }

  public File userFile(String path) {
    return new File(new File(root, "alice"), path);
  }

  public File write(String path, String content) throws Exception {
    File file = userFile(path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes("UTF-8"));
    return file;
  }

  public FileTransferService transferService() {
    waitUntil(() -> app.waitForFileTransferService(true) != null);
    return app.waitForFileTransferService(true);
  }

  /** Runs what the main looper has queued. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds (at most 20 s). */
  public static void waitUntil(BooleanSupplier condition) {
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (!condition.getAsBoolean()) {
      if (System.nanoTime() > end) {
        throw new AssertionError("timed out waiting");
      }
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Runs work off the main thread, as the app's tasks do, keeping the main looper running. */
  public static <T> T offMain(Callable<T> work) throws Exception {
    Object[] result = new Object[1];
    Exception[] failure = new Exception[1];
    Thread thread = new Thread(() -> {
      try {
        result[0] = work.call();
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    thread.start();
    waitUntil(() -> !thread.isAlive());
    if (failure[0] != null) {
      throw failure[0];
    }
    @SuppressWarnings("unchecked")
    T value = (T) result[0];
    return value;
  }

  public void close() {
    server.stop();
  }
}
