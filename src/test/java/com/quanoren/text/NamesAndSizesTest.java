/*
 * Covers three shared text helpers the app relies on: FileNames.validate, DomainNames conversion
 * and comparison, and ByteUnit.format for sizes in a given locale.
 */
package com.quanoren.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quanoren.commons.exception.IdnaConversionException;
import com.quanoren.filenames.FileNames;
import com.quanoren.filenames.InvalidNameException;
import com.quanoren.format.size.ByteUnit;

import java.util.Locale;
import org.junit.Test;

/** File name rules, server address conversion and size formatting as the app uses them. */
public class NamesAndSizesTest {

  @Test
  public void fileNamesAcceptAPlainNameAndRefuseBadOnes() throws Exception {
    FileNames.validate("report 2024.txt");
    // Each must throw InvalidNameException: an empty name, a slash, a question mark, a reserved
    // device name, "..", a tab, and a trailing dot.
    for (String bad : new String[] {"", "a/b", "what?", "CON.txt", "..", "tab\tname", "end."}) {
      try {
        FileNames.validate(bad);
        fail("accepted " + bad);
      } catch (InvalidNameException expected) {
      }
    }
  }

  @Test
  public void serverAddressesBecomeAsciiAndBadOnesAreRefused() throws Exception {
    // A non-ASCII label becomes its xn-- ASCII form, and an all-ASCII name is returned unchanged.
    assertEquals("xn--bcher-kva.example", DomainNames.toAce("bücher.example"));
    assertEquals("files.example.com", DomainNames.toAce("files.example.com"));
    // Paths that differ only in case normalize to the same value.
    assertEquals(DomainNames.normalize("/Docs/A.txt"), DomainNames.normalize("/docs/a.TXT"));
    try {
      // A label that mixes Latin letters with a right-to-left letter must throw
      // IdnaConversionException.
      DomainNames.toAce("a\u0627b.example");
      fail("a label mixing directions was accepted");
    } catch (IdnaConversionException expected) {
    }
  }

  @Test
  public void sizesUseTheLargestFittingUnit() {
    // The steps are 1024-based: 1572864 = 1.5 × 1048576, giving MB, and 2560 = 2.5 × 1024, giving
    // KB. 512 is below 1024 and stays in bytes. The German locale writes the decimal with a comma.
    assertEquals("1.5 MB", ByteUnit.format(1572864, Locale.US));
    assertEquals("512 B", ByteUnit.format(512, Locale.US));
    assertEquals("2,5 KB", ByteUnit.format(2560, Locale.GERMANY));
  }
}
