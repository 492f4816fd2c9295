/*
 * Shows a contact screen whose text field displays the fixed contact address and whose button
 * opens the user's mail app on that address. onCreateView inflates the layout, fills the text and
 * wires the click to emailUs, which builds and starts the mailto intent.
 */
package uk.co.syvovel.thechairmansbao.Fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import uk.co.syvovel.thechairmansbao.R;

public class ContactusFragment extends Fragment {
    // The same address FeedbackFragment mails to.
    private static final String CONTACT_EMAIL = "feedback@support.example";
    Button btnEmailUs;
    TextView txtContactEmail;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contactus, container, false);

        btnEmailUs = rootView.findViewById(R.id.btnEmailUs);
        txtContactEmail = rootView.findViewById(R.id.txtContactEmail);

        // The shown address and the mailto recipient come from the one constant, so they cannot
        // differ.
        txtContactEmail.setText(CONTACT_EMAIL);

        btnEmailUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailUs();
            }
        });

        return rootView;
    }

    private void emailUs() {
        // As in FeedbackFragment: a mailto intent, which throws ActivityNotFoundException when no
        // app handles it.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // The subject is the app name, passed through Uri.encode so spaces and other reserved
        // characters stay inside the subject parameter of the mailto URI.
        sendIntent.setData(Uri.parse(String.format("mailto:%s?subject=%s", CONTACT_EMAIL, Uri.encode(getString(R.string.app_name)))));
        startActivity(sendIntent);
    }
}
