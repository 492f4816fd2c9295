/*
 * Shows a share screen whose single button hands a plain-text message about the app to whichever
 * app the user picks from the system chooser. onCreateView inflates the layout and wires the click
 * to shareApp, which builds the ACTION_SEND intent.
 */
package uk.co.syvovel.thechairmansbao.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import uk.co.syvovel.thechairmansbao.R;

public class ShareFragment extends Fragment {
    Button btnShareApp;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share, container, false);

        btnShareApp = rootView.findViewById(R.id.btnShareApp);

        btnShareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp();
            }
        });

        return rootView;
    }

    private void shareApp() {
        // The app's name and its store page, built from the package name.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.full_app_name));
        // The package name is the id in the store link, so a build with another application id
        // shares a link to that id.
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s: https://play.google.com/store/apps/details?id=%s", getString(R.string.full_app_name), getActivity().getPackageName()));
        // The chooser's title uses the short app name, while the subject and the text use the full
        // one.
        startActivity(Intent.createChooser(sendIntent, String.format("Share %s", getString(R.string.app_name))));
    }
}
