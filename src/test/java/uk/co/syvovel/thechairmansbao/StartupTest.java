/*
 * Exercises start-up and account flows against AppRun.SERVER: launch with nobody logged in, login
 * that syncs words, groups and categories, a refused password, registration including a taken
 * username, a second launch that reuses the session, push token posting and the repeating sync
 * alarm. user creates server accounts whose password is "pw" plus the name, and register fills the
 * Login screen's registration form and returns that activity. Outcomes are read from the Sugar
 * tables, from the started activities recorded by Robolectric and, where the server keeps them
 * privately, through reflection on ReaderServer.
 */
package uk.co.syvovel.thechairmansbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import readerserver.ReaderServer;
import uk.co.syvovel.thechairmansbao.Activities.LoginActivity;
import uk.co.syvovel.thechairmansbao.Activities.MainActivity;
import uk.co.syvovel.thechairmansbao.Database.Sugar.BookmarkedArticles;
import uk.co.syvovel.thechairmansbao.Database.Sugar.Categories;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Database.Sugar.WordGroup;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Keyword item posted as JSON; its traditional form 學習 is what the playlist in the login test
     * points at.
     */
    private static final String WORD = "{\"simplified\":\"学习\",\"traditional\":\"學習\",\"pinyin\":\"xue2 xi2\",\"english\":\"to study\",\"rating\":\"1\"}";

    /** Job 1: the first start, nobody logged in, reaches Login. */
    @Test
    public void firstStartReachesLogin() {
        assertTrue(AppRun.launch() instanceof LoginActivity);
    }

    /** Job 2: log in (a password with a space and punctuation) reaches Main with the word library (words linked to their groups) and the shown categories synced. */
    @Test
    public void logInSyncsWordLibraryAndCategories() {
        // The password holds "&", "+" and a space, so login only succeeds if they reach the server
        // unchanged.
        ReaderServer.User user = AppRun.SERVER.addUser("qiu.yu", "qiu.yu@startup.example", "Cha&Bao+1 x", "Qiu", "Yu");
        AppRun.postItem(user, "keywords", WORD);
        // playlistKey is itself a JSON array in a string, escaped once for Java and once for the
        // outer JSON; it names the word by its traditional form.
        AppRun.postItem(user, "playlist", "{\"name\":\"Verbs\",\"playlistKey\":\"[\\\"學習\\\"]\"}");
        assertTrue(AppRun.logIn("qiu.yu", "Cha&Bao+1 x") instanceof MainActivity);
        WordGroup group = WordGroup.first(WordGroup.class);
        assertEquals("Verbs", group.getGroup_name());
        SavedWord word = SavedWord.first(SavedWord.class);
        assertEquals("学习", word.getSimplified());
        // The synced word carries the group's id in word_groups, linked through that traditional
        // form.
        assertEquals(group.getGroup_id(), word.getWord_groups());
        // Checks the exact slugs of the synced categories and their order in the table.
        assertEquals(List.of("society", "culture", "technology", "sport", "food"),
                Categories.listAll(Categories.class).stream().map(Categories::getSlug).collect(Collectors.toList()));
    }

    /** Job 2: a wrong password shows the failure and stays on Login. */
    @Test
    public void wrongPasswordShowsFailure() {
        user("startupwrong");
        Activity login = AppRun.launch();
        AppRun.type(login, R.id.loginUsername, "startupwrong");
        AppRun.type(login, R.id.loginPassword, "nottheone");
        AppRun.click(login, R.id.btnLogin);
        // The status text is set after the server answers, so the test waits for it instead of
        // checking at once.
        AppRun.waitFor(() -> AppRun.text(login, R.id.loginStatus).equals("Login Failed"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Job 3: register creates the user on the server and reaches Main. */
    @Test
    public void registerReachesMain() {
        // Registration is expected to start MainActivity and to leave the new user in the server's
        // user map.
        register("startupnew");
        assertTrue(AppRun.next() instanceof MainActivity);
        assertTrue(AppRun.SERVER.users().containsKey("startupnew"));
    }

    /** Jobs 3, 15 and 17: the email given at register shows as typed in Feedback and My account. */
    @Test
    public void registeredEmailShowsAsTyped() {
        // The plus sign in the name carries into the email, so both screens are checked to show it
        // unaltered.
        register("startup+shown");
        Activity main = AppRun.next();
        AppRun.openSection(main, R.id.btnFeedback);
        assertEquals("startup+shown@register.example", AppRun.text(main, R.id.txtEmail));
        AppRun.openSection(main, R.id.btnProfile);
        // My account fills its email field later, so the test waits for text before comparing.
        AppRun.waitFor(() -> !AppRun.text(main, R.id.editEmail).isEmpty());
        assertEquals("startup+shown@register.example", AppRun.text(main, R.id.editEmail));
    }

    /** Job 3: a used username shows the server's text. */
    @Test
    public void usedUsernameShowsServerText() {
        // The name is taken before registering, so the server refuses the second registration.
        user("startupused");
        Activity login = register("startupused");
        AppRun.waitFor(() -> AppRun.text(login, R.id.loginStatus).equals("Username already exists."));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Job 1: a start when logged in goes straight to Main. */
    @Test
    public void startWhenLoggedInReachesMain() {
        user("startupagain");
        // A login leaves a session behind, so the following launch skips Login.
        AppRun.logIn("startupagain", "pwstartupagain");
        assertTrue(AppRun.launch() instanceof MainActivity);
    }

    /** Jobs 1 and 25: no token while push is unanswered; Yes to the question, then the next start posts the token. */
    @Test
    public void pushTokenPostedWhenPushOn() throws Exception {
        user("startuppush");
        AppRun.logIn("startuppush", "pwstartuppush");
        Application app = RuntimeEnvironment.getApplication();
        // Before the push question is answered, the preferences file holds no registration_id.
        assertFalse(app.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE).contains("registration_id"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A fresh launch after Yes is what posts the token.
        AppRun.launch();
        // pushTokens is private to ReaderServer, so it is read by reflection; the wait ends once
        // the stored registration_id is one of its keys.
        Field tokens = ReaderServer.class.getDeclaredField("pushTokens");
        tokens.setAccessible(true);
        AppRun.waitFor(() -> {
            String token = app.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE).getString("registration_id", null);
            try {
                return token != null && ((Map<?, ?>) tokens.get(AppRun.SERVER)).containsKey(token);
            } catch (IllegalAccessException e) {
                // The lambda cannot throw a checked exception, so a reflection failure is rethrown
                // as an AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    /** Job 25: the repeating alarm Splash schedules fires SyncReceiver, which syncs words and bookmarks. */
    @Test
    public void scheduledSyncReceiverSyncs() throws Exception {
        ReaderServer.User user = user("startupalarm");
        AppRun.logIn("startupalarm", "pwstartupalarm");
        // settle lets the login sync finish first, so the word and bookmark posted next can only
        // arrive through the alarm.
        AppRun.settle();
        AppRun.postItem(user, "keywords", WORD);
        // Bookmarks post 103 for the user through the server's admin-ajax action.
        AppRun.post("/wp-admin/admin-ajax.php", "action=userpro_fav_newbookmark_api&user_id=" + user.id + "&post_id=103");
        // Neither the word nor the bookmark may be stored locally before the alarm runs.
        assertEquals(0, SavedWord.count(SavedWord.class) + BookmarkedArticles.count(BookmarkedArticles.class));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // The scheduled alarm must repeat, shown by an interval above zero.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getIntervalMs() > 0);
        // Sends the alarm's PendingIntent directly, as its firing would.
        alarm.operation.send();
        AppRun.waitFor(() -> SavedWord.count(SavedWord.class) == 1 && BookmarkedArticles.count(BookmarkedArticles.class) == 1);
        assertEquals("103", BookmarkedArticles.first(BookmarkedArticles.class).getUid());
    }

    /**
     * Returns the server's user record so tests can post items for it.
     */
    private static ReaderServer.User user(String name) {
        return AppRun.SERVER.addUser(name, name + "@startup.example", "pw" + name, "Li", "Hua");
    }

    /**
     * Switches Login to the registration form, fills it with the name as username and "pw" plus
     * the name as password, and returns the Login activity so callers can read its status or take
     * the next started activity.
     */
    private static Activity register(String name) {
        Activity login = AppRun.launch();
        AppRun.click(login, R.id.btnToggleForm);
        AppRun.type(login, R.id.regFirstName, "Li");
        AppRun.type(login, R.id.regLastName, "Hua");
        AppRun.type(login, R.id.regEmail, name + "@register.example");
        AppRun.type(login, R.id.regUsername, name);
        AppRun.type(login, R.id.regPassword, "pw" + name);
        AppRun.click(login, R.id.btnRegister);
        return login;
    }
}
