package com.quanoren.aw.android.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.ui.fragment.bean.EntryViewHolder;
import com.quanoren.aw.appserver.shared.resource.Entry;
import com.quanoren.aw.commons.auth.ErrorResponse;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.aw.commons.util.PathUtils;
import com.quanoren.filenames.FileNames;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for local files, content Uris and file names shared by the screens and the REST layer.
 */
public final class FileUtils {

  private static final String DEFAULT_ASSET_LANGUAGE = "en";

  private FileUtils() {}

  public static int getHardKeyboardState(Context context) {
    return context.getResources().getConfiguration().hardKeyboardHidden;
  }

  /**
   * True when the name holds a character that the server refuses in a name: one of
   * FileNames.illegalChars() or a path separator.
   */
  public static boolean containsIllegalChar(String name) {
    for (char c : FileNames.illegalChars()) {
      if (name.indexOf(c) >= 0) {
        return true;
      }
    }
    return name.indexOf('/') >= 0;
  }

  /**
   * The name a content Uri's provider gives the document, or the last path segment of a file Uri;
   * null when neither is known.
   */
  public static String getDisplayName(Context context, Uri uri) {
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
      return uri.getLastPathSegment();
    }
    try (Cursor cursor = context.getContentResolver().query(uri,
        new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getString(0);
      }
    }
    return null;
  }

  /**
   * The size of the document, or -1 when its provider does not tell.
   */
  public static long getFileSize(Context context, Uri uri) {
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
      return new File(uri.getPath()).length();
    }
    try (Cursor cursor = context.getContentResolver().query(uri,
        new String[] {OpenableColumns.SIZE}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
        return cursor.getLong(0);
      }
    }
    return -1;
  }

  public static boolean isVirtualDocument(Context context, Uri uri) {
    if (!DocumentsContract.isDocumentUri(context, uri)) {
      return false;
    }
    try (Cursor cursor = context.getContentResolver().query(uri,
        new String[] {DocumentsContract.Document.COLUMN_FLAGS}, null, null, null)) {
      return cursor != null && cursor.moveToFirst()
          && (cursor.getInt(0) & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
    }
  }

  /**
   * True when the file's extension is one the server's settings refuse (blacklistedFileExtensions).
   */
  public static boolean matchesSettingsEntry(Context context, String fileName) {
    String extension = FilenameUtils.getExtension(fileName).toLowerCase(Locale.ROOT);
    if (extension.isEmpty()) {
      return false;
    }
    for (String blacklisted : PrivatePreferences.getInstance(context).getBlacklistedFileExtensions()) {
      if (extension.equals(blacklisted.trim().toLowerCase(Locale.ROOT))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Maps each entry's file name to its version, the version an upload overwrites.
   */
  public static ContentValues toContentValues(List<Entry> entries) {
    ContentValues values = new ContentValues();
    for (Entry entry : entries) {
      values.put(PathUtils.getFileName(entry.getName()), entry.getVersion());
    }
    return values;
  }

  public static boolean hasStoragePermission(Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }

  public static void showPermissionDialog(AppCompatActivity activity, int title, int message) {
    new AlertDialog.Builder(activity, R.style.AlertDialogCustom)
        .setIcon(R.drawable.ic_alert_dialog)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.dialog_ok_button, null)
        .show();
  }

  public static void setFolderIcon(Context context, Entry entry, EntryViewHolder viewHolder) {
    viewHolder.getIconView().setImageResource(R.drawable.file_icon_folder);
    viewHolder.getIconView().setContentDescription(context.getString(R.string.description_folderIcon));
  }

  /**
   * The asset path dir/language/file for the device's language, or for English when the assets
   * hold no copy in that language.
   */
  public static String buildLocalizedPath(AppCompatActivity activity, String dir, String file) {
    String language = Locale.getDefault().getLanguage();
    try {
      String[] localized = activity.getAssets().list(dir + "/" + language);
      if (localized == null || !Arrays.asList(localized).contains(file)) {
        language = DEFAULT_ASSET_LANGUAGE;
      }
    } catch (IOException e) {
      language = DEFAULT_ASSET_LANGUAGE;
    }
    return dir + "/" + language + "/" + file;
  }

  /**
   * Reads an error reply; a body that is empty or not an error JSON gives an empty ErrorResponse.
   */
  public static ErrorResponse parseErrorResponse(String body) {
    try {
      return ErrorResponse.fromJson(body);
    } catch (ResourceJsonException | RuntimeException e) {
      return new ErrorResponse();
    }
  }
}
