/*
 * Exercises the folder listing screen end to end: each test writes files on the server through its
 * own fixture, opens a DirectoryListingActivity for a folder with open, and drives it through the
 * Screens helpers. Results are checked on both sides, in the rows the listing shows and in the
 * files the fixture reads back with userFile. Screens that a tap or action starts are followed
 * with awaitStarted or awaitNextStarted. Dialogs are taken in turn with awaitDialog, each call
 * passing the one before so a dialog that is still showing is not returned again. open is
 * package-visible and static, so the other screen tests reuse it.
 */
package com.quanoren.aw.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ServerFixture;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Browsing and the file actions, on the folder listing screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

  /**
   * One fixture per test, created in setUp and closed in tearDown; tests write server files
   * through it and check them again with userFile.
   */
  private ServerFixture fixture;

  @Before
  public void setUp() throws Exception {
    // JUnit runs the matching tearDown even when a test fails, so the fixture is always closed.
    fixture = ServerFixture.signedIn();
  }

  @After
  public void tearDown() {
    fixture.close();
  }

  /**
   * Launches through Screens.launch, which runs the whole create/start/resume lifecycle and keeps
   * the controller so awaitStarted can later pause and stop this screen. The folder path goes in
   * the "currentDirectory" extra, for example "/" for the root or "/plans".
   */
  static DirectoryListingActivity open(String directory) {
    DirectoryListingActivity activity = Screens.launch(DirectoryListingActivity.class,
        new Intent().putExtra("currentDirectory", directory));
    return activity;
  }

  @Test
  public void browsesFoldersInPagesAndRefreshes() throws Exception {
    // 120 files make the folder span two pages. %03d gives file000.txt to file119.txt, so the
    // names sort in the order they are written.
    for (int i = 0; i < 120; i++) {
      fixture.write(String.format("many/file%03d.txt", i), "x");
    }
    DirectoryListingActivity root = open("/");
    Screens.awaitRow(root, "many");
    // Tapping a folder row starts another DirectoryListingActivity; awaitStarted launches it and
    // moves root to the background.
    Screens.tap(root, "many");
    DirectoryListingActivity many = Screens.awaitStarted(root, DirectoryListingActivity.class);
    // Only the first page is expected at first: exactly 100 rows, not 120.
    ServerFixture.waitUntil(() -> Screens.rows(many).size() == 100);
    ListView list = many.findViewById(R.id.listoffiles);
    // Selecting position 99, the last row of the first page, is what makes the listing fetch the
    // next page; the wait then expects all 120 rows.
    list.setSelection(99);
    ServerFixture.waitUntil(() -> Screens.rows(many).size() == 120);

    // Written after the listing has loaded, so the row can only appear once the refresh below
    // reloads the folder.
    fixture.write("many/aaa-new.txt", "new");
    SwipeRefreshLayout swipe = many.findViewById(R.id.activity_main_swipe_refresh);
    // The refresh listener is read from SwipeRefreshLayout's private mListener field and called
    // directly, which is what a pull-down gesture ends in. getDeclaredField throws
    // NoSuchFieldException if the library has no field by that name.
    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    Screens.awaitRow(many, "aaa-new.txt");

    // Up from the subfolder is expected to finish this screen rather than start another one.
    shadowOf(many).clickMenuItem(android.R.id.home);
    assertTrue(many.isFinishing());
  }

  @Test
  public void sortsByDateAndFallsBackFromAFolderThatIsGone() throws Exception {
    // write returns the File, so its time can be set; 1,000,000 ms is older than 9,000,000 ms. By
    // name a-old.txt comes first, and by date b-new.txt, the newer one, comes first.
    fixture.write("a-old.txt", "o").setLastModified(1_000_000L);
    fixture.write("b-new.txt", "n").setLastModified(9_000_000L);
    DirectoryListingActivity root = open("/");
    Screens.awaitRow(root, "a-old.txt");
    assertEquals(List.of("a-old.txt", "b-new.txt"), Screens.rows(root));
    shadowOf(root).clickMenuItem(R.id.menu_sort_date);
    ServerFixture.waitUntil(() -> Screens.rows(root).equals(List.of("b-new.txt", "a-old.txt")));
    shadowOf(root).clickMenuItem(R.id.menu_sort_name);
    ServerFixture.waitUntil(() -> Screens.rows(root).equals(List.of("a-old.txt", "b-new.txt")));

    // Nothing was written under "gone", so the screen is expected to fall back to a folder that
    // exists, which here shows the root's a-old.txt.
    DirectoryListingActivity gone = open("/gone");
    ServerFixture.waitUntil(() -> Screens.rows(gone).contains("a-old.txt"));
  }

  @Test
  public void opensAFileThroughTheFileProvider() throws Exception {
    // The file is opened with ACTION_VIEW on a content URI from the app's FileProvider authority.
    // The read-permission flag lets the viewing app read the file without access to the app's
    // storage.
    fixture.write("report.pdf", "%PDF-1.4 report");
    DirectoryListingActivity root = open("/");
    Screens.awaitRow(root, "report.pdf");
    Screens.tap(root, "report.pdf");
    Intent view = Screens.awaitNextStarted(root);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("content", view.getData().getScheme());
    assertEquals("com.quanoren.aw.android.fileprovider", view.getData().getAuthority());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void offersTheCachedCopyWhenTheDownloadFails() throws Exception {
    fixture.write("kept.txt", "kept offline");
    DirectoryListingActivity root = open("/");
    Screens.awaitRow(root, "kept.txt");
    Screens.select(root, "kept.txt");
    // Keeping the file offline stores a cached copy; the wait on getCachedFile makes sure it
    // exists before the server stops.
    Screens.action(root, R.id.favorite);
    FileTransferService fts = fixture.transferService();
    ServerFixture.waitUntil(() -> fts.getCachedFile("/kept.txt") != null);

    // With the server stopped the download on tap fails, and the screen offers the earlier cached
    // copy; confirming it still ends in ACTION_VIEW.
    fixture.server.stop();
    Screens.tap(root, "kept.txt");
    // The outer wait calls awaitDialog again on each check, so it ends only when the latest
    // showing dialog has the "earlier copy" text.
    ServerFixture.waitUntil(() -> Screens.text(Screens.awaitDialog(null)).contains("earlier copy"));
    Screens.pressPositive(Screens.awaitDialog(null));
    Intent view = Screens.awaitNextStarted(root);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
  }

  @Test
  public void opensSelectedFilesWithAnotherApp() throws Exception {
    fixture.write("a.txt", "a");
    fixture.write("b.txt", "b");
    DirectoryListingActivity root = open("/");
    Screens.awaitRow(root, "b.txt");
    // select long-presses each name in turn, so both rows are selected for one action; openwith is
    // expected to send one stream per file, two here.
    Screens.select(root, "a.txt", "b.txt");
    Screens.action(root, R.id.openwith);
    Intent send = Screens.awaitNextStarted(root);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
  }

  @Test
  public void keepsOfflineUnfavoritesAndCancels() throws Exception {
    fixture.write("song.mp3", "la la");
    DirectoryListingActivity root = open("/");
    Screens.awaitRow(root, "song.mp3");
    FileTransferService fts = fixture.transferService();
    Screens.select(root, "song.mp3");
    Screens.action(root, R.id.favorite);
    ServerFixture.waitUntil(() -> fts.getCachedFile("/song.mp3") != null);

    // Running favorite again on a file already kept offline asks to remove it; confirming clears
    // the favorite.
    Screens.select(root, "song.mp3");
    Screens.action(root, R.id.favorite);
    Dialog unfavorite = Screens.awaitDialog(null);
    Screens.pressPositive(unfavorite);
    ServerFixture.waitUntil(() -> !fts.isFavorite("/song.mp3"));

    Screens.select(root, "song.mp3");
    // Cancelling the action mode must not bring the favorite back.
    Screens.action(root, R.id.cancel);
    assertFalse(fts.isFavorite("/song.mp3"));
  }

  @Test
  public void deletesRenamesAndCreatesFolders() throws Exception {
    fixture.write("draft.txt", "d");
    fixture.write("taken.txt", "t");
    DirectoryListingActivity root = open("/");
    Screens.awaitRow(root, "draft.txt");

    // Renaming to the existing name taken.txt brings up a clash dialog, and confirming that dialog
    // is expected to leave draft.txt in place.
    Screens.select(root, "draft.txt");
    Screens.action(root, R.id.renameItem);
    Dialog rename = Screens.awaitDialog(null);
    ((EditText) rename.findViewById(R.id.editText)).setText("taken.txt");
    Screens.pressPositive(rename);
    Dialog clash = Screens.awaitDialog(rename);
    Screens.pressPositive(clash);
    assertTrue(fixture.userFile("draft.txt").exists());

    Screens.select(root, "draft.txt");
    Screens.action(root, R.id.renameItem);
    // clash is passed as the previous dialog because it may still be the latest one when the new
    // rename dialog opens.
    Dialog rename2 = Screens.awaitDialog(clash);
    ((EditText) rename2.findViewById(R.id.editText)).setText("final.txt");
    Screens.pressPositive(rename2);
    ServerFixture.waitUntil(() -> fixture.userFile("final.txt").exists());
    Screens.awaitRow(root, "final.txt");

    Screens.select(root, "final.txt");
    Screens.action(root, R.id.delete);
    Dialog delete = Screens.awaitDialog(rename2);
    // The delete confirmation names the file that is about to be deleted.
    assertTrue(Screens.text(delete).contains("final.txt"));
    Screens.pressPositive(delete);
    ServerFixture.waitUntil(() -> !fixture.userFile("final.txt").exists());
    ServerFixture.waitUntil(() -> !Screens.rows(root).contains("final.txt"));

    // The options menu may not be built yet, so the wait covers both the menu existing and the
    // create-folder item being visible.
    ServerFixture.waitUntil(() -> shadowOf(root).getOptionsMenu() != null
        && shadowOf(root).getOptionsMenu().findItem(R.id.menu_create_folder).isVisible());
    shadowOf(root).clickMenuItem(R.id.menu_create_folder);
    Dialog bad = Screens.awaitDialog(delete);
    ((EditText) bad.findViewById(R.id.editText)).setText("bad?name");
    Screens.pressPositive(bad);
    Dialog refused = Screens.awaitDialog(bad);
    assertTrue(Screens.text(refused).contains("not a valid folder name"));
    Screens.pressPositive(refused);
    assertFalse(fixture.userFile("bad?name").exists());

    shadowOf(root).clickMenuItem(R.id.menu_create_folder);
    Dialog create = Screens.awaitDialog(refused);
    ((EditText) create.findViewById(R.id.editText)).setText("Projects");
    Screens.pressPositive(create);
    // A valid name creates a directory on the server, and a row for it then shows in the listing.
    ServerFixture.waitUntil(() -> fixture.userFile("Projects").isDirectory());
    Screens.awaitRow(root, "Projects");
  }
}
