/*
 * Checks EntryItem.buildItems. It takes a folder's entries, the entries kept offline and the
 * folder path, and it marks as selected the rows whose path matches an offline entry, ignoring
 * case.
 */
package com.quanoren.aw.android.ui.fragment.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.RestApiVersion;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** How a listing's rows are built: entries kept offline are marked, by path, whatever the case. */
public class EntryItemTest {

  /**
   * Only the name changes from one call to the next; all the other arguments are fixed.
   */
  private static Entry file(String name) throws Exception {
    return Entry.create(RestApiVersion.VERSION_443, Entry.EntryType.FILE, null, null, name, "1",
        null, 1L, 1L, 1L, "ab", false, false, false, null, null, 1L, false, null, null);
  }

  @Test
  public void marksTheEntriesKeptOfflineInThisFolder() throws Exception {
    // "b.txt" has no folder, so in "/docs" it matches "/Docs/B.TXT" despite the case.
    // "/other/a.txt" does not mark "/docs/a.txt", and the rows keep the input order.
    List<EntryItem> items = EntryItem.buildItems(
        Arrays.asList(file("/docs/a.txt"), file("b.txt"), file("/docs/c.txt")),
        Arrays.asList(file("/Docs/B.TXT"), file("/other/a.txt")), "/docs");
    assertEquals(3, items.size());
    assertFalse(items.get(0).isSelected());
    assertTrue(items.get(1).isSelected());
    assertFalse(items.get(2).isSelected());
    assertEquals(EntryItem.TransferStatus.NONE, items.get(0).getTransferState().getStatus());
  }
}
