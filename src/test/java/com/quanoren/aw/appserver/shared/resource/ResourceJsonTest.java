/*
 * Checks that listings, tokens, users, providers and entry versions are read from server JSON and
 * written back through the versioned serialization. Each test reads a literal reply and checks the
 * getters. Then it writes the object out again, or reads it a second time, to confirm the field
 * names. Malformed input must throw ResourceJsonException.
 */
package com.quanoren.aw.appserver.shared.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.aw.commons.util.RestApi;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** Server replies read and written through the project's versioned Gson setup. */
public class ResourceJsonTest {

  private static InputStream json(String s) {
    // Wraps a JSON literal as a UTF-8 stream, the form the create methods read.
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void listingOfTheCurrentVersionKeepsEntriesAndPageToken() throws Exception {
    // One file and one directory. Only the file has size, hash, share level and access, and only
    // the directory has a directoryType.
    String reply = "{\"version\":\"7\",\"pageToken\":\"p2\",\"entries\":["
        + "{\"type\":\"FILE\",\"name\":\"/docs/a.txt\",\"changeTime\":5,\"size\":3,\"hash\":\"ab\","
        + "\"version\":\"1\",\"conflict\":false,\"create\":false,\"pruned\":false,"
        + "\"shareLevel\":\"PRIVATE\",\"access\":\"COLLABORATOR\",\"uniqueId\":\"u1\",\"links\":[]},"
        + "{\"type\":\"DIRECTORY\",\"name\":\"/docs/sub\",\"changeTime\":6,\"version\":\"2\","
        + "\"conflict\":false,\"create\":false,\"pruned\":false,\"directoryType\":\"DIRECTORY\"}]}";
    Listing listing = Listing.create(RestApiVersion.VERSION_443, json(reply));

    assertEquals("p2", listing.getPageToken());
    assertEquals(2, listing.getEntries().size());
    Entry file = listing.getEntries().get(0);
    assertEquals(Entry.EntryType.FILE, file.getType());
    assertEquals(Long.valueOf(3), file.getSize());
    assertEquals("u1", file.getUniqueId());
    assertEquals(Entry.Access.COLLABORATOR, file.getAccess());

    // Round trip: the written JSON keeps the server's field names and can be read back, here down
    // to the second entry's name.
    String written = listing.toJson();
    assertTrue(written, written.contains("\"pageToken\":\"p2\""));
    assertTrue(written, written.contains("\"name\":\"/docs/a.txt\""));
    assertTrue(written, written.contains("\"shareLevel\":\"PRIVATE\""));
    Listing again = Listing.create(RestApiVersion.VERSION_443, json(written));
    assertEquals("/docs/sub", again.getEntries().get(1).getName());
  }

  @Test
  public void listingWithoutEntriesOrWithUnknownEnumIsRefused() {
    // Each of these must be refused: a reply without entries, empty input, and an entry type
    // (LINK) that the enum does not know.
    for (String reply : new String[] {"{\"version\":\"1\"}", "",
        "{\"entries\":[{\"type\":\"LINK\",\"name\":\"x\",\"changeTime\":1}]}"}) {
      try {
        Listing.create(RestApiVersion.VERSION_443, json(reply));
        fail("accepted " + reply);
      } catch (ResourceJsonException expected) {
      }
    }
  }

  @Test
  public void authTokenUserAndProvidersUseTheServerFieldNames() throws Exception {
    // The token uses the server's snake_case names, such as access_token, and serializes back with
    // them.
    AuthToken token = AuthToken.create(json("{\"access_token\":\"t1\",\"expires_in\":60,"
        + "\"token_type\":\"Bearer\",\"userId\":\"7\",\"clientId\":\"c9\"}"));
    assertEquals("t1", token.getAccessToken());
    assertEquals("c9", token.getClientId());
    assertTrue(RestApi.serialize(RestApiVersion.VERSION_443, token).contains("\"access_token\":\"t1\""));

    User user = User.create(RestApiVersion.VERSION_443, json("{\"userId\":\"7\",\"userName\":\"ann\","
        + "\"quota\":100,\"usage\":40,\"links\":[],\"displayName\":\"Ann\"}"));
    assertEquals("ann", user.getUserName());
    assertEquals(Long.valueOf(40), user.getUsage());

    Providers providers = Providers.create(RestApiVersion.VERSION_443, json(
        "{\"providers\":[{\"providerId\":\"3\",\"name\":\"corp\",\"type\":\"ACTIVE_DIRECTORY\"}]}"));
    // Under VERSION_443, providers are read as Provider.ProviderV200.
    assertEquals("corp", ((Provider.ProviderV200) providers.getProviders().get(0)).getName());
    try {
      // A provider without providerId and type must be refused.
      Providers.create(RestApiVersion.VERSION_443, json("{\"providers\":[{\"name\":\"corp\"}]}"));
      fail("a provider without id and type was accepted");
    } catch (ResourceJsonException expected) {
    }
  }

  @Test
  public void versionedStringFormReadsBackItsOwnVersion() throws Exception {
    EntryVersion written = EntryVersion.create(RestApiVersion.VERSION_110, 4L, 9L);
    String text = written.toJson();
    // The string form is the version it was written for, a space, and then the JSON. For
    // VERSION_110 it begins "1.1.0 {".
    assertTrue(text, text.startsWith("1.1.0 {"));
    // It is read under VERSION_443, yet the result equals the original, because the prefix carries
    // the version it was written with.
    EntryVersion read = EntryVersion.create(RestApiVersion.VERSION_443, text);
    assertEquals(written, read);
    assertEquals(Long.valueOf(9), read.getContentId());
    try {
      // Without a space there is no version prefix, so the string is refused.
      EntryVersion.create(RestApiVersion.VERSION_443, "no-space");
      fail("a string without a version prefix was accepted");
    } catch (ResourceJsonException expected) {
    }
  }
}
