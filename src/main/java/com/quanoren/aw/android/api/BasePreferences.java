/*
 * Wraps one private SharedPreferences file for subclasses, which choose the file name in their
 * constructor and write through the protected put and remove helpers. Each helper opens its own
 * editor and commits at once, so every call is a separate synchronous write. Reads go through
 * getPreferences.
 */
package com.quanoren.aw.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Base preferences used for storing data.
 */
public abstract class BasePreferences {
  private final SharedPreferences preferences;

  /**
   * Clears all values from the set of preferences.
   */
  public void clear() {
    // Removes every key in this file, including any that a subclass expects to be present.
    SharedPreferences.Editor editor = this.preferences.edit();
    editor.clear();
    editor.commit();
  }

  protected BasePreferences(final Context context, final String preferenceName) {
    preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
  }

  protected void putLong(final String key, final Long value) {
    // commit, unlike apply, writes synchronously, so a read right after any helper sees the new
    // value.
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(key, value);
    editor.commit();
  }

  protected void putBoolean(final String key, final boolean value) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(key, value);
    editor.commit();
  }

  protected void putInt(final String key, final int value) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(key, value);
    editor.commit();
  }

  protected void putString(final String key, final String value) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(key, value);
    editor.commit();
  }

  protected void putStringSet(final String key, final Set<String> value) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putStringSet(key, value);
    editor.commit();
  }

  protected void remove(final String key) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove(key);
    editor.commit();
  }

  protected SharedPreferences getPreferences() {
    return preferences;
  }
}
