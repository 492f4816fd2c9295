package uk.co.syvovel.thechairmansbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import readerserver.ReaderServer;
import uk.co.syvovel.thechairmansbao.Activities.WordViewActivity;
import uk.co.syvovel.thechairmansbao.Database.Sugar.BookmarkedArticles;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Other.Services.MediaService;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private static final String BICYCLES = "Bicycles Return to the City";

    /** Job 10: a Home row opens the reader with title, date, HSK and content; title and script toggle; the star toggles the bookmark. */
    @Test
    public void readerFromHome() {
        Activity blog = open(logIn(user("readerhome", false)), "Spring Festival at Home");
        assertEquals("18 MAY", AppRun.text(blog, R.id.txtDate));
        assertEquals("HSK 1", AppRun.text(blog, R.id.txtHsk));
        assertTrue(AppRun.text(blog, R.id.txtContent).startsWith("春节的时候，我们一家人"));
        AppRun.click(blog, R.id.txtTitle);
        assertEquals("在家过春节", AppRun.text(blog, R.id.txtTitle));
        AppRun.click(blog, R.id.btnTraditional);
        assertTrue(AppRun.text(blog, R.id.txtContent).startsWith("春節的時候，我們一家人"));
        AppRun.click(blog, R.id.btnBookmark);
        assertEquals(R.mipmap.article_star_red, star(blog));
        assertEquals("102", BookmarkedArticles.first(BookmarkedArticles.class).getUid());
        AppRun.click(blog, R.id.btnBookmark);
        assertEquals(R.mipmap.article_star_blank, star(blog));
        assertEquals(0, BookmarkedArticles.count(BookmarkedArticles.class));
    }

    /** Jobs 10 and 14: a bookmark made on the server is listed in Bookmarks (from the drawer); its row opens the reader, starred. */
    @Test
    public void readerFromBookmarks() {
        ReaderServer.User user = user("readerbookmarks", false);
        AppRun.post("/wp-admin/admin-ajax.php", "action=userpro_fav_newbookmark_api&user_id=" + user.id + "&post_id=105");
        Activity main = logIn(user);
        AppRun.waitFor(() -> BookmarkedArticles.count(BookmarkedArticles.class) == 1);
        AppRun.openSection(main, R.id.btnBookmarks);
        Activity blog = open(main, "Dumplings for Dinner");
        assertTrue(AppRun.text(blog, R.id.txtContent).startsWith("今天晚上我们吃饺子"));
        assertEquals(R.mipmap.article_star_red, star(blog));
    }

    /** Job 10: for an unpaid user an article outside the samples shows the subscribers' message, neither content nor audio. */
    @Test
    public void lockedForUnpaidUser() {
        Activity blog = open(logIn(user("readerlocked", false)), "The Old Tea House");
        assertEquals("This article is for subscribers only. Subscribe to read it.", AppRun.text(blog, R.id.txtContent));
        assertEquals(View.GONE, blog.findViewById(R.id.audioControls).getVisibility());
    }

    /** Jobs 1 and 10: a start refreshes the log-in, so a user the server now reports paid reads that article. */
    @Test
    public void subscriptionRefreshedAtStart() {
        ReaderServer.User user = user("readerrenewed", false);
        logIn(user);
        user.subscription = true;
        Activity main = AppRun.launch();
        AppRun.waitFor(() -> ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 3);
        assertTrue(AppRun.text(open(main, BICYCLES), R.id.txtContent).contains("现在城市里骑自行车的人越来越多了。"));
    }

    /** Jobs 10, 11, 23: a paid user reads that article; selecting 自行车 opens the word view, whose save keeps it locally and on the server. */
    @Test
    public void lookUpAndSaveWord() throws Exception {
        ReaderServer.User user = user("readerword", true);
        Activity blog = open(logIn(user), BICYCLES);
        select(blog, "自行车");
        Activity word = AppRun.next();
        assertEquals("自行车", AppRun.text(word, R.id.txtSimplified));
        AppRun.click(word, R.id.add_word);
        AppRun.waitFor(() -> SavedWord.count(SavedWord.class) == 1 && SavedWord.first(SavedWord.class).getWord_id() != null);
        SavedWord saved = SavedWord.first(SavedWord.class);
        assertEquals("101", saved.getPost_id());
        assertEquals("现在城市里骑自行车的人越来越多了。", saved.getOriginal_sentence());
        Field words = ReaderServer.User.class.getDeclaredField("words");
        words.setAccessible(true);
        assertEquals("自行车", ((Map<?, Map<?, ?>>) words.get(user)).get(Integer.valueOf(saved.getWord_id())).get("simplified"));
    }

    /** Jobs 10 and 23: a word's original article that the server sends with a null field ends the loading with the failure message. */
    @Test
    public void originalArticleWithNullField() {
        AppRun.withPost(13, 113, post -> { post.put("ID", 202L); post.put("keywords", null); }, () -> {
            SavedWord word = new SavedWord();
            word.setPost_id("202");
            WordViewActivity.setCurrentWord(word);
            Activity view = AppRun.start(WordViewActivity.class, new Intent());
            AppRun.click(view, R.id.btnOriginalArticle);
            AppRun.waitFor(() -> AppRun.screen(view).contains("No internet connection"));
        });
    }

    /** Job 11: a selection the dictionary lacks shows a message; one with several entries (便宜) is chosen in a list. */
    @Test
    public void lookUpNoMatchAndSeveral() {
        Activity blog = open(logIn(user("readerwordlist", true)), BICYCLES);
        select(blog, "里骑");
        AppRun.waitFor(() -> "Word not found in the dictionary".equals(ShadowToast.getTextOfLatestToast()));
        select(blog, "便宜");
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.sortGroup) != null);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) list.findViewById(R.id.sortGroup)).check(1);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("convenient", AppRun.text(AppRun.next(), R.id.txtEnglish));
    }

    /** Job 12: play, pause and stop drive MediaService; the screen shows each status, the service its notification. */
    @Test
    public void audioPlayPauseStop() {
        Activity blog = open(logIn(user("readeraudio", false)), "Dumplings for Dinner");
        ServiceController<MediaService> service = play(blog);
        AppRun.waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        assertEquals("Dumplings for Dinner", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Playing", AppRun.text(blog, R.id.txtAudioStatus));
        press(blog, service, R.id.btnPlayPause, 2);
        assertEquals("Paused", AppRun.text(blog, R.id.txtAudioStatus));
        press(blog, service, R.id.btnStop, 3);
        assertEquals("Stopped", AppRun.text(blog, R.id.txtAudioStatus));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** Job 12: a query to a service holding no article gets no endless answer; after a second article plays, its notification buttons act on it; fast forward near the end stops the service; no status post fails in the service. */
    @Test
    public void audioSecondArticleAndEnd() throws Exception {
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        ServiceController<MediaService> idle = Robolectric.buildService(MediaService.class).create();
        bus.service = idle.get();
        EventBus.getDefault().post(new MediaService.PlayingEvent());
        idle.destroy();
        assertEquals(1, bus.playingEvents);
        Application app = RuntimeEnvironment.getApplication();
        Activity main = logIn(user("readeraudioend", true));
        ServiceController<MediaService> service = play(open(main, "Dumplings for Dinner"));
        Activity blog = open(main, "The Old Tea House");
        press(blog, service, R.id.btnPlayPause, 2);
        AppRun.waitFor(() -> "The Old Tea House".equals(shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE)));
        shadowOf(service.get()).getLastForegroundNotification().actions[1].actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals("Paused", AppRun.text(blog, R.id.txtAudioStatus));
        press(blog, service, R.id.btnPlayPause, 4);
        assertEquals("Playing", AppRun.text(blog, R.id.txtAudioStatus));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(56));
        press(blog, service, R.id.btnFastForward, 5);
        assertEquals("Stopped", AppRun.text(blog, R.id.txtAudioStatus));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        EventBus.getDefault().unregister(bus);
        assertEquals(List.of(), bus.failures);
    }

    /** Presses Play with MediaService listed as running (so the screen sends it commands) and starts the service with the intent the screen sent. */
    private static ServiceController<MediaService> play(Activity blog) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MediaService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        AppRun.click(blog, R.id.btnPlayPause);
        return Robolectric.buildService(MediaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private static void press(Activity blog, ServiceController<MediaService> service, int button, int startId) {
        AppRun.click(blog, button);
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Counts the PlayingEvents (at 100 it takes the service off the bus, ending an endless answer) and keeps what subscribers throw. */
    public static class Bus {
        Object service;
        int playingEvents;
        final List<Throwable> failures = new ArrayList<>();

        @Subscribe
        public void onPlayingEvent(MediaService.PlayingEvent event) {
            if (++playingEvents == 100) {
                EventBus.getDefault().unregister(service);
            }
        }

        @Subscribe
        public void onException(SubscriberExceptionEvent event) {
            failures.add(event.throwable);
        }
    }

    private static ReaderServer.User user(String name, boolean paid) {
        ReaderServer.User user = AppRun.SERVER.addUser(name, name + "@reader.example", "pw" + name, "Li", "Hua");
        user.subscription = paid;
        return user;
    }

    /** From the launcher through Login to Main with its feed. */
    private static Activity logIn(ReaderServer.User user) {
        Activity main = AppRun.logIn(user.username, user.password);
        AppRun.waitFor(() -> ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 3);
        return main;
    }

    /** Clicks the listed article with this title (scrolling to it) and opens the reader the app starts. */
    private static Activity open(Activity main, String title) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        for (int scroll = 0; scroll < 50; scroll++, list.scrollBy(0, 100)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView rowTitle = list.getChildAt(i).findViewById(R.id.article_title);
                if (rowTitle != null && rowTitle.getText().toString().equals(title)) {
                    list.getChildAt(i).performClick();
                    Activity blog = AppRun.next();
                    assertEquals(title, AppRun.text(blog, R.id.txtTitle));
                    return blog;
                }
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void select(Activity blog, String text) {
        TextView content = blog.findViewById(R.id.txtContent);
        int start = content.getText().toString().indexOf(text);
        Selection.setSelection((Spannable) content.getText(), start, start + text.length());
    }

    private static int star(Activity blog) {
        return shadowOf(((ImageButton) blog.findViewById(R.id.btnBookmark)).getDrawable()).getCreatedFromResId();
    }
}
