/*
 * Shows a log-in form and a register form, one at a time, and sends the typed values to LoginUser
 * or RegisterUser. Both callbacks end in finished, which on success replaces the whole task with
 * MainActivity and on failure writes the returned message into the status line. The status line is
 * shared by every handler: each button press sets it to a progress text, the toggle clears it, and
 * the outcome overwrites it.
 */
package uk.co.syvovel.thechairmansbao.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.R;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.LoginUser;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.RegisterUser;

/**
 * One screen with a log-in form and a register form; the toggle button shows one at a time. The
 * status line says what is running and shows any failure message.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The one status line shared by the toggle, both forms and finished.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        status = findViewById(R.id.loginStatus);
        final View loginPanel = findViewById(R.id.loginPanel);
        final View registerPanel = findViewById(R.id.registerPanel);
        final Button toggle = findViewById(R.id.btnToggleForm);
        toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The login panel's visibility decides the direction: if it is visible, the press
                // hides it, shows the register panel and changes the button text to
                // login_show_login; otherwise it does the reverse.
                boolean showRegister = loginPanel.getVisibility() == View.VISIBLE;
                loginPanel.setVisibility(showRegister ? View.GONE : View.VISIBLE);
                registerPanel.setVisibility(showRegister ? View.VISIBLE : View.GONE);
                toggle.setText(showRegister ? R.string.login_show_login : R.string.login_show_register);
                // Clears any earlier message, so a failure from one form is not left showing under
                // the other.
                status.setText("");
            }
        });

        final EditText username = findViewById(R.id.loginUsername);
        final EditText password = findViewById(R.id.loginPassword);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                status.setText(R.string.login_logging_in);
                // The fields are read when the button is pressed and passed exactly as typed, with
                // no trimming or blank check here.
                new LoginUser().loginUser(username.getText().toString(), password.getText().toString(), new LoginUser.LoginCallback() {
                    @Override
                    public void onFinished(boolean result, String message) {
                        finished(result, message);
                    }

                    @Override
                    public void onSyncStart() {
                        // Between the log-in answer and the final result, the status line changes
                        // from logging in to syncing.
                        status.setText(R.string.login_syncing);
                    }
                });
            }
        });

        final EditText firstName = findViewById(R.id.regFirstName);
        final EditText lastName = findViewById(R.id.regLastName);
        final EditText email = findViewById(R.id.regEmail);
        final EditText regUsername = findViewById(R.id.regUsername);
        final EditText regPassword = findViewById(R.id.regPassword);
        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                status.setText(R.string.login_registering);
                // The values go in the order first name, last name, email, username, password,
                // matching registerUser's parameters.
                new RegisterUser().registerUser(firstName.getText().toString(), lastName.getText().toString(), email.getText().toString(),
                        regUsername.getText().toString(), regPassword.getText().toString(), new DefaultCallback() {
                    @Override
                    public void onFinished(boolean successful, String message) {
                        finished(successful, message);
                    }
                });
            }
        });
    }

    /**
     * Success opens Main as a new task, so a Main left from before a log-out is not returned to.
     * Failure shows the message on the screen.
     */
    private void finished(boolean successful, String message) {
        if (successful) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // The message from LoginUser or RegisterUser is shown unchanged.
            status.setText(message);
        }
    }
}
