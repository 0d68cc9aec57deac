/*
 * Robolectric tests for saving content that another app shares, with SharedFilesProvider acting as
 * that app. The fixture starts signed in, and the provider is registered under its authority, so
 * the shared Uris resolve. Each test launches SaveToAnywhereActivity or DirectFileUploadActivity
 * with an ACTION_SEND or ACTION_SEND_MULTIPLE intent and presses Save. It then polls the fixture's
 * user files until the expected number of bytes has arrived. Other tests check the refusal
 * dialogs, the completion notification and the failed-uploads screen. pickDestination runs the
 * folder picker by hand as a child activity that returns a result.
 */
package com.quanoren.aw.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ServerFixture;
import com.quanoren.aw.android.fts.NotificationReceiver;
import com.quanoren.aw.android.ui.activity.DirectFileUploadActivity;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;
import com.quanoren.aw.android.ui.activity.FailedUploadsActivity;
import com.quanoren.aw.android.ui.activity.OpenInActivity;
import com.quanoren.aw.android.ui.activity.SaveToAnywhereActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Uploading what another app shares, with the notifications and the failed-uploads list. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

  /**
   * A new fixture is made for each test and closed in tearDown.
   */
  private ServerFixture fixture;

  @Before
  public void setUp() throws Exception {
    // Tests start already signed in, so they skip the sign-in screens.
    fixture = ServerFixture.signedIn();
    Robolectric.setupContentProvider(SharedFilesProvider.class, SharedFilesProvider.AUTHORITY);
    // The user has let the app read shared storage.
    shadowOf(fixture.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
  }

  @After
  public void tearDown() {
    fixture.close();
  }

  private static String read(File file) throws Exception {
    // Reads the whole file and decodes it as UTF-8.
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  /** Picks the destination folder in OpenInActivity and hands it back, as the user does. */
  private static void pickDestination(Activity share, String folder) {
    share.findViewById(R.id.btnDestination).performClick();
    // The destination button starts OpenInActivity for a result. The shadow only records that
    // intent, so the picker is launched from it here.
    Intent request = shadowOf(share).getNextStartedActivityForResult().intent;
    OpenInActivity picker = Screens.launch(OpenInActivity.class, request);
    // Creates the folder in the picker and waits for it to be listed before tapping it.
    picker.findViewById(R.id.btnCreateFolder).performClick();
    Dialog create = Screens.awaitDialog(null);
    ((EditText) create.findViewById(R.id.editText)).setText(folder);
    Screens.pressPositive(create);
    Screens.awaitRow(picker, folder);
    Screens.tap(picker, folder);
    // Tapping opens the folder. Once its name is gone from the rows, or no rows are left, the
    // picker is showing inside it.
    ServerFixture.waitUntil(() -> Screens.rows(picker).isEmpty() || !Screens.rows(picker).contains(folder));
    picker.findViewById(R.id.btnUpload).performClick();
    // Passes the picker's result code and intent back to the share screen, as the system would on
    // return.
    shadowOf(share).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
  }

  @Test
  public void savesASharedFileIntoAChosenFolder() throws Exception {
    Uri shared = SharedFilesProvider.share("notes.txt", "shared notes".getBytes("UTF-8"));
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared);
    SaveToAnywhereActivity share = Screens.launch(SaveToAnywhereActivity.class, send);
    // The name field is filled in from the shared file's display name. Before any folder is
    // picked, the destination button shows the app name.
    assertEquals("notes.txt", ((EditText) share.findViewById(R.id.txtName)).getText().toString());
    assertEquals(share.getString(R.string.app_name),
        ((Button) share.findViewById(R.id.btnDestination)).getText().toString());
    pickDestination(share, "Inbox");
    share.findViewById(R.id.btnSave).performClick();
    // 12 is the byte length of "shared notes". The check polls because the upload finishes after
    // the click returns.
    ServerFixture.waitUntil(() -> fixture.userFile("Inbox/notes.txt").length() == 12);
    assertEquals("shared notes", read(fixture.userFile("Inbox/notes.txt")));
    File copies = fixture.app.getCacheDir();
    // Waits until the cache directory holds no file whose name starts with the checked prefix. A
    // null listing, when the directory is missing, also ends the wait.
    ServerFixture.waitUntil(() -> copies.listFiles() == null || Arrays.stream(copies.listFiles())
        .noneMatch(f -> f.isFile() && f.getName().startsWith("2131")));

    NotificationManager manager = (NotificationManager) fixture.app.getSystemService(Context.NOTIFICATION_SERVICE);
    ShadowNotificationManager notifications = shadowOf(manager);
    // A one-element array lets the lambda keep the matching notification. The assignment inside
    // the condition is always true because n is non-null, so it only captures n.
    Notification[] complete = new Notification[1];
    ServerFixture.waitUntil(() -> notifications.getAllNotifications().stream().anyMatch(n ->
        "Upload complete".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
            && (complete[0] = n) != null));
    // The tap's saved intent goes straight to NotificationReceiver, which must open the listing at
    // /Inbox.
    Intent tap = shadowOf(complete[0].contentIntent).getSavedIntent();
    new NotificationReceiver().onReceive(fixture.app, tap);
    Intent opened = shadowOf(fixture.app).getNextStartedActivity();
    assertEquals(DirectoryListingActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("/Inbox", opened.getStringExtra("currentDirectory"));
  }

  @Test
  public void savesSeveralFilesAndSharedText() throws Exception {
    // An ArrayList, because putParcelableArrayListExtra takes one.
    ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
        SharedFilesProvider.share("one.txt", "1".getBytes("UTF-8")),
        SharedFilesProvider.share("two.txt", "22".getBytes("UTF-8"))));
    Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    SaveToAnywhereActivity share = Screens.launch(SaveToAnywhereActivity.class, multiple);
    // No folder is picked here, so both files must end up in the root.
    share.findViewById(R.id.btnSave).performClick();
    // two.txt holds "22", so a length of 2 means its whole content arrived.
    ServerFixture.waitUntil(() -> fixture.userFile("one.txt").exists() && fixture.userFile("two.txt").length() == 2);

    // This share carries text instead of a stream, and it is saved under the name the user types.
    Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "remember the milk");
    SaveToAnywhereActivity textShare = Screens.launch(SaveToAnywhereActivity.class, text);
    ((EditText) textShare.findViewById(R.id.txtName)).setText("memo.txt");
    textShare.findViewById(R.id.btnSave).performClick();
    // 17 is the byte length of "remember the milk" (8 + 1 + 3 + 1 + 4).
    ServerFixture.waitUntil(() -> fixture.userFile("memo.txt").length() == 17);
    assertEquals("remember the milk", read(fixture.userFile("memo.txt")));
  }

  @Test
  public void asksBeforeOverwritingAndRefusesBadNamesBlockedTypesAndLargeFiles() throws Exception {
    // The existing 3-byte report.txt makes Save ask before overwriting it.
    fixture.write("report.txt", "old");
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, SharedFilesProvider.share("report.txt", "new report".getBytes("UTF-8")));
    SaveToAnywhereActivity share = Screens.launch(SaveToAnywhereActivity.class, send);
    share.findViewById(R.id.btnSave).performClick();
    Dialog overwrite = Screens.awaitDialog(null);
    assertTrue(Screens.text(overwrite).contains("already exists"));
    Screens.pressPositive(overwrite);
    // 10 is the length of "new report", so the old content has been replaced.
    ServerFixture.waitUntil(() -> fixture.userFile("report.txt").length() == 10);

    SaveToAnywhereActivity bad = Screens.launch(SaveToAnywhereActivity.class, send);
    ((EditText) bad.findViewById(R.id.txtName)).setText("re:port.txt");
    bad.findViewById(R.id.btnSave).performClick();
    // The earlier dialog is passed in, and each later refusal passes the dialog before it in the
    // same way.
    Dialog refused = Screens.awaitDialog(overwrite);
    assertTrue(Screens.text(refused).contains("not a valid file name"));

    Intent blocked = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
        .putExtra(Intent.EXTRA_STREAM, SharedFilesProvider.share("setup.exe", new byte[] {1}));
    SaveToAnywhereActivity exe = Screens.launch(SaveToAnywhereActivity.class, blocked);
    exe.findViewById(R.id.btnSave).performClick();
    Dialog blockedMessage = Screens.awaitDialog(refused);
    assertTrue(Screens.text(blockedMessage).contains("does not accept files of type"));

    Intent big = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
        .putExtra(Intent.EXTRA_STREAM, SharedFilesProvider.share("big.bin", new byte[11 << 20]));
    SaveToAnywhereActivity large = Screens.launch(SaveToAnywhereActivity.class, big);
    large.findViewById(R.id.btnSave).performClick();
    Dialog tooLarge = Screens.awaitDialog(blockedMessage);
    assertTrue(Screens.text(tooLarge).contains("larger than the maximum file size"));
    assertFalse(fixture.userFile("big.bin").exists());
  }

  @Test
  public void theOlderUploadScreenSavesToo() throws Exception {
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, SharedFilesProvider.share("direct.txt", "direct".getBytes("UTF-8")))
        .putExtra("currentDirectory", "/");
    DirectFileUploadActivity direct = Screens.launch(DirectFileUploadActivity.class, send);
    direct.findViewById(R.id.btnSave).performClick();
    // 6 is the length of "direct".
    ServerFixture.waitUntil(() -> fixture.userFile("direct.txt").length() == 6);

    Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "a shared note").putExtra("currentDirectory", "/");
    DirectFileUploadActivity directText = Screens.launch(DirectFileUploadActivity.class, text);
    ((EditText) directText.findViewById(R.id.txtName)).setText("note.txt");
    directText.findViewById(R.id.btnSave).performClick();
    // 13 is the length of "a shared note" (1 + 1 + 6 + 1 + 4).
    ServerFixture.waitUntil(() -> fixture.userFile("note.txt").length() == 13);
  }

  @Test
  public void failedUploadsAreListedFromTheirNotification() throws Exception {
    // The server refuses a type the app was not told of when it signed in.
    fixture.server.setSetting("blacklistedFileExtensions", "dat");
    Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
        .putExtra(Intent.EXTRA_STREAM, SharedFilesProvider.share("table.dat", new byte[] {1, 2}));
    SaveToAnywhereActivity share = Screens.launch(SaveToAnywhereActivity.class, send);
    share.findViewById(R.id.btnSave).performClick();

    NotificationManager manager = (NotificationManager) fixture.app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification[] done = new Notification[1];
    // Looks for a notification whose content intent targets FailedUploadsActivity. done[0] is set
    // for each notification checked, and anyMatch stops at the first match, so it ends up holding
    // that one.
    ServerFixture.waitUntil(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(n -> {
      done[0] = n;
      return n.contentIntent != null && shadowOf(n.contentIntent).getSavedIntent().getComponent() != null
          && FailedUploadsActivity.class.getName().equals(
              shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }));
    // Opens the failed-uploads screen with the notification's saved intent, as tapping it would.
    FailedUploadsActivity failed = Screens.launch(FailedUploadsActivity.class,
        shadowOf(done[0].contentIntent).getSavedIntent());
    ServerFixture.waitUntil(() -> Screens.text(failed.getWindow().getDecorView()).contains("table.dat"));
  }
}
