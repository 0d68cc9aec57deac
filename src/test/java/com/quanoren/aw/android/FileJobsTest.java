/*
 * Runs the file jobs end to end against a signed-in StubServer. Listings, create, rename, search,
 * share and delete go through RestWrapper. Uploads, downloads, cancels, offline copies and upload
 * failures go through FileTransferService. Blocking calls run through ServerFixture.offMain and
 * results are polled with waitUntil; both keep the main looper turning, so callbacks posted to it
 * run. Most tests check the effect on disk in the user's folder as well as what the client
 * returns.
 */
package com.quanoren.aw.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.CanceledTransferException;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.cache.CachedItem;
import com.quanoren.aw.android.fts.BaseTransferItem;
import com.quanoren.aw.android.fts.FileTransferService;
import com.quanoren.aw.android.fts.TransferItem;
import com.quanoren.aw.android.fts.TransferListener;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.Listing;
import com.quanoren.aw.appserver.shared.resource.ListingRequest;
import com.quanoren.aw.appserver.shared.resource.ShareLinkRequest;
import com.quanoren.aw.appserver.shared.resource.ShareLinkResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The file jobs through RestWrapper and FileTransferService, as the screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

  private ServerFixture fixture;
  private AppCompatActivity activity;

  @Before
  public void setUp() throws Exception {
    fixture = ServerFixture.signedIn();
    activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
  }

  @After
  public void tearDown() {
    fixture.close();
  }

  private RestWrapper api() throws Exception {
    return ServerFixture.offMain(() -> fixture.app.getApi());
  }

  /**
   * Entry names are full server paths such as /docs, not bare file names.
   */
  private static List<String> names(Listing listing) {
    List<String> names = new ArrayList<>();
    for (Entry entry : listing.getEntries()) {
      names.add(entry.getName());
    }
    return names;
  }

  @Test
  public void listsAFolderInPagesSortedByNameOrDate() throws Exception {
    // b.txt gets the earlier time (1,000,000 ms) and a.txt the later (3,000,000 ms), so sorting by
    // name and by date order them differently.
    fixture.write("b.txt", "bee").setLastModified(1_000_000L);
    fixture.write("a.txt", "a").setLastModified(3_000_000L);
    fixture.userFile("docs").mkdir();
    RestWrapper api = api();
    // Page size 2 over three entries: the docs folder sorts ahead of both files, then a.txt. The
    // second page, fetched with the first page's token, holds b.txt alone and has no token, which
    // marks the end.
    Listing first = ServerFixture.offMain(() -> api.getListing(fixture.app, "/", null, 2, Locale.US,
        ListingRequest.SortBy.NAME));
    assertEquals(List.of("/docs", "/a.txt"), names(first));
    Listing second = ServerFixture.offMain(() -> api.getListing(fixture.app, "/",
        first.getPageToken(), 2, Locale.US, ListingRequest.SortBy.NAME));
    assertEquals(List.of("/b.txt"), names(second));
    assertNull(second.getPageToken());

    Listing byDate = ServerFixture.offMain(() -> api.getListing(fixture.app, "/", null, 10,
        Locale.US, ListingRequest.SortBy.MODIFY_DATE));
    // With the oldest time, b.txt must come last of the three entries.
    assertEquals("/b.txt", byDate.getEntries().get(2).getName());
    Entry entry = ServerFixture.offMain(() -> api.getEntry("/b.txt"));
    // 3 is the byte length of "bee".
    assertEquals(Long.valueOf(3), entry.getSize());
  }

  @Test
  public void createsRenamesDeletesSearchesAndSharesOnTheServer() throws Exception {
    fixture.write("notes/plan.txt", "plan");
    RestWrapper api = api();
    assertEquals("/notes/old", ServerFixture.offMain(() -> api.createFolder(activity, "/notes", "old")).getName());
    assertTrue(fixture.userFile("notes/old").isDirectory());

    Entry plan = ServerFixture.offMain(() -> api.getEntry("/notes/plan.txt"));
    // Takes the entry, its current path and only the new file name; the result stays in the same
    // folder.
    Entry renamed = ServerFixture.offMain(() -> api.renameEntry(activity, plan, "/notes/plan.txt", "final.txt"));
    assertEquals("/notes/final.txt", renamed.getName());
    assertTrue(fixture.userFile("notes/final.txt").isFile());

    // The upper-case query FINAL must find final.txt.
    List<Entry> found = ServerFixture.offMain(() -> api.search(activity, "/", "FINAL", 10)).getEntries();
    assertEquals("/notes/final.txt", found.get(0).getName());

    ShareLinkResponse link = ServerFixture.offMain(() -> api.createShareLink(activity,
        "/notes/final.txt", renamed.getUniqueId(), 7, false, false,
        ShareLinkRequest.PermissionType.READ_ONLY));
    assertTrue(link.getLink(), link.getLink().startsWith("https://files.stub.test:"));

    // Takes the parent folder and the entry; true means the file is gone on the server.
    assertTrue(ServerFixture.offMain(() -> api.deleteEntry(activity, "/notes", renamed)));
    assertFalse(fixture.userFile("notes/final.txt").exists());
  }

  /** Collects what a transfer reports. */
  private static class Outcome implements TransferListener {
    /**
     * Set by the transfer callbacks and read by the polling test thread, so an AtomicReference is
     * used; a later report overwrites an earlier one.
     */
    final AtomicReference<Object> result = new AtomicReference<>();

    @Override public void onUploadQueued() { }
    @Override public void onUploadProgress(long total) { }
    @Override public void onUploadStarted(long current, long total) { }
    /**
     * Keeps the Uri when one is given, otherwise the entry.
     */
    @Override public void onComplete(Uri fileUri, Entry entry) { result.set(fileUri != null ? fileUri : entry); }
    @Override public void onError(Exception e) { result.set(e); }
    @Override public void onErrorMessage(Exception e, String message) { result.set(e); }
    @Override public void onDownloadQueued() { }
    @Override public void onDownloadProgress(long bytesAdded) { }
    @Override public void onDownloadStarted(long current, long total) { }
  }

  @Test
  public void aDownloadWaitingOnAFailedUploadStillEnds() throws Exception {
    // The upload of setup.exe is expected to fail, as in aFailedUploadIsListedWithItsReason. The
    // download of the same path queued after it must still report, and must report an error rather
    // than a file.
    FileTransferService fts = fixture.transferService();
    File local = File.createTempFile("setup", ".exe");
    Files.write(local.toPath(), new byte[] {1, 2, 3});
    fts.uploadFile("/setup.exe", null, Uri.fromFile(local), null, null);
    Outcome outcome = new Outcome();
    fts.enqueueDownload(item("/setup.exe"), tag -> outcome, null);
    // Waits until onComplete or an error callback has fired.
    ServerFixture.waitUntil(() -> outcome.result.get() != null);
    assertTrue(String.valueOf(outcome.result.get()), outcome.result.get() instanceof Exception);
  }

  private static TransferItem item(String path) {
    TransferItem item = new TransferItem();
    item.setName(path);
    return item;
  }

  @Test
  public void uploadsAFileAndDownloadsItBackThroughTheCache() throws Exception {
    FileTransferService fts = fixture.transferService();
    File local = File.createTempFile("upload", ".txt");
    Files.write(local.toPath(), "hello from the device".getBytes("UTF-8"));
    fts.uploadFile("/hello.txt", null, Uri.fromFile(local), null, null);
    // Waits until the server copy is as long as the local file, then compares the bytes
    // themselves.
    ServerFixture.waitUntil(() -> fixture.userFile("hello.txt").length() == local.length());
    assertArrayEquals(Files.readAllBytes(local.toPath()),
        Files.readAllBytes(fixture.userFile("hello.txt").toPath()));

    Outcome outcome = new Outcome();
    fts.enqueueDownload(item("/hello.txt"), tag -> outcome, null);
    ServerFixture.waitUntil(() -> outcome.result.get() != null);
    // The Uri's path is resolved under the cache folder in the app's files directory.
    File cached = new File(new File(fixture.app.getFilesDir(), "cache"),
        ((Uri) outcome.result.get()).getPath());
    assertEquals("hello from the device", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
    assertNotNull(fts.getCachedFile("/hello.txt"));
  }

  @Test
  public void cancelsADownloadBeforeItEnds() throws Exception {
    // A file of 4 << 20 = 4,194,304 characters, large enough for a cancel issued right after
    // enqueueing to catch it before it ends.
    fixture.write("big.bin", new String(new char[4 << 20]).replace('\0', 'x'));
    FileTransferService fts = fixture.transferService();
    Outcome outcome = new Outcome();
    fts.enqueueDownload(item("/big.bin"), tag -> outcome, null);
    fts.cancelDownloads(Collections.singleton("/big.bin"));
    ServerFixture.waitUntil(() -> outcome.result.get() != null);
    assertTrue(String.valueOf(outcome.result.get()),
        outcome.result.get() instanceof CanceledTransferException);

    // Enqueued again before the cancelled task returns: the new transfer can still be cancelled
    // once it runs.
    Outcome again = new Outcome() {
      // Cancels from inside the started callback, so the second cancel reaches a transfer that is
      // running.
      @Override public void onDownloadStarted(long current, long total) {
        fts.cancelDownloads(Collections.singleton("/big.bin"));
      }
    };
    fts.enqueueDownload(item("/big.bin"), tag -> again, null);
    ServerFixture.waitUntil(() -> again.result.get() != null);
    assertTrue(String.valueOf(again.result.get()),
        again.result.get() instanceof CanceledTransferException);
  }

  @Test
  public void keepsAFileOfflineAndRemovesIt() throws Exception {
    fixture.write("offline.txt", "kept");
    FileTransferService fts = fixture.transferService();
    // The entry must show up in the cached files and the entry list after the file is added as a
    // transfer.
    fts.addTransfers(Collections.<BaseTransferItem>singletonList(item("/offline.txt")));
    ServerFixture.waitUntil(() -> fts.getCachedFile("/offline.txt") != null);
    assertEquals("/offline.txt", fts.listAllEntries().get(0).getName());
    fts.removeTransfer("/offline.txt");
    ServerFixture.waitUntil(() -> !fts.isFavorite("/offline.txt"));
    assertTrue(fts.listAllEntries().isEmpty());
  }

  @Test
  public void aFailedUploadIsListedWithItsReason() throws Exception {
    FileTransferService fts = fixture.transferService();
    File local = File.createTempFile("setup", ".exe");
    Files.write(local.toPath(), new byte[] {1, 2, 3});
    fts.uploadFiles(Collections.singletonMap("setup.exe", Pair.create(local, "setup.exe")), "/",
        new ContentValues());
    List<CachedItem> failed = new ArrayList<>();
    // drainUploadFailures is called on every poll and what it returns is collected, so a failure
    // drained on one poll is not lost on the next.
    ServerFixture.waitUntil(() -> {
      failed.addAll(fts.drainUploadFailures());
      return !failed.isEmpty();
    });
    assertEquals("setup.exe", failed.get(0).getFilePath());
    assertNotNull(failed.get(0).getFailureReason());
    // The failed upload must leave no file on the server.
    assertFalse(fixture.userFile("setup.exe").exists());
  }

  @Test
  public void deregisteringResetsTheLocalState() throws Exception {
    // Waits until the transfer service is bound before deregistering.
    fixture.transferService();
    ServerFixture.offMain(() -> {
      fixture.app.deregister();
      return null;
    });
    assertFalse(PrivatePreferences.getInstance(fixture.app).isConfigured());
    assertFalse(PrivatePreferences.getInstance(fixture.app).hasAuthToken());
  }
}
