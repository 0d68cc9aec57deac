/*
 * Maps a file name to the drawable resource id of its icon. The lowercased extension is looked up
 * in a static table of icon categories, and the category becomes a drawable name of the form
 * file_icon_ plus the category. That id is resolved by name at runtime from the app's own package.
 * An unknown extension or a missing drawable falls back to file_icon_default_doc.
 */
package com.quanoren.aw.android.util;

import android.content.Context;

import com.google.common.io.Files;

import java.util.HashMap;
import java.util.Map;

public class FileIconResolver {
  /**
   * Used only to look up resources by name.
   */
  private final Context context;

  public FileIconResolver(Context context) {
    this.context = context;
  }

  /**
   * Example: "Report.PDF" gives extension "pdf", category "pdf" and drawable "file_icon_pdf".
   * "notes" has an empty extension that is not in the table, so the default doc icon is returned.
   * For "archive.tar.gz" only "gz" is seen, which maps to zip.
   */
  public int getFileIconResId(String fileName) {
    String extension = Files.getFileExtension(fileName).toLowerCase();
    int iconResId = 0;

    if (null != extension && EXTENSION_TO_TYPE.containsKey(extension)) {
      String iconName = "file_icon_" + EXTENSION_TO_TYPE.get(extension);
      iconResId = getDrawableId(iconName);
    }

    // getIdentifier returns 0 when no drawable has the name, so a category without a matching
    // drawable also falls back; the default itself yields 0 if it is absent.
    if (iconResId == 0) {
      iconResId = getDrawableId("file_icon_default_doc");
    }
    return iconResId;
  }

  /**
   * The lookup is by name at runtime, so icon drawables must keep the file_icon_ prefix and the
   * exact category names, or they silently fall back to the default.
   */
  private int getDrawableId(String fileIcon) {
    return context.getResources().getIdentifier(fileIcon,
        "drawable", context.getPackageName());
  }

  /**
   * Keys are lowercase extensions without the dot, and values are category suffixes; the map is
   * filled only in the static block below.
   */
  private final static Map<String, String> EXTENSION_TO_TYPE = new HashMap<>();

  static {
    // Each extension appears once; adding a duplicate key would replace the earlier category.
    EXTENSION_TO_TYPE.put("txt", "text");
    EXTENSION_TO_TYPE.put("rtf", "text");
    EXTENSION_TO_TYPE.put("log", "text");
    EXTENSION_TO_TYPE.put("odt", "text");
    EXTENSION_TO_TYPE.put("msg", "text");
    EXTENSION_TO_TYPE.put("wpd", "text");
    EXTENSION_TO_TYPE.put("wps", "text");
    EXTENSION_TO_TYPE.put("dat", "text");
    EXTENSION_TO_TYPE.put("db", "text");

    // Each category named here needs a drawable such as file_icon_code.
    EXTENSION_TO_TYPE.put("html", "code");
    EXTENSION_TO_TYPE.put("xhtml", "code");
    EXTENSION_TO_TYPE.put("css", "code");
    EXTENSION_TO_TYPE.put("json", "code");
    EXTENSION_TO_TYPE.put("less", "code");
    EXTENSION_TO_TYPE.put("scss", "code");
    EXTENSION_TO_TYPE.put("htm", "code");
    EXTENSION_TO_TYPE.put("jsp", "code");
    EXTENSION_TO_TYPE.put("js", "code");
    EXTENSION_TO_TYPE.put("xml", "code");
    EXTENSION_TO_TYPE.put("java", "code");
    EXTENSION_TO_TYPE.put("class", "code");
    EXTENSION_TO_TYPE.put("php", "code");
    EXTENSION_TO_TYPE.put("asp", "code");
    EXTENSION_TO_TYPE.put("aspx", "code");
    EXTENSION_TO_TYPE.put("c", "code");
    EXTENSION_TO_TYPE.put("cpp", "code");
    EXTENSION_TO_TYPE.put("cs", "code");
    EXTENSION_TO_TYPE.put("h", "code");
    EXTENSION_TO_TYPE.put("pl", "code");
    EXTENSION_TO_TYPE.put("py", "code");
    EXTENSION_TO_TYPE.put("sh", "code");
    EXTENSION_TO_TYPE.put("swift", "code");
    EXTENSION_TO_TYPE.put("vb", "code");
    EXTENSION_TO_TYPE.put("sqlite", "code");
    EXTENSION_TO_TYPE.put("vcxproj", "code");
    EXTENSION_TO_TYPE.put("xcodeproj", "code");

    EXTENSION_TO_TYPE.put("jpg", "image");
    EXTENSION_TO_TYPE.put("jpeg", "image");
    EXTENSION_TO_TYPE.put("bmp", "image");
    EXTENSION_TO_TYPE.put("png", "image");
    EXTENSION_TO_TYPE.put("gif", "image");
    EXTENSION_TO_TYPE.put("psd", "image");
    EXTENSION_TO_TYPE.put("ai", "image");
    EXTENSION_TO_TYPE.put("tiff", "image");
    EXTENSION_TO_TYPE.put("tif", "image");
    EXTENSION_TO_TYPE.put("tga", "image");
    EXTENSION_TO_TYPE.put("dds", "image");
    EXTENSION_TO_TYPE.put("svg", "image");
    EXTENSION_TO_TYPE.put("eps", "image");

    EXTENSION_TO_TYPE.put("mp4", "movie");
    EXTENSION_TO_TYPE.put("mpeg", "movie");
    EXTENSION_TO_TYPE.put("mpg", "movie");
    EXTENSION_TO_TYPE.put("mov", "movie");
    EXTENSION_TO_TYPE.put("m4v", "movie");
    EXTENSION_TO_TYPE.put("swf", "movie");
    EXTENSION_TO_TYPE.put("vob", "movie");
    EXTENSION_TO_TYPE.put("wmv", "movie");
    EXTENSION_TO_TYPE.put("flv", "movie");
    EXTENSION_TO_TYPE.put("mkv", "movie");
    EXTENSION_TO_TYPE.put("avi", "movie");
    EXTENSION_TO_TYPE.put("gifv", "movie");

    EXTENSION_TO_TYPE.put("mp3", "audio");
    EXTENSION_TO_TYPE.put("m4a", "audio");
    EXTENSION_TO_TYPE.put("mid", "audio");
    EXTENSION_TO_TYPE.put("mpa", "audio");
    EXTENSION_TO_TYPE.put("wma", "audio");
    EXTENSION_TO_TYPE.put("iff", "audio");
    EXTENSION_TO_TYPE.put("aiff", "audio");
    EXTENSION_TO_TYPE.put("wav", "audio");
    EXTENSION_TO_TYPE.put("flac", "audio");
    EXTENSION_TO_TYPE.put("ogg", "audio");
    EXTENSION_TO_TYPE.put("speeks", "audio");
    EXTENSION_TO_TYPE.put("fla", "audio");

    EXTENSION_TO_TYPE.put("doc", "word");
    EXTENSION_TO_TYPE.put("docx", "word");

    EXTENSION_TO_TYPE.put("xls", "excel");
    EXTENSION_TO_TYPE.put("xlsx", "excel");
    EXTENSION_TO_TYPE.put("xlr", "excel");
    EXTENSION_TO_TYPE.put("csv", "excel");

    EXTENSION_TO_TYPE.put("ppt", "powerpoint");
    EXTENSION_TO_TYPE.put("pptx", "powerpoint");

    EXTENSION_TO_TYPE.put("pdf", "pdf");

    // Archive and package formats share the zip icon.
    EXTENSION_TO_TYPE.put("zip", "zip");
    EXTENSION_TO_TYPE.put("zipx", "zip");
    EXTENSION_TO_TYPE.put("7z", "zip");
    EXTENSION_TO_TYPE.put("deb", "zip");
    EXTENSION_TO_TYPE.put("pkg", "zip");
    EXTENSION_TO_TYPE.put("rar", "zip");
    EXTENSION_TO_TYPE.put("rpm", "zip");
    EXTENSION_TO_TYPE.put("tar", "zip");
    EXTENSION_TO_TYPE.put("gz", "zip");
  }
}
