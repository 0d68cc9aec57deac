/*
 * Shows the license screen from R.xml.license and wires its "eula" and "thirdParty" preferences so
 * that each opens a localized HTML page from the "license" asset folder in WebViewActivity.
 * onCreatePreferences is empty because the preferences are added and wired in onCreate.
 */
package com.quanoren.aw.android.ui.fragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ui.activity.WebViewActivity;
import com.quanoren.aw.android.util.FileUtils;

public class LicenseFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.license);

        // R.xml.license must contain this key, and "thirdParty" below; otherwise findPreference
        // returns null and the listener setup fails.
        Preference eulaLink = findPreference("eula");
        eulaLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The page title comes from the licensePage_eula string; the file is resolved per
                // locale by FileUtils.
                WebViewActivity.start((AppCompatActivity)getActivity(),
                    getString(R.string.licensePage_eula),
                    FileUtils.buildLocalizedPath((AppCompatActivity)getActivity(),
                        "license", "hitachiVantaraEula.htm"));
                // Returning true marks the click as consumed.
                return true;
            }
        });

        Preference thirdPartyLink = findPreference("thirdParty");
        thirdPartyLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                WebViewActivity.start((AppCompatActivity)getActivity(),
                    getString(R.string.licensePage_thirdParty),
                    FileUtils.buildLocalizedPath((AppCompatActivity)getActivity(),
                        "license", "thirdParty.htm"));
                return true;
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {}
}
