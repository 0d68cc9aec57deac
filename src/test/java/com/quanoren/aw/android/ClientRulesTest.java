/*
 * Checks, against a signed-in StubServer, which exceptions server answers turn into, which REST
 * API version the client settles on, and how CacheStore matches paths. Each test gets a fresh
 * fixture, a Robolectric activity for the calls that need one, and the RestWrapper, which setUp
 * fetches off the main thread.
 */
package com.quanoren.aw.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.cache.FileCache;
import com.quanoren.aw.android.api.error.ApiErrorException;
import com.quanoren.aw.android.api.error.BadRequestException;
import com.quanoren.aw.android.api.error.ConflictException;
import com.quanoren.aw.android.api.error.ForbiddenException;
import com.quanoren.aw.android.api.error.UnauthorizedException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.cache.CacheFile;
import com.quanoren.aw.android.cache.CacheStore;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.appserver.shared.resource.ShareLinkRequest;
import com.quanoren.aw.commons.RestApiVersion;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the client's jobs rest on: error mapping, API version negotiation, the cache store. */
@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {

  private ServerFixture fixture;
  private AppCompatActivity activity;
  private RestWrapper api;

  @Before
  public void setUp() throws Exception {
    fixture = ServerFixture.signedIn();
    activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    api = ServerFixture.offMain(() -> fixture.app.getApi());
  }

  @After
  public void tearDown() {
    fixture.close();
  }

  /**
   * Passes only when the call throws an instance of type; any other exception is rethrown with its
   * own trace. fail() throws an AssertionError, which this catch of Exception does not swallow, so
   * a call that returns still fails the test.
   */
  private static void expect(Class<? extends Exception> type, Callable<?> call) throws Exception {
    try {
      ServerFixture.offMain(call);
      fail("expected " + type.getSimpleName());
    } catch (Exception e) {
      if (!type.isInstance(e)) {
        throw e;
      }
    }
  }

  @Test
  public void serverStatusesBecomeTheClientsExceptions() throws Exception {
    fixture.write("docs/a.txt", "a");
    // A path that does not exist is expected to surface as UnauthorizedException.
    expect(UnauthorizedException.class, () -> api.getEntry("/docs/missing.txt"));
    // docs already exists from the write above, so creating it again must conflict.
    expect(ConflictException.class, () -> api.createFolder(activity, "/", "docs"));
    // An illegal name yields null rather than an exception.
    assertNull(ServerFixture.offMain(() -> api.createFolder(activity, "/", "bad?name")));

    Entry entry = ServerFixture.offMain(() -> api.getEntry("/docs/a.txt"));
    // With upload sharing off, only a read-write link is forbidden; with link sharing off as well,
    // even a read-only link is refused, with a different exception.
    fixture.server.setSetting("uploadSharingEnabled", "false");
    expect(ForbiddenException.class, () -> api.createShareLink(activity, "/docs/a.txt",
        entry.getUniqueId(), 7, false, false, ShareLinkRequest.PermissionType.READ_WRITE));
    fixture.server.setSetting("linkSharingEnabled", "false");
    expect(BadRequestException.class, () -> api.createShareLink(activity, "/docs/a.txt",
        entry.getUniqueId(), 7, false, false, ShareLinkRequest.PermissionType.READ_ONLY));

    // With tokens expired, the same read that passed above must now fail.
    fixture.server.expireTokens();
    expect(VersionedApiException.class, () -> api.getEntry("/docs/a.txt"));
  }

  @Test
  public void negotiatesTheHighestCommonApiVersion() throws Exception {
    // Of the three versions offered, 4.4.0 is the highest, and one request must leave it stored in
    // the preferences.
    fixture.server.setSetting("supportedApiVersions", "1.1.0,4.3.0,4.4.0");
    ServerFixture.offMain(() -> api.getEntry("/"));
    assertEquals(RestApiVersion.VERSION_440, PrivatePreferences.getInstance(fixture.app).getRestApiVersion());

    // A server offering only 9.0.0 must make the same call fail with ApiErrorException.
    fixture.server.setSetting("supportedApiVersions", "9.0.0");
    expect(ApiErrorException.class, () -> api.getEntry("/"));
  }

  @Test
  public void cacheStoreKeepsFavoritesAndCollectsGarbage() throws Exception {
    CacheStore store = new CacheStore(RuntimeEnvironment.getApplication());
    // Favorites match regardless of letter case: added in mixed case, found in lower case, and
    // later removed in upper case.
    store.addFavorite("/Docs/Report.TXT", "u1", "p1");
    assertTrue(store.hasFavorite("/docs/report.txt"));
    assertEquals(1, store.listFavorites().size());

    FileCache cache = new FileCache(RuntimeEnvironment.getApplication(), 1 << 20, 1 << 20);
    CacheFile cached = cache.cacheFile("Report.TXT", "/Docs", new ByteArrayInputStream(new byte[] {7}),
        null, 1, 5, "v1", null, "u1", false, null, null);
    // The file cached under /Docs/Report.TXT must take the new unique id and still be found by its
    // lower-case path.
    assertNotNull(store.updateCacheUniqueId("/Docs/Report.TXT", "u2", "p2"));
    assertNotNull(cache.findFile("/docs/report.txt"));

    // Marking the cached file as garbage must list exactly one item, and the favorite stays
    // removable afterwards.
    store.markGarbage(cached);
    assertEquals(1, store.listGarbage().size());
    assertNotNull(store.removeFavorite("/DOCS/report.txt"));
    assertFalse(store.hasFavorite("/Docs/Report.TXT"));
  }
}
