/*
 * Shows a feedback form prefilled with the account holder's name and email, and hands non-empty
 * feedback text to an email app. onCreateView binds the views, fills them through resetFields and
 * wires the save button; blank text raises a dialog, anything else goes to emailFeedback as a
 * mailto draft.
 */
package uk.co.syvovel.thechairmansbao.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.syvovel.thechairmansbao.R;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;

/**
 * The view fields are bound in onCreateView and stay null until it runs.
 */
public class FeedbackFragment extends Fragment {
    Button btnSave;
    EditText editName;
    EditText editDesc;
    TextView txtEmail;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

        btnSave = rootView.findViewById(R.id.btnSave);
        editName = rootView.findViewById(R.id.editName);
        editDesc = rootView.findViewById(R.id.editDesc);
        txtEmail = rootView.findViewById(R.id.txtEmail);

        // This must follow the findViewById calls, because resetFields writes into editName and
        // txtEmail.
        resetFields();

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //feedback text is required
                if (editDesc.getText().toString().equals("")){

                    // The dialog is built on the host activity and only informs the user, so
                    // nothing is sent.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Invalid field")
                            .setMessage("Feedback cannot be blank, Please input feedback")
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK just closes the dialog and leaves the form as typed.
                                    dialog.dismiss();
                                }
                            })
                            .show();

                }else{
                    emailFeedback();
                }
            }
        });

        return rootView;
    }

    private void emailFeedback() {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // Uri.encode percent-encodes the text so that characters such as & or a newline can't end
        // the body parameter; for example, "a&b" becomes "a%26b". Only the description is sent,
        // not the name field.
        sendIntent.setData(Uri.parse(String.format("mailto:feedback@support.example?subject=TCB Feedback&body=%s", Uri.encode(editDesc.getText().toString()))));
        // startActivity throws ActivityNotFoundException if no installed app handles the mailto
        // URI.
        startActivity(sendIntent);
    }

    private void resetFields() {
        // Joins the first and last name with one space, so "Ada" and "Lovelace" give "Ada
        // Lovelace".
        editName.setText(String.format("%s %s", AccountSyncUtils.getFirstName(), AccountSyncUtils.getLastName()));
        txtEmail.setText(AccountSyncUtils.getEmail());
    }
}
