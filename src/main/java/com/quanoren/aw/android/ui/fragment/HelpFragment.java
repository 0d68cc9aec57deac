/*
 * Builds the help screen from the R.xml.help preferences plus one entry per topic read from a
 * localized help index JSON in the app assets. Each topic becomes a preference with a wrapping
 * title under the "helpTopics" screen. Tapping it opens the topic's localized page in
 * WebViewActivity under the help title.
 */
package com.quanoren.aw.android.ui.fragment;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.AndroidRuntimeException;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ui.activity.WebViewActivity;
import com.quanoren.aw.android.ui.fragment.bean.Help;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.commons.resource.ResourceJsonException;

import java.io.IOException;

public class HelpFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while reading or parsing the index becomes an AndroidRuntimeException, so
        // creating the fragment fails.
        try {
            loadHelpTopics();
        } catch (Exception e) {
            throw new AndroidRuntimeException("Issue building Help topics list", e);
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.help);
    }

    private void loadHelpTopics() throws ResourceJsonException, IOException {
        addPreferencesFromResource(R.xml.help);
        AssetManager assetManager = getResources().getAssets();
        // The asset path comes from FileUtils.buildLocalizedPath with "help" and "index.json";
        // open throws IOException when that asset is absent.
        Help help = Help.fromJson(assetManager.open(
            FileUtils.buildLocalizedPath((AppCompatActivity)getActivity(), "help", "index.json")
        ));

        // R.xml.help must define a PreferenceScreen keyed "helpTopics"; otherwise this is null and
        // addPreference fails.
        PreferenceScreen topicsRoot = (PreferenceScreen) getPreferenceScreen().findPreference("helpTopics");

        for (final Help.Topic topic : help.getTopics()) {
            Preference topicLink = new Preference(topicsRoot.getContext());
            topicLink.setTitle(topic.getTitle());
            topicLink.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Each listener holds its own final topic, so it opens that topic's
                        // localized path. Returning true marks the click as handled.
                        WebViewActivity.start((AppCompatActivity)getActivity(),
                            getString(R.string.helpActivity_label),
                            FileUtils.buildLocalizedPath((AppCompatActivity)getActivity(),
                                "help", topic.getPath()));
                        return true;
                    }
                }
            );
            // Lets long topic titles wrap over several lines.
            topicLink.setSingleLineTitle(false);
            topicsRoot.addPreference(topicLink);
        }
    }
}
