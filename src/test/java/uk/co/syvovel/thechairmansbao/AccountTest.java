/*
 * Robolectric tests that drive the account screens end to end against the ReaderServer that AppRun
 * starts. account creates a fresh user, logs in through the launcher and opens the profile
 * section. myAccount checks the shown details, the push preference and both exits. changePassword
 * checks the wrong-password message and that the server and the device both end up with the new
 * password.
 */
package uk.co.syvovel.thechairmansbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import readerserver.ReaderServer;
import uk.co.syvovel.thechairmansbao.Activities.ChangePasswordActivity;
import uk.co.syvovel.thechairmansbao.Activities.LoginActivity;
import uk.co.syvovel.thechairmansbao.Activities.MainActivity;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set by account so a test can read the password the server holds.
     */
    private ReaderServer.User user;

    /** 15: My account shows the user's details, stores the push switch, opens change password, and logs out to Login with the account cleared. */
    @Test
    public void myAccount() {
        Activity main = account("acct mine");
        AppRun.waitFor(() -> AppRun.text(main, R.id.editEmail).equals("acct.mine@reader.example"));
        // The first and last names come from the addUser call in account, and the username is the
        // name itself.
        assertEquals("Wen Zi acct mine", AppRun.text(main, R.id.editFirstName) + " " + AppRun.text(main, R.id.editLastName) + " " + AppRun.text(main, R.id.editUsername));
        main.findViewById(R.id.switch_push_notifications).performClick();
        assertTrue(main.getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE).getBoolean("tcb_push_enabled", false));
        AppRun.click(main, R.id.buttonCps);
        assertTrue(AppRun.next() instanceof ChangePasswordActivity);
        AppRun.click(main, R.id.btnLogout);
        assertTrue(AppRun.next() instanceof LoginActivity);
        assertTrue(main.isFinishing());
        // Passes only when the account is logged out and the stored email is empty.
        assertFalse(AccountSyncUtils.isLoggedIn() || !AccountSyncUtils.getEmail().isEmpty());
    }

    /** 16: a wrong old password has its own message; the right one changes it on the server, and the app keeps the new one. */
    @Test
    public void changePassword() {
        Activity main = account("acctpass");
        AppRun.click(main, R.id.buttonCps);
        Activity form = AppRun.next();
        assertEquals("acctpass@reader.example", AppRun.text(form, R.id.updEmail));
        AppRun.type(form, R.id.oldpass, "wrong1");
        // The space and & make this password break a query string unless it is URL-encoded.
        AppRun.type(form, R.id.NewPass, "new pass&1");
        AppRun.type(form, R.id.NewPassR, "new pass&1");
        AppRun.click(form, R.id.btnSavePs);
        AppRun.waitFor(() -> AppRun.screen(form).contains("Wrong old password, please try again."));
        AppRun.type(form, R.id.oldpass, user.password);
        AppRun.click(form, R.id.btnSavePs);
        assertTrue(AppRun.next() instanceof MainActivity);
        // A one-element array lets the lambda hand the password out; the callback may arrive
        // later, hence the wait.
        String[] stored = new String[1];
        AccountSyncUtils.getAccountDetails((successful, username, password) -> stored[0] = password);
        AppRun.waitFor(() -> stored[0] != null);
        assertEquals("new pass&1", user.password);
        // The device stores the URL-encoded form, so decoding it must give the server's new
        // password.
        assertEquals(user.password, URLDecoder.decode(stored[0], StandardCharsets.UTF_8));
    }

    private Activity account(String name) {
        // For "acct mine" the email's local part is acct.mine and the password is "pw acct
        // mine&+1", whose space, & and + all need encoding in a query string.
        user = AppRun.SERVER.addUser(name, name.replace(' ', '.') + "@reader.example", "pw " + name + "&+1", "Wen", "Zi");
        Activity main = AppRun.logIn(name, user.password);
        AppRun.openSection(main, R.id.btnProfile);
        return main;
    }
}
