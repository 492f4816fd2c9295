package uk.co.syvovel.thechairmansbao;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (README): the app under Robolectric, pointed at the server stand-in, from its
 * launcher; prints each screen it reaches. A new user registers on the Login screen, so the app
 * goes on to its feed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class StartApp {
    @Test
    public void start() {
        Activity login = AppRun.launch();
        System.out.println(AppRun.screen(login));
        AppRun.click(login, R.id.btnToggleForm);
        AppRun.type(login, R.id.regFirstName, "Demo");
        AppRun.type(login, R.id.regLastName, "Reader");
        AppRun.type(login, R.id.regEmail, "demo@reader.example");
        AppRun.type(login, R.id.regUsername, "demo");
        AppRun.type(login, R.id.regPassword, "demo1234");
        AppRun.click(login, R.id.btnRegister);
        Activity main = AppRun.next();
        AppRun.settle();
        System.out.println(AppRun.screen(main));
    }
}
