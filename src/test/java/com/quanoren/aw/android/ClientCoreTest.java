/*
 * Drives sign-in and server trust through the application against a StubServer that setUp starts
 * fresh for each test and tearDown stops. One test checks what registration stores in
 * PrivatePreferences and that the session outlives reloads. Another checks that a wrong password
 * leaves the app unconfigured. The last checks that a server is refused until its certificate is
 * trusted.
 */
package com.quanoren.aw.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.CertificateErrorException;
import com.quanoren.aw.android.api.error.VersionedApiException;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client core driven through the application class against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ClientCoreTest {

  private ServerFixture fixture;

  @Before
  public void setUp() throws Exception {
    fixture = new ServerFixture();
  }

  @After
  public void tearDown() {
    fixture.close();
  }

  @Test
  public void registersWithPasswordAndStoresTheSession() throws Exception {
    ServerFixture.offMain(() -> {
      fixture.register();
      return null;
    });
    PrivatePreferences prefs = PrivatePreferences.getInstance(fixture.app);
    assertEquals(fixture.address(), prefs.getAwServer());
    assertEquals("1", prefs.getUserId());
    assertEquals(100L, prefs.getFileSystemId());
    assertTrue(prefs.hasAuthToken());
    assertEquals("alice", prefs.getUserName());
    String stored = fixture.app.getSharedPreferences("PrivatePreferences", Context.MODE_PRIVATE)
        .getString("authToken", null);
    assertNotNull(stored);
    // The token in the shared preferences file must differ from the one getAuthToken() returns, so
    // it is not stored as given.
    assertNotEquals(prefs.getAuthToken(), stored);
    assertTrue(prefs.isConfigured());

    // An update from a release numbered 10 or higher, then a plain restart, keep the session.
    fixture.app.getSharedPreferences("PrivatePreferences", Context.MODE_PRIVATE).edit()
        .putString("versionName", "10.0.0.0").commit();
    // Each restarted() call drops the singleton, so token and user name must be read back from
    // storage on every call and still match.
    String token = prefs.getAuthToken();
    assertEquals(token, restarted().getAuthToken());
    assertEquals(token, restarted().getAuthToken());
    assertEquals("alice", restarted().getUserName());
  }

  /** The preferences as a new process of the app reads them. */
  private PrivatePreferences restarted() throws Exception {
    // Clears the static field by reflection so that getInstance builds a new object; this depends
    // on the field keeping the name instance.
    Field instance = PrivatePreferences.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    return PrivatePreferences.getInstance(fixture.app);
  }

  @Test
  public void wrongPasswordEndsInInvalidToken() throws Exception {
    fixture.trustServer();
    try {
      ServerFixture.offMain(() -> {
        // Called directly instead of through register(), so the wrong password reaches a server
        // whose certificate is already trusted.
        fixture.app.registerDevice(fixture.app, fixture.address(), "alice", "wrong");
        return null;
      });
      fail("signed in with a wrong password");
    } catch (VersionedApiException e) {
      assertEquals("invalid_token", e.getErrorKey());
    }
    assertFalse(PrivatePreferences.getInstance(fixture.app).isConfigured());
  }

  @Test
  public void untrustedCertificateIsRefusedUntilItsChainIsStored() throws Exception {
    try {
      // No trustServer() yet, so this call must throw CertificateErrorException; the empty catch
      // is the passing case.
      ServerFixture.offMain(() -> fixture.app.getProviders(fixture.app, fixture.address()));
      fail("an untrusted server was accepted");
    } catch (CertificateErrorException expected) {
    }
    fixture.trustServer();
    // After trusting, the same call must succeed and return a list of two.
    assertEquals(2, ServerFixture.offMain(
        () -> fixture.app.getProviders(fixture.app, fixture.address())).size());
  }
}
