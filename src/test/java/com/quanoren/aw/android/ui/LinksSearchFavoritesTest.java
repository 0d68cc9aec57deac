/*
 * Covers share links, search and the kept-offline list, all starting from the two files that setUp
 * writes under "plans". startLink opens /plans, selects one file, runs the share action and
 * follows to CreateLinkActivity, where the link tests fill in the form and press done. Server
 * behaviour is changed during a test through fixture.server, by settings or by expiring tokens, so
 * the screen's response to each case can be checked. Search and favorites are reached both by
 * launching their activities directly and through the bottom navigation tabs.
 */
package com.quanoren.aw.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;


import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ServerFixture;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.activity.CreateLinkActivity;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;
import com.quanoren.aw.android.ui.activity.FavoritesActivity;
import com.quanoren.aw.android.ui.activity.SearchActivity;
import com.quanoren.aw.android.ui.activity.ShareLinkActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Share links, search and the favorites list, on screen. */
@RunWith(RobolectricTestRunner.class)
public class LinksSearchFavoritesTest {

  /**
   * One fixture per test, closed in tearDown.
   */
  private ServerFixture fixture;

  @Before
  public void setUp() throws Exception {
    fixture = ServerFixture.signedIn();
    // Both files sit in "plans", so a search for "plan" matches the folder and holiday-plan.txt;
    // budget.txt is what goTo later finds in the containing folder.
    fixture.write("plans/budget.txt", "numbers");
    fixture.write("plans/holiday-plan.txt", "beach");
  }

  @After
  public void tearDown() {
    fixture.close();
  }

  /**
   * Requires name to be a row in /plans. Returns the launched CreateLinkActivity, with the /plans
   * screen already moved to the background.
   */
  private CreateLinkActivity startLink(String name) {
    DirectoryListingActivity plans = BrowseTest.open("/plans");
    Screens.awaitRow(plans, name);
    Screens.select(plans, name);
    Screens.action(plans, R.id.share);
    return Screens.awaitStarted(plans, CreateLinkActivity.class);
  }

  @Test
  public void createsAPublicLinkWithAnAccessCodeAndSharesIt() throws Exception {
    // The server setting and the local preference are both set, so the access code switch is
    // expected to be on and locked: checked but not enabled.
    fixture.server.setSetting("requireAccessCodeOnPublicLinks", "true");
    PrivatePreferences.getInstance(fixture.app).setRequireAccessCodePublicLinks(true);
    CreateLinkActivity link = startLink("budget.txt");
    ((RadioButton) link.findViewById(R.id.radioPublic)).setChecked(true);
    Switch accessCode = link.findViewById(R.id.generateAccessCodeSwitch);
    assertTrue(accessCode.isChecked());
    assertFalse(accessCode.isEnabled());
    ((EditText) link.findViewById(R.id.linkExpDays)).setText("5");
    shadowOf(link).clickMenuItem(R.id.doneButton);
    ShareLinkActivity shown = Screens.awaitStarted(link, ShareLinkActivity.class);
    String text = Screens.text(shown.getWindow().getDecorView());
    // The link shown uses the server's https address, and it carries an access code label because
    // one is required.
    assertTrue(text, text.contains("https://files.stub.test:"));
    assertTrue(text, text.contains("Access code: "));
    // The share button starts a chooser; the actual ACTION_SEND intent sits inside it as
    // EXTRA_INTENT and carries the link as EXTRA_TEXT.
    shown.findViewById(R.id.btnShareLink).performClick();
    Intent chooser = shadowOf(shown).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://files.stub.test:"));
  }

  @Test
  public void linkRulesFollowTheServerSettings() throws Exception {
    CreateLinkActivity link = startLink("budget.txt");
    ((EditText) link.findViewById(R.id.linkExpDays)).setText("0");
    shadowOf(link).clickMenuItem(R.id.doneButton);
    Dialog negative = Screens.awaitDialog(null);
    assertTrue(Screens.text(negative).contains("at least 1"));
    Screens.pressPositive(negative);

    ((Switch) link.findViewById(R.id.linkExpSwitch)).setChecked(true);
    ((EditText) link.findViewById(R.id.linkExpDays)).setText("31");
    shadowOf(link).clickMenuItem(R.id.doneButton);
    // The wait re-reads the latest dialog after negative until the lifetime message shows; the
    // next line fetches it again so it can be passed as the previous dialog.
    ServerFixture.waitUntil(() -> Screens.text(Screens.awaitDialog(negative)).contains("link lifetime"));
    Dialog tooLong = Screens.awaitDialog(negative);
    Screens.pressPositive(tooLong);

    // Sharing is switched off on the server while the screen is already open, and 3 days is
    // otherwise valid, so the refusal comes from that setting.
    fixture.server.setSetting("linkSharingEnabled", "false");
    ((EditText) link.findViewById(R.id.linkExpDays)).setText("3");
    shadowOf(link).clickMenuItem(R.id.doneButton);
    ServerFixture.waitUntil(() -> Screens.text(Screens.awaitDialog(tooLong)).contains("Link sharing is not enabled"));
  }

  @Test
  public void expiredTokenLeadsToSigningInAgainInsteadOfACrash() throws Exception {
    CreateLinkActivity link = startLink("budget.txt");
    // Tokens expire after the form is open, so pressing done meets an auth failure, which must end
    // in a dialog about signing in rather than a crash. Lower-casing lets either "Sign in" or
    // "sign in" match.
    fixture.server.expireTokens();
    shadowOf(link).clickMenuItem(R.id.doneButton);
    ServerFixture.waitUntil(() -> Screens.text(Screens.awaitDialog(null)).toLowerCase().contains("sign in"));
  }

  @Test
  public void searchesBelowTheFolderAndGoesToTheContainingFolder() throws Exception {
    SearchActivity search = Screens.launch(SearchActivity.class,
        new Intent().putExtra("currentDirectory", "/"));
    // onQueryTextSubmit is called as the search field would call it; "pl" has 2 characters, below
    // the 3 required.
    search.onQueryTextSubmit("pl");
    Dialog tooShort = Screens.awaitDialog(null);
    assertTrue(Screens.text(tooShort).contains("at least 3 characters"));
    Screens.pressPositive(tooShort);

    search.onQueryTextSubmit("plan");
    Screens.awaitRow(search, "holiday-plan.txt");
    assertTrue(Screens.rows(search).contains("plans"));
    Screens.select(search, "holiday-plan.txt");
    // goTo opens the folder that holds the selected result, here /plans, so budget.txt shows
    // there.
    Screens.action(search, R.id.goTo);
    DirectoryListingActivity folder = Screens.awaitStarted(search, DirectoryListingActivity.class);
    Screens.awaitRow(folder, "budget.txt");

    AHBottomNavigation bar = search.findViewById(R.id.bottom_navigation);
    // Child 2 of the bottom navigation starts another screen with the "firstFragment" extra set to
    // "Settings".
    bar.getChildAt(2).performClick();
    Intent settings = shadowOf(search).getNextStartedActivity();
    assertEquals("Settings", settings.getStringExtra("firstFragment"));
  }

  @Test
  public void favoritesListTheFilesKeptOffline() throws Exception {
    FileTransferService fts = fixture.transferService();
    DirectoryListingActivity plans = BrowseTest.open("/plans");
    Screens.awaitRow(plans, "budget.txt");
    Screens.select(plans, "budget.txt");
    Screens.action(plans, R.id.favorite);
    // The file must be cached before the favorites tab is opened, or it would not be listed.
    ServerFixture.waitUntil(() -> fts.getCachedFile("/plans/budget.txt") != null);

    AHBottomNavigation bar = plans.findViewById(R.id.bottom_navigation);
    // Child 1 switches the same listing screen to the kept-offline files; only budget.txt is
    // expected, and the subtitle ends in " kept offline".
    bar.getChildAt(1).performClick();
    ServerFixture.waitUntil(() -> Screens.rows(plans).equals(java.util.List.of("budget.txt")));
    assertTrue(plans.getSupportActionBar().getSubtitle().toString().endsWith(" kept offline"));

    FavoritesActivity favorites = Screens.launch(FavoritesActivity.class);
    Screens.awaitRow(favorites, "budget.txt");
    shadowOf(favorites).clickMenuItem(R.id.menu_refresh);
    shadowOf(favorites).clickMenuItem(android.R.id.home);
    // NavUtils reads the parent activity declared for FavoritesActivity in the manifest, which
    // must be the listing screen.
    assertEquals(DirectoryListingActivity.class.getName(),
        androidx.core.app.NavUtils.getParentActivityIntent(favorites).getComponent().getClassName());
  }
}
