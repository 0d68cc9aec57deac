/*
 * Parses the help index into topics. fromJson closes the stream through its reader, turns parse
 * failures and a missing topics list into ResourceJsonException, and lets read errors pass as
 * IOException.
 */
package com.quanoren.aw.android.ui.fragment.bean;

import com.google.gson.JsonParseException;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.format.size.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The help index read from the assets: {"topics": [{"title": ..., "path": ...}]}.
 */
public class Help {

  private List<Topic> topics;

  public static class Topic {
    private String title;
    private String path;

    public String getTitle() {
      return title;
    }

    public String getPath() {
      return path;
    }
  }

  public static Help fromJson(InputStream in) throws ResourceJsonException, IOException {
    // Closing the reader also closes the stream, whichever way the method ends.
    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      Help help = Json.fromJson(reader, Help.class);
      // Empty input gives null, which is refused here; an empty topics array is accepted.
      if (help == null || help.topics == null) {
        throw new ResourceJsonException("Encountered missing or empty required parameter");
      }
      return help;
    } catch (JsonParseException e) {
      // The parser's JsonParseException is rethrown as the exception type this method declares.
      throw new ResourceJsonException("Couldn't parse json", e);
    }
  }

  public List<Topic> getTopics() {
    return topics;
  }
}
