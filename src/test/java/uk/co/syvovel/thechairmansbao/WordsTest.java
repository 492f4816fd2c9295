/*
 * Checks the word library against AppRun.SERVER: syncing through the sync icon, group create,
 * assign, rename, empty and delete, the sort and list dialogs, single and multiple deletion, the
 * word view with its offline save queue, and a flashcard round. library must run first in each
 * test, since it sets the user and main fields that row and server read. row scrolls a
 * RecyclerView one position at a time because only laid-out rows exist as views; server reads one
 * of the user's private collections on ReaderServer.User by reflection; press clicks a button on
 * whichever AlertDialog class is showing.
 */
package uk.co.syvovel.thechairmansbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import readerserver.ReaderServer;
import uk.co.syvovel.thechairmansbao.Activities.MainActivity;
import uk.co.syvovel.thechairmansbao.Activities.WordViewActivity;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Database.Sugar.WordQueue;
import uk.co.syvovel.thechairmansbao.Dialogs.ListDialog;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    /**
     * Keyword items as JSON, each with its own post_id, posted before or after login depending on
     * the test.
     */
    private static final String STUDY = word("学习", "學習", "xue2 xi2", "to learn/to study", "106");
    private static final String FESTIVAL = word("春节", "春節", "chun1 jie2", "Spring Festival", "102");
    private static final String DUMPLING = word("饺子", "餃子", "jiao3 zi5", "dumpling", "105");
    private static final int YES = DialogInterface.BUTTON_POSITIVE;

    /**
     * Server account of the current test, set by library; server reads its private collections.
     */
    private ReaderServer.User user;
    /**
     * Main screen of the current test, set by library and searched by row.
     */
    private MainActivity main;

    /** 20: words and groups added on the server reach the list and the group filter through the sync icon. */
    @Test
    public void syncIcon() {
        library("wlsync");
        // With no words posted yet, the library shows its empty layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyLayout).getVisibility());
        AppRun.postItem(user, "keywords", STUDY);
        AppRun.postItem(user, "keywords", FESTIVAL);
        AppRun.postItem(user, "playlist", "{\"name\":\"Verbs\",\"playlistKey\":\"[\\\"學習\\\"]\"}");
        AppRun.click(main, R.id.wl_sync_icon);
        // The wait ends only when both a new word row and the new group's sidebar entry exist.
        AppRun.waitFor(() -> row(R.id.recyclerView, "春节") != null && row(R.id.sidebarRv, "Verbs") != null);
        row(R.id.sidebarRv, "Verbs").performClick();
        // The group filter keeps 学习 because the playlist names 學習, and drops 春节, which it does not
        // name.
        assertTrue(row(R.id.recyclerView, "学习") != null && row(R.id.recyclerView, "春节") == null);
    }

    /** 21: a group created, given a word (Apply with no group chosen moves nothing), renamed, emptied and deleted in the library changes on the server each time. */
    @Test
    public void groups() {
        library("wlgroups", STUDY);
        // The sidebar's "Add new Group" entry opens the group-name dialog.
        row(R.id.sidebarRv, "Add new Group").performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editGroupName)).setText("Verbs");
        press(YES);
        AppRun.waitFor(() -> server("groups", "name").contains("Verbs"));
        AppRun.settle();
        // The first Apply has no group ticked; the second below ticks one.
        row(R.id.recyclerView, "学习").findViewById(R.id.btnAdd).performClick();
        press(YES);
        row(R.id.recyclerView, "学习").findViewById(R.id.btnAdd).performClick();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.sortGroup)).check(1);
        press(YES);
        // The server stores the group's words by traditional form.
        AppRun.waitFor(() -> server("groups", "playlistKey").toString().contains("學習"));
        row(R.id.sidebarRv, "Verbs").performClick();
        // In a group view, clicking the title opens the rename dialog.
        AppRun.click(main, R.id.title);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editGroupName)).setText("Actions");
        press(YES);
        AppRun.waitFor(() -> server("groups", "name").contains("Actions"));
        // Renaming must keep the group's words.
        assertTrue(server("groups", "playlistKey").toString().contains("學習"));
        // Granted before any row delete; every test that deletes a row grants it first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.GET_ACCOUNTS");
        row(R.id.recyclerView, "学习").findViewById(R.id.btnDelete).performClick();
        // Deleting a row inside a group only removes it from that group.
        AppRun.waitFor(() -> !server("groups", "playlistKey").toString().contains("學習"));
        // The word itself must still be on the server after being removed from the group.
        assertEquals(List.of("学习"), server("words", "simplified"));
        // The bin deletes the whole group once confirmed.
        AppRun.click(main, R.id.btnBin);
        press(YES);
        AppRun.waitFor(() -> server("groups", "name").isEmpty());
    }

    /** 20: the sort dialog opens again after the screen is rebuilt (rotated) with it open; a dialog shown twice reports only its own boxes. */
    @Test
    public void listDialogs() {
        library("wllists", STUDY);
        // A second MainActivity opened straight into the library by the "fragment" extra, so it
        // can be recreated with the sort dialog showing.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragment", "library")).setup();
        idle();
        AppRun.click(rotated.get(), R.id.sortWords);
        rotated.recreate();
        idle();
        AppRun.click(rotated.get(), R.id.sortWords);
        // After recreation the sort button must still open the dialog with its radio group.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.sortGroup) != null);
        press(DialogInterface.BUTTON_NEGATIVE);
        ListDialog dialog = new ListDialog(main, "Sort by:", "Sort");
        List<List<Boolean>> reported = new ArrayList<>();
        for (boolean reverse : new boolean[] {false, true}) {
            // The callback copies the boxes list, so each entry in reported keeps that showing's
            // values.
            dialog.showDialog(new ArrayList<>(List.of("Reverse Order")), new ArrayList<>(List.of(reverse)), (radio, boxes) -> reported.add(new ArrayList<>(boxes)));
            press(YES);
        }
        // The second showing must report only its own box, not the first showing's as well.
        assertEquals(List.of(List.of(false), List.of(true)), reported);
    }

    /** 22: a word deleted from its row, then two selected and deleted at once, leave the server too. */
    @Test
    public void deleteWords() {
        library("wldelete", STUDY, FESTIVAL, DUMPLING);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.GET_ACCOUNTS");
        row(R.id.recyclerView, "学习").findViewById(R.id.btnDelete).performClick();
        // The row delete must reach the server before the edit mode is used.
        AppRun.waitFor(() -> server("words", "simplified").size() == 2);
        // Edit mode shows the select boxes used below.
        AppRun.click(main, R.id.btnEdit);
        row(R.id.recyclerView, "春节").findViewById(R.id.chkSelect).performClick();
        row(R.id.recyclerView, "饺子").findViewById(R.id.chkSelect).performClick();
        AppRun.click(main, R.id.btnDelete);
        press(YES);
        AppRun.waitFor(() -> server("words", "simplified").isEmpty());
        // Deleting the last words must bring back the empty layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyLayout).getVisibility());
    }

    /** 22: after a row's delete a later row opens its own word; a word selected before a sidebar switch is not deleted with the next view's selection. */
    @Test
    public void laterRowsAndSwitchedSelections() {
        library("wlstale", STUDY, FESTIVAL, DUMPLING);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.GET_ACCOUNTS");
        row(R.id.recyclerView, "学习").findViewById(R.id.btnDelete).performClick();
        ((SwipeLayout) row(R.id.recyclerView, "饺子")).getSurfaceView().performClick();
        assertEquals("饺子", AppRun.text(AppRun.next(), R.id.txtSimplified));
        AppRun.click(main, R.id.btnEdit);
        row(R.id.recyclerView, "春节").findViewById(R.id.chkSelect).performClick();
        // Switching the sidebar to "Level 1" comes between the two selections.
        row(R.id.sidebarRv, "Level 1").performClick();
        AppRun.click(main, R.id.btnEdit);
        row(R.id.recyclerView, "饺子").findViewById(R.id.chkSelect).performClick();
        AppRun.click(main, R.id.btnDelete);
        press(YES);
        AppRun.waitFor(() -> !server("words", "simplified").contains("饺子"));
        AppRun.settle();
        // Only 饺子 may go; 春节, selected before the switch, must stay on the server.
        assertEquals(List.of("春节"), server("words", "simplified"));
    }

    /** 23 and 22's queue: a listed word is spoken and opens its article; a word saved there offline stays queued through a resume offline through a post the server refuses, and is posted when the network is back; notes typed for it are kept on its one row. */
    @Test
    public void wordViewAndOfflineQueue() {
        library("wlview", STUDY);
        ((SwipeLayout) row(R.id.recyclerView, "学习")).getSurfaceView().performClick();
        Activity view = AppRun.next();
        AppRun.click(view, R.id.btnSpeaker);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow does not report the engine as ready by itself, so the test calls onInit with
        // SUCCESS before the spoken text can be read.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("学习", speech.getLastSpokenText());
        AppRun.click(view, R.id.btnOriginalArticle);
        TextView content = AppRun.next().findViewById(R.id.txtContent);
        // Position of "文章" in the article text, later selected as two characters.
        int at = content.getText().toString().indexOf("文章");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Keeps the current network so it can be restored, then sets none to put the app offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Selection.setSelection((Spannable) content.getText(), at, at + 2);
        // Saves the selected text with add_word on the activity started by the selection.
        AppRun.click(AppRun.next(), R.id.add_word);
        AppRun.openSection(main, R.id.btnHome);
        // Leaving and reopening the word bank shows the word saved locally, while one item waits
        // in WordQueue.
        AppRun.openSection(main, R.id.btnWordBank);
        assertTrue(row(R.id.recyclerView, "文章") != null && WordQueue.count(WordQueue.class) == 1);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        String password = user.password;
        // With the network back, a changed server password makes the queued post fail; the Wi-Fi
        // broadcast sets the retry off.
        user.password = "changed elsewhere";
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        AppRun.settle();
        // The refused post must leave the item queued.
        assertEquals(1, WordQueue.count(WordQueue.class));
        user.password = password;
        // With the password restored, the same broadcast must post the word and empty the queue.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        AppRun.waitFor(() -> server("words", "simplified").contains("文章"));
        assertEquals(0, WordQueue.count(WordQueue.class));
        ((SwipeLayout) row(R.id.recyclerView, "文章")).getSurfaceView().performClick();
        // Builds the started word view under an ActivityController so its lifecycle can be driven
        // to the end.
        ActivityController<WordViewActivity> word = Robolectric.buildActivity(WordViewActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        AppRun.type(word.get(), R.id.txtNotes, "article");
        // Pausing through destroying is what stores the notes typed above.
        word.pause().stop().destroy();
        // The notes must land on one SavedWord row for 文章, not on a copy.
        assertEquals(List.of("article"), SavedWord.find(SavedWord.class, "simplified = ?", "文章").stream().map(SavedWord::getNotes).collect(Collectors.toList()));
    }

    /** 24: a round over one word's three cards shows the score; the score and the word's progress reach the server. */
    @Test
    public void flashcards() {
        library("wlcards", STUDY);
        // Filtering to "Not Attempted" makes the flashcard round use only the unpracticed word.
        row(R.id.sidebarRv, "Not Attempted").performClick();
        AppRun.click(main, R.id.flashcardsButton);
        Activity cards = AppRun.next();
        // Three cards answered up, down, up give two right out of three, hence "2/3".
        for (int thumb : new int[] {R.id.thumbsUp, R.id.thumbsDown, R.id.thumbsUp}) {
            AppRun.click(cards, R.id.btnReveal);
            // The thumb buttons only appear after Reveal.
            assertEquals(View.VISIBLE, cards.findViewById(R.id.actions_ll).getVisibility());
            AppRun.click(cards, thumb);
        }
        assertEquals("2/3", AppRun.text(cards, R.id.txtScore));
        AppRun.waitFor(() -> server("scores", "score").equals(List.of("2")) && server("scores", "out_of").equals(List.of("3")));
        // The word's three per-card fields fchinese, fpinyin and feng are read from the server as
        // strings; their sum must equal the two thumbs-up.
        AppRun.waitFor(() -> Stream.of("fchinese", "fpinyin", "feng").mapToInt(f -> Integer.parseInt((String) server("words", f).get(0))).sum() == 2);
    }

    /**
     * Creates the server user with password "pw" plus the name, posts the words before login so
     * the login sync brings them in, and opens the word bank.
     */
    private void library(String name, String... words) {
        user = AppRun.SERVER.addUser(name, name + "@reader.example", "pw" + name, "Wen", "Zi");
        for (String word : words) {
            AppRun.postItem(user, "keywords", word);
        }
        main = (MainActivity) AppRun.logIn(name, user.password);
        AppRun.openSection(main, R.id.btnWordBank);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Scrolls to each adapter position and idles so the row is bound before findViewByPosition
     * reads it; returns the first row holding text as a substring anywhere inside it, or null.
     */
    private View row(int list, String text) {
        RecyclerView rows = main.findViewById(list);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            idle();
            View row = rows.getLayoutManager().findViewByPosition(i);
            if (row != null && has(row, text)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Searches the view tree depth first; a non-group view simply ends the loop.
     */
    private static boolean has(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (has(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles both the support and the framework AlertDialog, then idles so the click's result
     * runs.
     */
    private static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button) : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        idle();
    }

    /**
     * Builds a keyword JSON item with rating fixed at "1"; the values go in unescaped, so they
     * must not contain quotes.
     */
    private static String word(String simplified, String traditional, String pinyin, String english, String postId) {
        return String.format("{\"simplified\":\"%s\",\"traditional\":\"%s\",\"pinyin\":\"%s\",\"english\":\"%s\",\"rating\":\"1\",\"post_id\":\"%s\"}",
                simplified, traditional, pinyin, english, postId);
    }

    @SuppressWarnings("unchecked")
    private List<Object> server(String items, String key) {
        try {
            Field field = ReaderServer.User.class.getDeclaredField(items);
            field.setAccessible(true);
            Object all = field.get(user);
            while (true) {
                try {
                    return ((Collection<Map<String, Object>>) (all instanceof Map ? ((Map<?, ?>) all).values() : all)).stream()
                            .map(item -> item.get(key)).collect(Collectors.toList());
                } catch (ConcurrentModificationException serverWriting) {
                    idle();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
