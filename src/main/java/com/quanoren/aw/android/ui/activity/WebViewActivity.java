/*
 * Shows an HTML page from the assets; its WebViewFragment reads the "title" and "path" extras and
 * sets the screen's content itself.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.ui.fragment.WebViewFragment;

public class WebViewActivity extends BaseActivity {

  public static void start(AppCompatActivity activity, String title, String path) {
    Intent intent = new Intent(activity, WebViewActivity.class);
    intent.putExtra("title", title);
    intent.putExtra("path", path);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(new WebViewFragment(), "webview").commit();
    }
  }
}
