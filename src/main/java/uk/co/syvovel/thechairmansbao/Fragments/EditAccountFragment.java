/*
 * Shows the user's account details, a push-notification switch, and logout and change-password
 * buttons. The switch reads and writes the boolean tcb_push_enabled in the private preferences
 * file tcb_read_prefs. resetFields fills the switch and the names at once. The username and email
 * are filled when the AccountSyncUtils.getAccountDetails callback returns. Logout clears user data
 * and restarts at LoginActivity.
 */
package uk.co.syvovel.thechairmansbao.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import rebus.permissionutils.PermissionManager;

import uk.co.syvovel.thechairmansbao.Activities.ChangePasswordActivity;
import uk.co.syvovel.thechairmansbao.Activities.LoginActivity;
import uk.co.syvovel.thechairmansbao.R;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class EditAccountFragment extends Fragment{
    /**
     * These are filled by resetFields and never written back to the account.
     */
    private TextView userName, emailAddress, firstName, lastName;
    private Switch switch_push_notifications;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editaccount, container, false);

        Button btnLogout = view.findViewById(R.id.btnLogout);
        Button changePass = view.findViewById(R.id.buttonCps);

        switch_push_notifications = view.findViewById(R.id.switch_push_notifications);

        firstName = view.findViewById(R.id.editFirstName);
        lastName = view.findViewById(R.id.editLastName);
        userName = view.findViewById(R.id.editUsername);
        emailAddress = view.findViewById(R.id.editEmail);
        // Runs before the switch listener is attached, so loading the stored value does not write
        // it back.
        resetFields();

        switch_push_notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle saves at once with apply, which writes to disk asynchronously.
                getActivity().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE).edit().putBoolean("tcb_push_enabled", isChecked).apply();
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // User data is cleared before the login screen opens, in a new task without this one.
                GeneralUtils.clearUserData();
                Intent intent = new Intent(getActivity(),LoginActivity.class);
                // With CLEAR_TASK, the back button cannot return to this screen after logout.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().finish();
            }
        });

        changePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the password screen on top of this one, without finishing it.
                Intent i = new Intent(getActivity(),ChangePasswordActivity.class);
                startActivity(i);
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handleResult(requestCode, permissions, grantResults);
    }

    /**
     * Public, so it can be called again to reload every field from stored values.
     */
    public void resetFields(){
        // An unset preference shows as off.
        switch_push_notifications.setChecked(getActivity().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE).getBoolean("tcb_push_enabled", false));
        // "%s" turns a null name into the text "null".
        firstName.setText(String.format("%s",AccountSyncUtils.getFirstName()));
        lastName.setText(String.format("%s",AccountSyncUtils.getLastName()));

        // The successful flag and the password are not used. The username is decoded with
        // decodeString, and the email comes from AccountSyncUtils, not from the callback.
        AccountSyncUtils.getAccountDetails(new AccountSyncUtils.DetailsCallback() {
            @Override
            public void onFinished(boolean successful, String username, String password) {
                try {
                    userName.setText(String.format("%s", AccountSyncUtils.decodeString(username)));
                    emailAddress.setText(String.format("%s", AccountSyncUtils.getEmail()));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

}
