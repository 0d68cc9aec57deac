/*
 * Builds its view entirely in code: a selectable TextView inside a ScrollView, so a long chain
 * scrolls and its text can be copied.
 */
package com.quanoren.aw.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows the description of a certificate chain (argument "cert_chain_key") in a scrolling text.
 */
public class CertificateFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    TextView text = new TextView(getContext());
    text.setTextIsSelectable(true);
    // Without arguments the text is null and the view stays empty.
    text.setText(getArguments() != null ? getArguments().getString("cert_chain_key") : null);
    ScrollView scroll = new ScrollView(getContext());
    scroll.addView(text);
    return scroll;
  }
}
