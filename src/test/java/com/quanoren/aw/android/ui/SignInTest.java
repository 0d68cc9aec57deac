/*
 * Robolectric tests drive the app's start screens against a ServerFixture, from the server address
 * through to a folder listing. Before each test, setUp puts two files on the fixture's server, and
 * tearDown closes the fixture afterwards. The public static signIn is a helper for password
 * sign-in: it accepts the server certificate, keeps the password configuration and enters the
 * user's credentials. chooseConfiguration takes the same path up to the provider screen and then
 * picks another configuration, for the certificate and single sign-on tests. Two more tests check
 * what is shown for an expired certificate and for a wrong password.
 */
package com.quanoren.aw.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ServerFixture;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;
import com.quanoren.aw.android.ui.activity.RegistrationActiveDirectoryActivity;
import com.quanoren.aw.android.ui.activity.RegistrationActivity;
import com.quanoren.aw.android.ui.activity.RegistrationSelectProviderActivity;
import com.quanoren.aw.android.ui.activity.ViewInvalidCertificateActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start and sign-in with user name and password, on screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

  /**
   * A new fixture is made for each test and closed in tearDown.
   */
  private ServerFixture fixture;

  @Before
  public void setUp() throws Exception {
    fixture = new ServerFixture();
    // This creates a "Reports" folder next to readme.txt in the root, and the first test expects
    // to see both.
    fixture.write("Reports/q1.txt", "numbers");
    fixture.write("readme.txt", "hello");
  }

  @After
  public void tearDown() {
    fixture.close();
  }

  /** Signs in through the screens, from the launcher to the folder listing. */
  public static DirectoryListingActivity signIn(ServerFixture fixture, String password) {
    RegistrationActivity start = Screens.launch(RegistrationActivity.class);
    Button ok = start.findViewById(R.id.btnOK);
    // OK stays disabled while the server field is empty. Entering the address enables it, and it
    // is disabled again right after the click.
    assertFalse(ok.isEnabled());
    ((EditText) start.findViewById(R.id.txtServer)).setText(fixture.address());
    assertTrue(ok.isEnabled());
    ok.performClick();
    assertFalse(ok.isEnabled());

    Dialog certificate = Screens.awaitDialog(null);
    // The server certificate is shown first. Its subject must name the fixture's host, and
    // accepting it leads to the provider screen.
    assertTrue(Screens.text(certificate).contains("CN=files.stub.test"));
    Screens.pressPositive(certificate);

    RegistrationSelectProviderActivity providers =
        Screens.awaitStarted(start, RegistrationSelectProviderActivity.class);
    Spinner configurations = providers.findViewById(R.id.configurationSpinner);
    // The password configuration is the one already selected, so pressing OK alone chooses it.
    assertEquals("Password sign-in", configurations.getSelectedItem().toString());
    providers.findViewById(R.id.btnOK).performClick();

    RegistrationActiveDirectoryActivity login =
        Screens.awaitStarted(providers, RegistrationActiveDirectoryActivity.class);
    ((EditText) login.findViewById(R.id.txtUsername)).setText("alice");
    ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
    login.findViewById(R.id.btnRegister).performClick();
    // Only "alice-pass" is expected to reach the listing. Any other password returns null once
    // Register is pressed, and the caller then checks the error dialog, as
    // wrongPasswordShowsItsError does.
    if (!password.equals("alice-pass")) {
      return null;
    }
    return Screens.awaitStarted(login, DirectoryListingActivity.class);
  }

  @Test
  public void signsInAndShowsTheRootFolder() {
    DirectoryListingActivity listing = signIn(fixture, "alice-pass");
    ListView list = listing.findViewById(R.id.listoffiles);
    // Waits for readme.txt to appear before checking for Reports, because the listing fills in
    // some time after the screen opens.
    ServerFixture.waitUntil(() -> Screens.text(list).contains("readme.txt"));
    assertTrue(Screens.text(list).contains("Reports"));

    // A second launch of the start screen after sign-in must lead straight to the listing, which
    // shows the registration was kept.
    RegistrationActivity again = Screens.launch(RegistrationActivity.class);
    Screens.awaitStarted(again, DirectoryListingActivity.class);
  }

  /** Goes to the provider screen and presses OK on the named sign-in configuration. */
  private RegistrationSelectProviderActivity chooseConfiguration(String name) {
    RegistrationActivity start = Screens.launch(RegistrationActivity.class);
    ((EditText) start.findViewById(R.id.txtServer)).setText(fixture.address());
    start.findViewById(R.id.btnOK).performClick();
    Screens.pressPositive(Screens.awaitDialog(null));
    RegistrationSelectProviderActivity providers =
        Screens.awaitStarted(start, RegistrationSelectProviderActivity.class);
    Spinner configurations = providers.findViewById(R.id.configurationSpinner);
    // Selects the item whose text matches name. If several match, the last one wins, and if none
    // match, the selection stays as it was.
    for (int i = 0; i < configurations.getCount(); i++) {
      if (configurations.getItemAtPosition(i).toString().equals(name)) {
        configurations.setSelection(i);
      }
    }
    // Idles between changing the selection and pressing OK.
    ServerFixture.idle();
    providers.findViewById(R.id.btnOK).performClick();
    return providers;
  }

  @Test
  public void signsInWithTheDevicesClientCertificate() {
    RegistrationSelectProviderActivity providers = chooseConfiguration("Certificate sign-in");
    // Certificate sign-in needs no credential screen: the listing opens straight from the provider
    // screen.
    DirectoryListingActivity listing = Screens.awaitStarted(providers, DirectoryListingActivity.class);
    Screens.awaitRow(listing, "readme.txt");
  }

  @Test
  public void signsInThroughTheIdentityProviderInTheBrowser() throws Exception {
    RegistrationSelectProviderActivity providers = chooseConfiguration("Single sign-on");
    // Single sign-on starts an ACTION_VIEW intent for the browser instead of a screen of the app.
    Intent browser = Screens.awaitNextStarted(providers);
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // The browser's side: it opens the page, where the identity provider signs the user in and
    // sends the browser on to the app's return link.
    javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
    // An empty PKCS12 store that holds only the fixture server's certificate. The HTTP client
    // therefore accepts that server's TLS certificate.
    java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("server", fixture.server.getCertificate());
    javax.net.ssl.TrustManagerFactory factory = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
    factory.init(trust);
    ssl.init(null, factory.getTrustManagers(), null);
    java.net.http.HttpResponse<String> page = java.net.http.HttpClient.newBuilder().sslContext(ssl).build()
        .send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(browser.getDataString())).build(),
            java.net.http.HttpResponse.BodyHandlers.ofString());
    // A 302 means the identity provider has sent the browser on. Its Location header is the app's
    // return link.
    assertEquals(302, page.statusCode());

    // The browser hands the link on to the app that answers it.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(page.headers().firstValue("Location").get()))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    // The package manager finds the activity that handles the link, the way the system would, and
    // that activity is launched with the intent aimed at it explicitly.
    ActivityInfo answer = fixture.app.getPackageManager()
        .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
    Activity back = Screens.launch(Class.forName(answer.name).asSubclass(Activity.class),
        link.setClassName(answer.packageName, answer.name));
    // Pressing OK on the return screen finishes the sign-in and opens the listing.
    back.findViewById(R.id.btnOK).performClick();
    DirectoryListingActivity listing = Screens.awaitStarted(back, DirectoryListingActivity.class);
    Screens.awaitRow(listing, "readme.txt");
  }

  @Test
  public void anExpiredCertificateIsShownAsInvalid() throws Exception {
    // A separate fixture whose certificate the app must report as expired. It is closed in
    // finally, so a failing assertion still shuts it down.
    ServerFixture expired = new ServerFixture("certificateStartDate=-60d");
    try {
      RegistrationActivity start = Screens.launch(RegistrationActivity.class);
      ((EditText) start.findViewById(R.id.txtServer)).setText(expired.address());
      start.findViewById(R.id.btnOK).performClick();
      Dialog invalid = Screens.awaitDialog(null);
      assertTrue(Screens.text(invalid).contains("expired"));
      // The neutral button leads to the certificate details screen, which must show the subject.
      Screens.press(invalid, android.content.DialogInterface.BUTTON_NEUTRAL);
      ViewInvalidCertificateActivity details = Screens.awaitStarted(start, ViewInvalidCertificateActivity.class);
      ServerFixture.waitUntil(() -> Screens.text(details.getWindow().getDecorView()).contains("CN=files.stub.test"));
    } finally {
      expired.close();
    }
  }

  @Test
  public void wrongPasswordShowsItsError() {
    // The helper returns null here; what matters is the error dialog's text.
    signIn(fixture, "wrong");
    ServerFixture.waitUntil(() -> Screens.text(Screens.awaitDialog(null)).contains("password is wrong"));
  }
}
