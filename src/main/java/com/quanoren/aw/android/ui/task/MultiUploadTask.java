/*
 * Copies each selected content URI into a temp file in the activity's cache directory on a
 * background thread. The result maps each caller key to its temp file and the display name
 * reported by FileUtils. Virtual documents are opened through a typed stream, whose mime type is
 * guessed from the file extension; all other URIs use openInputStream. A failed copy ends the
 * batch and deletes the files already copied.
 */
package com.quanoren.aw.android.ui.task;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.Maps;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.CacheWriteException;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class MultiUploadTask extends ListingTask<Map<String, Pair<File, String>>> {
  private static final TaggedLogger log = TaggedLogger.create("MakeLocalCopyTask");

  /**
   * Keys pass unchanged into the result map; only the values are replaced by local copies.
   */
  private final Map<String, Uri> uris;

  /**
   * Copies a set of potential file uploads into the cache.
   *
   * @param activity      base activity
   * @param callback      our callback function to make progress on the UI
   * @param uris          map of the files we've selected for upload
   */
  public MultiUploadTask(AppCompatActivity activity, Callback<Map<String, Pair<File, String>>> callback, Map<String, Uri> uris) {
    super(activity, callback);
    this.uris = uris;
  }

  @Override
  protected TaskResult<Map<String, Pair<File, String>>> compute() {
    TaskResult<Map<String, Pair<File, String>>> result;
    Map<String, Pair<File, String>> localCopies = Maps.newHashMapWithExpectedSize(uris.size());
    try {
      for (Map.Entry<String, Uri> uriEntry : uris.entrySet()) {
        Uri uri = uriEntry.getValue();
        // we may not get the original filename so display name is more accurate
        String name = FileUtils.getDisplayName((Context) getActivity(), uri);
        // Copies run one at a time; a CacheWriteException from copyToTempFile leaves the loop at
        // once.
        Pair<File, String> localCopy = Pair.create(copyToTempFile(uri), name);
        localCopies.put(uriEntry.getKey(), localCopy);
      }
      result = new TaskResult<>(localCopies);
    } catch (ApiException e) {
      result = new TaskResult<>(e);
      // clean up any files copied so far
      for (Pair<File, String> fileStringPair : localCopies.values()) {
        // Only the temp files already stored in the map are deleted before the error result is
        // returned.
        fileStringPair.first.delete();
      }
    }
    return result;
  }

  /**
   * Open a typed stream for a virtual document.
   */
  private InputStream openStream(Uri uri, String mimeType) throws IOException {
    ContentResolver resolver = getActivity().getContentResolver();
    String[] streamTypes = resolver.getStreamTypes(uri, mimeType);
    if (streamTypes == null || streamTypes.length < 1) {
      throw new FileNotFoundException();
    }
    // The first type the provider offers is the one opened.
    return resolver.openTypedAssetFileDescriptor(uri, streamTypes[0], null).createInputStream();
  }

  /**
   * Guess the mime type from the file extension, used for virtual documents.
   * Falls back to any type if the extension is unknown.
   */
  private static String getMimeType(Uri uri) {
    MimeTypeMap singleton = MimeTypeMap.getSingleton();
    if (singleton.hasExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))) {
      return singleton.getMimeTypeFromExtension(com.google.common.io.Files.getFileExtension(uri.getPath()));
    } else {
      return "*/*";
    }
  }

  /**
   * Copies the uri content to cache and returns the temp file.
   * @param uri   the file to copy
   * @return      the temp file
   * @throws CacheWriteException
   */
  private File copyToTempFile(Uri uri) throws CacheWriteException {
    FileOutputStream outputStream = null;
    InputStream inputStream = null;
    File tempFile = null;
    try {
      // The prefix is a fixed string plus the last path segment, with '/' replaced by '_' because
      // the prefix must be a plain file name. A null suffix gives the default ".tmp".
      tempFile = File.createTempFile(("2131623976" + uri.getLastPathSegment()).replace('/', '_'), null,
          getActivity().getCacheDir());
      if (FileUtils.isVirtualDocument(getActivity(), uri)) {
        String mimeType = getMimeType(uri);
        inputStream = openStream(uri, mimeType);
      } else {
        inputStream = getActivity().getContentResolver().openInputStream(uri);
      }
      outputStream = new FileOutputStream(tempFile);
      // When no input stream is obtained, the temp file is still returned, empty.
      if (inputStream != null) {
        int read;
        byte[] buffers = new byte[1024 * 10];
        // Copies in 10 KiB chunks until read returns -1, or 0.
        while ((read = inputStream.read(buffers)) > 0) {
          outputStream.write(buffers, 0, read);
        }
      }
      return tempFile;
    } catch (IOException e) {
      // Every IOException, including a FileNotFoundException from openStream, leaves as a
      // CacheWriteException, and the partly written temp file is deleted.
      if (tempFile != null) {
        tempFile.delete();
      }
      throw new CacheWriteException(e);
    } finally {
      // Each stream is closed on its own, and a failed close is only logged, so it neither
      // replaces the copy outcome nor skips the other close.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          log.log(LogLevel.INFO, "Exception when closing InputStream", e);
        }
      }
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          log.log(LogLevel.INFO, "Exception when closing OutputStream", e);
        }
      }
    }
  }
}
