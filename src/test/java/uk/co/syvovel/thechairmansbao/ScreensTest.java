/*
 * Drives the logged-in main screen under Robolectric: the drawer sections, the quit dialog, the
 * feedback, share and contact mail intents, the change-password form rules, and the word library's
 * sort dialog and sidebar filters. Each test starts from logIn, which adds a user to
 * AppRun.SERVER, logs in and waits for HomeFragment in R.id.frame. The open, sort and filter
 * helpers click a control, advance the main looper with idle and then read the result back through
 * shown or rows. Dialogs are always read through ShadowDialog.getLatestDialog, so each check must
 * run right after the dialog it means is shown.
 */
package uk.co.syvovel.thechairmansbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import uk.co.syvovel.thechairmansbao.Activities.MainActivity;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Database.Sugar.WordGroup;
import uk.co.syvovel.thechairmansbao.Fragments.ArticleArchiveFragment;
import uk.co.syvovel.thechairmansbao.Fragments.BookmarksFragment;
import uk.co.syvovel.thechairmansbao.Fragments.ContactusFragment;
import uk.co.syvovel.thechairmansbao.Fragments.EditAccountFragment;
import uk.co.syvovel.thechairmansbao.Fragments.FeedbackFragment;
import uk.co.syvovel.thechairmansbao.Fragments.HomeFragment;
import uk.co.syvovel.thechairmansbao.Fragments.ShareFragment;
import uk.co.syvovel.thechairmansbao.Fragments.WordLibraryFragment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Username that logIn registers on the server; changePasswordFormRules looks its password up
     * again under this key.
     */
    private static final String USER = "screensuser";

    /** Job 4: the menu button opens the drawer, each section button its section, Back returns Home. */
    @Test
    public void drawerOpensEverySectionAndBackReturnsHome() {
        // Each row pairs a drawer button id with the fragment class it must put in R.id.frame; the
        // loop casts the two Object cells back to those types.
        MainActivity main = logIn();
        Object[][] sections = {{R.id.btnBookmarks, BookmarksFragment.class}, {R.id.btnWordBank, WordLibraryFragment.class},
                {R.id.btnDictionary, ArticleArchiveFragment.class}, {R.id.btnProfile, EditAccountFragment.class},
                {R.id.btnFeedback, FeedbackFragment.class}, {R.id.btnShare, ShareFragment.class}, {R.id.btnContactUs, ContactusFragment.class}};
        for (Object[] section : sections) {
            open(main, (Integer) section[0], (Class<?>) section[1]);
            // Back from any section must land on HomeFragment; the 600 ms idle lets the fragment
            // transaction and the drawer close finish before the check.
            main.onBackPressed();
            idle(main, 600);
            assertEquals(HomeFragment.class, shown(main).getClass());
        }
        // Home is clicked only after Share has replaced HomeFragment, so the check on the Home
        // button sees a real switch back.
        open(main, R.id.btnShare, ShareFragment.class);
        open(main, R.id.btnHome, HomeFragment.class);
    }

    /** Job 4: Back closes an open drawer; Exit and Back on Home ask first; No stays, Yes leaves. */
    @Test
    public void quitAsksFirst() {
        MainActivity main = logIn();
        // Opens the drawer first so that the next Back has an open drawer to close rather than a
        // Home screen to quit from.
        AppRun.click(main, R.id.menuButton);
        idle(main, 600);
        main.onBackPressed();
        idle(main, 600);
        // The drawer opens from GravityCompat.END, the same edge open checks before clicking a
        // section.
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer)).isDrawerOpen(GravityCompat.END));
        // Exit shows a dialog instead of switching sections, so open is told to expect
        // HomeFragment to stay shown.
        open(main, R.id.btnExit, HomeFragment.class);
        assertEquals("Quit " + main.getString(R.string.app_name), dialogTitle());
        // Negative ("No") must leave the activity running.
        answer(main, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        // With the drawer closed, Back on Home raises the same quit dialog as Exit.
        main.onBackPressed();
        assertEquals("Quit " + main.getString(R.string.app_name), dialogTitle());
        answer(main, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    /** Job 17: blank feedback is refused without a mail; given text goes into the mail. */
    @Test
    public void feedbackRefusesBlankAndMailsText() {
        MainActivity main = logIn();
        open(main, R.id.btnFeedback, FeedbackFragment.class);
        // editDesc is still empty here, so Save must show the blank-feedback message.
        AppRun.click(main, R.id.btnSave);
        assertEquals("Feedback cannot be blank, Please input feedback", dialogMessage());
        // getNextStartedActivity returns null when nothing was started, which proves no mail
        // intent went out for blank text.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AppRun.type(main, R.id.editDesc, "Great app");
        AppRun.click(main, R.id.btnSave);
        // The mail is an ACTION_VIEW on a mailto URI; only the body is percent-encoded, so "Great
        // app" arrives as Great%20app while the subject keeps its plain space.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:feedback@support.example?subject=TCB Feedback&body=Great%20app", mail.getDataString());
    }

    /** Job 18: the share button offers the app's name and store link through a chooser. */
    @Test
    public void shareSendsAppLink() {
        MainActivity main = logIn();
        open(main, R.id.btnShare, ShareFragment.class);
        AppRun.click(main, R.id.btnShareApp);
        // The share button starts a chooser, and the actual ACTION_SEND intent travels inside it
        // as EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share " + main.getString(R.string.app_name), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.full_app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the full app name, a colon and the store page URL whose id parameter
        // is the running package name.
        assertEquals(main.getString(R.string.full_app_name) + ": https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Job 19: contact us shows the address and opens a mail to it. */
    @Test
    public void contactUsMailsTheAddress() {
        MainActivity main = logIn();
        open(main, R.id.btnContactUs, ContactusFragment.class);
        assertEquals("feedback@support.example", AppRun.text(main, R.id.txtContactEmail));
        AppRun.click(main, R.id.btnEmailUs);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // Only the address prefix of the mailto URI is checked; whatever query follows the
        // question mark is not.
        assertTrue(mail.getDataString().startsWith("mailto:feedback@support.example?"));
    }

    /** Job 16: each form rule refuses with its message and the server's password stays. */
    @Test
    public void changePasswordFormRules() {
        MainActivity main = logIn();
        open(main, R.id.btnProfile, EditAccountFragment.class);
        // The change-password button starts a separate activity, which AppRun.next returns for the
        // form steps below.
        AppRun.click(main, R.id.buttonCps);
        Activity change = AppRun.next();
        // The form is pre-filled with the email that logIn registered.
        assertEquals("screens@reader.example", AppRun.text(change, R.id.updEmail));
        // Each row holds the old password, the new one, its repeat and the expected refusal: a
        // blank old password, repeats that differ, and "abc12" with its 5 characters against the
        // 6-character minimum.
        String[][] cases = {{"", "newpass1", "newpass1", "Password cannot be blank"},
                {"screens123", "newpass1", "newpass2", "New password not match"},
                {"screens123", "abc12", "abc12", "Passwords require at least 6 characters."}};
        for (String[] form : cases) {
            AppRun.type(change, R.id.oldpass, form[0]);
            AppRun.type(change, R.id.NewPass, form[1]);
            AppRun.type(change, R.id.NewPassR, form[2]);
            AppRun.click(change, R.id.btnSavePs);
            assertEquals(form[3], dialogMessage());
            // Neutral closes the message so that the next round's dialogMessage reads a fresh
            // dialog and not this one.
            answer(change, DialogInterface.BUTTON_NEUTRAL);
        }
        // settle lets any request the form may have sent finish before the server-side password is
        // compared.
        AppRun.settle();
        assertEquals("screens123", AppRun.SERVER.users().get(USER).password);
        // None of the refused forms may close the change-password screen.
        assertFalse(change.isFinishing());
    }

    /** Job 20: the sort dialog orders by date added (default), pinyin, difficulty, and reverses. */
    @Test
    public void wordLibrarySortDialog() {
        MainActivity main = wordBank();
        // Default order is newest timestamp first: 1650…, 1600…, 1550…, then 1500….
        assertEquals("银行 经济 安全 朋友", rows(main));
        // Sort choice 0 orders by pinyin: an1, jing1, peng2, yin2.
        assertEquals("安全 经济 朋友 银行", sort(main, 0, false));
        // Sort choice 1 orders by HSK value 1, 2, 3, 4; with the reverse box ticked the next line
        // expects 4, 3, 2, 1.
        assertEquals("朋友 银行 安全 经济", sort(main, 1, false));
        assertEquals("经济 安全 银行 朋友", sort(main, 1, true));
        // Sort choice 2 orders by timestamp, oldest first: 1500…, 1550…, 1600…, 1650….
        assertEquals("朋友 安全 经济 银行", sort(main, 2, false));
    }

    /** Job 20: the sidebar filters by group, status, HSK level and all; no match shows the empty view. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void wordLibrarySidebarFilters() {
        // With the seeded data, group 7 "Reading" holds 朋友 and 安全, group 2 "Travel" is empty, only
        // 经济 is unattempted, only 朋友 has a least value of 1 and only 安全 has HSK 3.
        MainActivity main = wordBank();
        View empty = main.findViewById(R.id.emptyLayout);
        // The Reading rows come back in the default newest-first order: 安全 (1550…) before 朋友
        // (1500…).
        assertEquals("安全 朋友", filter(main, "Reading"));
        assertEquals(View.GONE, empty.getVisibility());
        // An empty group gives an empty row string and must switch the empty layout to VISIBLE.
        assertEquals("", filter(main, "Travel"));
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("经济", filter(main, "Not Attempted"));
        assertEquals("朋友", filter(main, "Remembered Once"));
        assertEquals("安全", filter(main, "Level 3"));
        assertEquals("银行 经济 安全 朋友", filter(main, "My Word Bank"));
        assertEquals("My Word Bank", AppRun.text(main, R.id.title));
    }

    /**
     * Adds the user on the server, logs in through AppRun and blocks until HomeFragment is the
     * fragment in R.id.frame, so callers can use the drawer straight away.
     */
    private static MainActivity logIn() {
        AppRun.SERVER.addUser(USER, "screens@reader.example", "screens123", "Screen", "Tester");
        MainActivity main = (MainActivity) AppRun.logIn(USER, "screens123");
        AppRun.waitFor(() -> shown(main) instanceof HomeFragment);
        return main;
    }

    /**
     * Seeds two word groups and four saved words straight into the local tables after login, then
     * opens the word bank so the library reads them.
     */
    private static MainActivity wordBank() {
        MainActivity main = logIn();
        // The group's third argument is a JSON array of the words it holds.
        new WordGroup("7", "Reading", "[\"朋友\",\"安全\"]").save();
        new WordGroup("2", "Travel", "[]").save();
        word("朋友", "朋友", "peng2 you5", "1", "1500000000000", "7", 1, true);
        word("经济", "經濟", "jing1 ji4", "4", "1600000000000", "", 0, false);
        // Group ids in a word are joined with "|", so "7|12" puts 安全 in group 7 as well as 12.
        word("安全", "安全", "an1 quan2", "3", "1550000000000", "7|12", 2, true);
        word("银行", "銀行", "yin2 hang2", "2", "1650000000000", "", 0, true);
        open(main, R.id.btnWordBank, WordLibraryFragment.class);
        return main;
    }

    /**
     * Passes its arguments into SavedWord's positional constructor, turning the attempted flag and
     * the least value into strings; every other field is a fixed placeholder shared by all words.
     */
    private static void word(String simplified, String traditional, String pinyin, String hsk, String timestamp, String groups, int least, boolean attempted) {
        new SavedWord("1", String.valueOf(attempted), "word", hsk, "", "Article", "Sentence", pinyin, simplified, "0", timestamp,
                traditional, groups, String.valueOf(least), "3", "3", "10").save();
    }

    /**
     * Opens the drawer and asserts it is open before clicking, so a section button is only pressed
     * once it is on screen, then checks which fragment ended up in R.id.frame.
     */
    private static void open(MainActivity main, int button, Class<?> section) {
        AppRun.click(main, R.id.menuButton);
        idle(main, 600);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer)).isDrawerOpen(GravityCompat.END));
        AppRun.click(main, button);
        idle(main, 600);
        assertEquals(section, shown(main).getClass());
    }

    /**
     * Clicks sortWords, ticks radio child number choice in the latest dialog, optionally clicks
     * the first child of checkbox_ll for reverse order, and confirms with Positive; the result is
     * the row order read by rows.
     */
    private static String sort(MainActivity main, int choice, boolean reverse) {
        AppRun.click(main, R.id.sortWords);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.sortGroup)).getChildAt(choice).performClick();
        if (reverse) {
            ((ViewGroup) dialog.findViewById(R.id.checkbox_ll)).getChildAt(0).performClick();
        }
        answer(main, DialogInterface.BUTTON_POSITIVE);
        return rows(main);
    }

    /**
     * Opens the word library's own sidebar, whose DrawerLayout is the fragment's root view and
     * opens from GravityCompat.START.
     */
    private static String filter(MainActivity main, String title) {
        AppRun.click(main, R.id.leftMenu);
        idle(main, 600);
        DrawerLayout sidebar = (DrawerLayout) shown(main).getView();
        assertTrue(sidebar.isDrawerOpen(GravityCompat.START));
        ViewGroup list = main.findViewById(R.id.sidebarRv);
        // Only entries the RecyclerView has laid out are child views; the tall screen set by the
        // sidebar test's Config gives every entry room.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.txtSubheading)).getText().toString().equals(title)) {
                list.getChildAt(i).performClick();
                String rows = rows(main);
                // A chosen entry must become the screen title and close the sidebar.
                assertEquals(title, AppRun.text(main, R.id.title));
                assertFalse(sidebar.isDrawerOpen(GravityCompat.START));
                return rows;
            }
        }
        // A missing entry fails the test instead of returning "", which would otherwise pass the
        // empty-group check by accident.
        throw new AssertionError("no sidebar entry " + title);
    }

    /**
     * Idles first so adapter changes are laid out, then joins the text before the first space of
     * each row's chinese view with single spaces; no rows give "".
     */
    private static String rows(MainActivity main) {
        idle(main, 600);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(out.length() > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.chinese)).getText().toString().split(" ")[0]);
        }
        return out.toString();
    }

    /**
     * Returns the fragment currently in the R.id.frame container.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /**
     * Advances the main looper in 50 ms slices, so 600 ms is 12 steps and 100 ms is 2.
     */
    private static void idle(Activity activity, long millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Draws the whole window after each slice so work done during drawing, such as
            // DrawerLayout's slide run from computeScroll, keeps pace with the clock.
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static String dialogTitle() {
        // alertTitle is the title view of the support AlertDialog layout.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Assumes the latest dialog is a support AlertDialog; the 100 ms idle lets the click's result
     * run before the caller checks it.
     */
    private static void answer(Activity activity, int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(activity, 100);
    }
}
