package com.quanoren.aw.appserver.shared.resource;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The paging state of a directory listing, which the server keeps per collation.
 */
public final class DirectoryListingPageToken {

  /**
   * The locale tags whose collation the server sorts listings by.
   */
  private static final Set<String> SUPPORTED_COLLATIONS = ImmutableSet.of("en-US", "en-GB",
      "de-DE", "fr-FR", "es-ES", "it-IT", "pt-BR", "ja-JP", "zh-CN", "ko-KR");

  private DirectoryListingPageToken() {}

  public static boolean isSupportedCollation(String localeTag) {
    return SUPPORTED_COLLATIONS.contains(localeTag);
  }
}
