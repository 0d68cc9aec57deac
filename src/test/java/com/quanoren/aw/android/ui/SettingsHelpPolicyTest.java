/*
 * Tests the settings shown inside the listing screen, the certificate screens, help and licence
 * pages, signing in again, clients that are refused, device policy and app restrictions.
 * settingsOf swaps the listing for the settings fragment through the third bottom tab and hands
 * back that fragment, so tests can click its preferences by key. Results are checked in the app's
 * stored preferences, in the intents the screens start, and in the shadows of system services.
 * listener and transferItem let a test queue downloads on FileTransferService directly and catch
 * the error one ends in. Work that must not run on the main thread goes through
 * ServerFixture.offMain.
 */
package com.quanoren.aw.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Switch;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ServerFixture;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.PublicPreferences;
import com.quanoren.aw.android.api.error.WifiUnavailableException;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.activity.BaseActivity;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;
import com.quanoren.aw.android.ui.activity.HelpActivity;
import com.quanoren.aw.android.ui.activity.LicenseActivity;
import com.quanoren.aw.android.ui.activity.RegistrationActivity;
import com.quanoren.aw.android.ui.activity.ViewCurrentCertificateActivity;
import com.quanoren.aw.android.ui.activity.ViewInvalidCertificateActivity;
import com.quanoren.aw.android.ui.activity.WebViewActivity;
import com.quanoren.aw.android.ui.activity.WifiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, help, licences, certificates, re-authentication and device policy, on screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpPolicyTest {

  /**
   * One fixture per test, closed in tearDown.
   */
  private ServerFixture fixture;

  @Before
  public void setUp() throws Exception {
    fixture = ServerFixture.signedIn();
  }

  @After
  public void tearDown() {
    fixture.close();
  }

  /**
   * Tapping the third tab replaces the fragment in the directoryList container with the settings
   * fragment; the wait ends when that container holds a PreferenceFragmentCompat, which is then
   * returned.
   */
  private static PreferenceFragmentCompat settingsOf(DirectoryListingActivity activity) {
    ((AHBottomNavigation) activity.findViewById(R.id.bottom_navigation)).getChildAt(2).performClick();
    ServerFixture.waitUntil(() -> activity.getSupportFragmentManager()
        .findFragmentById(R.id.directoryList) instanceof PreferenceFragmentCompat);
    return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.directoryList);
  }

  @Test
  public void settingsShowTheAccountAndChangeStorageAndWifi() throws Exception {
    DirectoryListingActivity listing = BrowseTest.open("/");
    PreferenceFragmentCompat settings = settingsOf(listing);
    // The account summary fills in after the screen opens, hence the wait for the user name before
    // the storage total is read.
    ServerFixture.waitUntil(() -> "alice".equals(String.valueOf(settings.findPreference("userName").getSummary())));
    assertEquals("1 GB", String.valueOf(settings.findPreference("total").getSummary()));

    FileTransferService service = fixture.transferService();
    fixture.write("cached.txt", "c");
    // The download is queued straight on the service to put a file in the cache; its error slot is
    // thrown away. clearCache must then remove the cached copy.
    service.enqueueDownload(transferItem("/cached.txt"), tag -> listener(new Exception[1]), null);
    ServerFixture.waitUntil(() -> service.getCachedFile("/cached.txt") != null);
    settings.findPreference("clearCache").performClick();
    ServerFixture.waitUntil(() -> service.getCachedFile("/cached.txt") == null);

    ListPreference maxFileSize = settings.findPreference("maxFileSize");
    // callChangeListener runs the preference's change handling as if 5 had been picked. The value
    // is stored in bytes: 5L << 20 = 5 × 1,048,576 = 5,242,880. The service gets the new limit
    // later, hence the wait.
    maxFileSize.callChangeListener("5");
    assertEquals(5L << 20, PublicPreferences.getInstance(fixture.app).getMaxFileSize());
    FileTransferService fts = fixture.transferService();
    ServerFixture.waitUntil(() -> fts.getMaxFileSize() == 5L << 20);

    // The wifi preference starts WifiActivity for a result. The test launches it by hand with that
    // intent, flips the switch, and passes the result back with receiveResult, as the system
    // would.
    settings.findPreference("wifi").performClick();
    Intent wifiRequest = shadowOf(listing).getNextStartedActivityForResult().intent;
    WifiActivity wifi = Screens.launch(WifiActivity.class, wifiRequest);
    ((Switch) wifi.findViewById(R.id.wifiSwitch)).setChecked(true);
    shadowOf(listing).receiveResult(wifiRequest, shadowOf(wifi).getResultCode(), shadowOf(wifi).getResultIntent());
    assertTrue(PublicPreferences.getInstance(fixture.app).isWifiOnly());
    // With wifi-only on and no wifi, a queued download must fail with WifiUnavailableException,
    // delivered to the listener.
    fixture.setWifi(false);
    fixture.write("later.txt", "l");
    Exception[] failure = new Exception[1];
    fts.enqueueDownload(transferItem("/later.txt"), tag -> listener(failure), null);
    ServerFixture.waitUntil(() -> failure[0] != null);
    assertTrue(String.valueOf(failure[0]), failure[0] instanceof WifiUnavailableException);
  }

  /** A transfer listener that keeps the error it is told of. */
  private static com.quanoren.aw.android.fts.TransferListener listener(Exception[] failure) {
    // Every callback except the two error callbacks does nothing, and both of those store into
    // failure[0], so the latest error wins. The caller waits until that slot is set.
    return new com.quanoren.aw.android.fts.TransferListener() {
      @Override public void onUploadQueued() { }
      @Override public void onUploadProgress(long total) { }
      @Override public void onUploadStarted(long current, long total) { }
      @Override public void onComplete(android.net.Uri fileUri, com.quanoren.aw.appserver.shared.resource.Entry entry) { }
      @Override public void onError(Exception e) { failure[0] = e; }
      @Override public void onErrorMessage(Exception e, String message) { failure[0] = e; }
      @Override public void onDownloadQueued() { }
      @Override public void onDownloadProgress(long bytesAdded) { }
      @Override public void onDownloadStarted(long current, long total) { }
    };
  }

  /**
   * Only the name is set, to the full server path such as "/cached.txt", which names the file to
   * download.
   */
  private static com.quanoren.aw.android.fts.TransferItem transferItem(String path) {
    com.quanoren.aw.android.fts.TransferItem item = new com.quanoren.aw.android.fts.TransferItem();
    item.setName(path);
    return item;
  }

  @Test
  public void showsAndDeletesTheServerCertificateAndDeregisters() throws Exception {
    DirectoryListingActivity listing = BrowseTest.open("/");
    PreferenceFragmentCompat settings = settingsOf(listing);
    // The certificate screen shows the server certificate's subject; deleting it from the menu and
    // confirming clears the stored chain.
    settings.findPreference("serverCert").performClick();
    ViewCurrentCertificateActivity certificate = Screens.awaitStarted(listing, ViewCurrentCertificateActivity.class);
    ServerFixture.waitUntil(() -> Screens.text(certificate.getWindow().getDecorView()).contains("CN=files.stub.test"));
    shadowOf(certificate).clickMenuItem(R.id.deleteCertificate);
    Dialog confirm = Screens.awaitDialog(null);
    Screens.pressPositive(confirm);
    assertNull(PrivatePreferences.getInstance(fixture.app).getServerCertChain());

    // The invalid-certificate screen shows the chain text it gets in the "cert_chain_key" extra.
    ViewInvalidCertificateActivity invalid = Screens.launch(ViewInvalidCertificateActivity.class,
        new Intent().putExtra("cert_chain_key", "Subject: CN=elsewhere"));
    ServerFixture.waitUntil(() -> Screens.text(invalid.getWindow().getDecorView()).contains("CN=elsewhere"));

    // Deregistering after confirmation removes the auth token, and a new registration screen then
    // shows the server field.
    settings.findPreference("deregisterDevice").performClick();
    Screens.pressPositive(Screens.awaitDialog(null));
    assertFalse(PrivatePreferences.getInstance(fixture.app).hasAuthToken());
    RegistrationActivity start = Screens.launch(RegistrationActivity.class);
    assertTrue(start.findViewById(R.id.txtServer).isShown());
  }

  @Test
  public void helpAndLicencePagesOpenInTheWebView() throws Exception {
    HelpActivity help = Screens.launch(HelpActivity.class);
    PreferenceFragmentCompat topics = (PreferenceFragmentCompat)
        help.getSupportFragmentManager().findFragmentById(android.R.id.content);
    // The topics load after launch; exactly two are expected, and the first opens its page in
    // WebViewActivity through the "path" extra.
    ServerFixture.waitUntil(() -> topics.getPreferenceScreen() != null
        && topics.getPreferenceScreen().getPreferenceCount() == 2);
    Preference first = topics.getPreferenceScreen().getPreference(0);
    assertEquals("Signing in", first.getTitle().toString());
    first.performClick();
    Intent page = shadowOf(help).getNextStartedActivity();
    assertEquals("help/en/signing-in.htm", page.getStringExtra("path"));
    WebViewActivity web = Screens.launch(WebViewActivity.class, page);
    assertEquals("Help", web.getTitle().toString());

    LicenseActivity licences = Screens.launch(LicenseActivity.class);
    PreferenceFragmentCompat pages = (PreferenceFragmentCompat)
        licences.getSupportFragmentManager().findFragmentById(android.R.id.content);
    // The third-party licence opens the same way, with its own page path.
    pages.findPreference("thirdParty").performClick();
    assertEquals("license/en/thirdParty.htm",
        shadowOf(licences).getNextStartedActivity().getStringExtra("path"));
  }

  @Test
  public void expiredSessionAsksForThePasswordAndRunsTheListingAgain() throws Exception {
    DirectoryListingActivity listing = BrowseTest.open("/");
    // Nothing was written yet, so the root listing is expected to be empty once its list view
    // exists.
    ServerFixture.waitUntil(() -> Screens.rows(listing).isEmpty() && listing.findViewById(R.id.listoffiles) != null);
    // Tokens expire before the reload, so reloading is expected to ask for the password. after.txt
    // was written meanwhile, so its row proves the listing ran again after signing in.
    fixture.server.expireTokens();
    fixture.write("after.txt", "a");
    ((com.quanoren.aw.android.ui.fragment.BaseListingFragment) listing.getSupportFragmentManager()
        .findFragmentById(R.id.directoryList)).reloadListing();
    Dialog[] login = new Dialog[1];
    // The latest dialog is read again on each check until it has a password field.
    ServerFixture.waitUntil(() -> (login[0] = Screens.awaitDialog(null)).findViewById(R.id.txtPassword) != null);
    ((EditText) login[0].findViewById(R.id.txtPassword)).setText("alice-pass");
    Screens.pressPositive(login[0]);
    Screens.awaitRow(listing, "after.txt");
  }

  @Test
  public void aClientNoLongerAllowedEndsInItsMessageBox() throws Exception {
    DirectoryListingActivity listing = BrowseTest.open("/");
    ServerFixture.waitUntil(() -> listing.findViewById(R.id.listoffiles) != null);
    // idle lets pending work finish before the reload; a client that is refused must see the
    // message and lose its auth token.
    fixture.server.setSetting("clientNotAllowed", "true");
    ServerFixture.idle();
    ((com.quanoren.aw.android.ui.fragment.BaseListingFragment) listing.getSupportFragmentManager()
        .findFragmentById(R.id.directoryList)).reloadListing();
    ServerFixture.waitUntil(() -> Screens.text(Screens.awaitDialog(null)).contains("no longer allowed"));
    assertFalse(PrivatePreferences.getInstance(fixture.app).hasAuthToken());
  }

  @Test
  public void devicePolicyAsksForAdminThenForAStrongerPassword() throws Exception {
    // The client settings are refreshed from the server so the forced-PIN policy applies before
    // the listing opens.
    fixture.server.setSetting("mdmForcePin", "true");
    ServerFixture.offMain(() -> {
      fixture.app.updateClientSettings(true);
      return null;
    });
    DirectoryListingActivity listing = BrowseTest.open("/");
    // With no active admin, the policy first asks to add the device admin; once the shadow
    // DevicePolicyManager reports the app's admin as active, it asks for a new password instead.
    BaseActivity.enforceMdmIfApplicable(listing);
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
        shadowOf(listing).getNextStartedActivity().getAction());

    DevicePolicyManager dpm = (DevicePolicyManager) fixture.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    shadowOf(dpm).setActiveAdmin(fixture.app.getAdminComponent());
    BaseActivity.enforceMdmIfApplicable(listing);
    assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD,
        shadowOf(listing).getNextStartedActivity().getAction());
  }

  @Test
  public void appRestrictionsGiveTheServerAddress() throws Exception {
    // Deregistering first means the registration screen starts with no server; its address must
    // then come from the "serverUrl" restriction. The certificate dialog shows that the screen
    // also goes on to contact that server.
    ServerFixture.offMain(() -> {
      fixture.app.deregister();
      return null;
    });
    Bundle restrictions = new Bundle();
    restrictions.putString("serverUrl", fixture.address());
    RestrictionsManager manager = (RestrictionsManager) fixture.app.getSystemService(Context.RESTRICTIONS_SERVICE);
    shadowOf(manager).setApplicationRestrictions(restrictions);
    Activity start = Screens.launch(RegistrationActivity.class);
    assertEquals(fixture.address(), ((EditText) start.findViewById(R.id.txtServer)).getText().toString());
    ServerFixture.waitUntil(() -> Screens.text(Screens.awaitDialog(null)).contains("CN=files.stub.test"));
  }
}
