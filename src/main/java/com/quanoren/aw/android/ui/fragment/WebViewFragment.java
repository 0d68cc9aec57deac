/*
 * Shows a bundled HTML asset in a WebView that fills the host activity. The asset path and window
 * title come from the launching intent's "path" and "title" extras. A read failure is rethrown as
 * an unchecked AndroidRuntimeException.
 */
package com.quanoren.aw.android.ui.fragment;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.Base64;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.quanoren.aw.android.R;
import com.quanoren.io.IoUtils;

import java.io.IOException;

public class WebViewFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setContentView(R.layout.webview);
        try {
            loadContent(getActivity().getIntent());
        } catch (IOException e) {
            throw new AndroidRuntimeException("Unable to get content for WebView", e);
        }
    }

    private void loadContent(Intent i) throws IOException {
        AssetManager assetManager = getResources().getAssets();
        WebView view = (WebView) getActivity().findViewById(R.id.webView);
        getActivity().setTitle(i.getStringExtra("title"));
        String path = i.getStringExtra("path");
        String data = IoUtils.readString(assetManager.open(path));

        // From API 29 on, the data is passed base64-encoded
        String encoding = null;
        // From Android 10 on, the HTML is base64-encoded and loadData is told so. Older versions
        // get the raw text with a null encoding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            encoding = "base64";
            data = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
        }

        view.loadData(data, "text/html; charset=utf-8", encoding);
    }

}
