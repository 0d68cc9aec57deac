package com.quanoren.aw.android.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/** The sharing app's side: serves files as content Uris (content://shared.files/<name>). */
public class SharedFilesProvider extends ContentProvider {

  public static final String AUTHORITY = "shared.files";
  /**
   * Static, so the provider instance that Robolectric creates and the static share calls use one
   * folder; nothing clears it.
   */
  static File dir;

  public static Uri share(String name, byte[] content) throws Exception {
    if (dir == null) {
      dir = Files.createTempDirectory("shared").toFile();
    }
    Files.write(new File(dir, name).toPath(), content);
    return Uri.parse("content://" + AUTHORITY + "/" + name);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    File file = new File(dir, uri.getLastPathSegment());
    String[] columns = projection != null ? projection
        : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor cursor = new MatrixCursor(columns);
    Object[] row = new Object[columns.length];
    for (int i = 0; i < columns.length; i++) {
      // Any column other than size and display name gets null. With projection {SIZE} and a
      // 12-byte file, the row is {12L}.
      row[i] = OpenableColumns.SIZE.equals(columns[i]) ? (Object) file.length()
          : OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName() : null;
    }
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The file is opened read-only whatever mode is asked for.
    return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()),
        ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) { return "application/octet-stream"; }
  /**
   * The write operations change nothing: insert returns null, and delete and update return 0.
   */
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
