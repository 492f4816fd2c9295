/*
 * Lets the signed-in user change their password. The screen shows the stored email in a locked
 * field and collects the old password and the new one twice. On Save it hides the keyboard and
 * passes all four values to validatePasswords, which checks them locally and shows a dialog for
 * the first failure. Only valid input reaches changePassword, which sends the request through
 * ChangePassword while a progress dialog is up. The callback then either opens MainActivity and
 * closes this screen, or shows one of two failure dialogs chosen by the server's message.
 */
package uk.co.syvovel.thechairmansbao.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.R;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.ChangePassword;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class ChangePasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_pass);
        // Status bar colour
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from Lollipop, so this block is guarded. The
            // translucent flag is cleared and the bar-background flag added so that the chosen
            // colour takes effect.
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(GeneralUtils.getColor(R.color.status_bar_colour));
        }
        final EditText email = findViewById(R.id.updEmail);
        final EditText oldpass = findViewById(R.id.oldpass);
        final EditText newpass = findViewById(R.id.NewPass);
        final EditText newpass2 = findViewById(R.id.NewPassR);
        // The stored email is shown as kept. The field is disabled, so the request always uses
        // this account.
        email.setText(AccountSyncUtils.getEmail());
        email.setEnabled(false);
        Button btnSave = findViewById(R.id.btnSavePs);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // getCurrentFocus returns null when no view holds focus. The exception that
                    // follows is caught, so validation below still runs.
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Raw text is passed. Trimming happens only inside validatePasswords, and only for
                // the blank check on the email and the old password.
                validatePasswords(email.getText().toString(), oldpass.getText().toString(), newpass.getText().toString(), newpass2.getText().toString());
            }
        });
    }

    /**
     * Validates in order and shows one dialog for the first rule that fails. Only input that
     * passes all three rules reaches changePassword.
     */
    private void validatePasswords(final String email, final String password, final String npassword, final String rpassword) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        onBackPressed();
                        break;
                    default:
                }
            }
        };

        // Rules run in this order: blank, mismatch, length. Email and old password are trimmed for
        // the blank test but the new password is not, so a new password of six spaces passes all
        // three rules. An empty repeat field is caught by the match rule, not the blank rule.
        if (email.trim().isEmpty() || password.trim().isEmpty() || npassword.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Incorrect Data")
                    .setMessage("Password cannot be blank")
                    .setNeutralButton("OK", dialogClickListener)
                    .show();
        } else if (!rpassword.equals(npassword)) {
            new AlertDialog.Builder(this)
                    .setTitle("Incorrect Data")
                    .setMessage("New password not match")
                    .setNeutralButton("OK", dialogClickListener)
                    .show();
        } else if (npassword.length() < 6) {
            // Length counts characters of the untrimmed new password: "abc12" (5) fails here,
            // while "abc123" (6) passes on to changePassword.
            new AlertDialog.Builder(this)
                    .setTitle("Incorrect Data")
                    .setMessage("Passwords require at least 6 characters.")
                    .setNeutralButton("OK", dialogClickListener)
                    .show();
        } else {
            // The new password is sent once; the repeat value is not used after the match check.
            changePassword(email, password, npassword);
        }
    }

    private void changePassword(final String email, final String password, final String npassword) {
        // Indeterminate progress dialog. Every branch of the callback dismisses it before showing
        // anything else.
        final ProgressDialog progress  = ProgressDialog.show(ChangePasswordActivity.this, "", "Change password ...", true);
        new ChangePassword().changePass(email, password, npassword, new DefaultCallback() {
            @Override
            public void onFinished(boolean successful, String message) {
                if (successful) {
                    progress.dismiss();
                    Toast.makeText(getApplicationContext(), "Password change successful", Toast.LENGTH_LONG).show();
                    // Starting MainActivity and then calling finish removes this screen from the
                    // back stack, so Back does not return to it.
                    Intent i = new Intent(ChangePasswordActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    // Only this exact server message gets the wrong-old-password dialog; any other
                    // failure text falls through to the generic one. The activity stays open with
                    // its fields filled, so the user can retry from here.
                    if (message.equals("Wrong old password")) {
                        progress.dismiss();
                        new AlertDialog.Builder(ChangePasswordActivity.this)
                                .setTitle("Change password failed")
                                .setMessage("Wrong old password, please try again.")
                                .setNeutralButton("OK",null)
                                .show();
                    } else {
                        progress.dismiss();
                        new AlertDialog.Builder(ChangePasswordActivity.this)
                                .setTitle("Change password failed")
                                .setMessage("Change password failed, please try again.")
                                .setNeutralButton("OK",null)
                                .show();
                    }
                }
            }
        });
    }
}
