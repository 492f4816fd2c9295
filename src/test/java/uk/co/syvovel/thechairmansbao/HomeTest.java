/*
 * Drives the logged-in Home screen, its archive search and its bookmarks list under Robolectric,
 * with posts and bookmarks served by the ReaderServer reached through AppRun.SERVER. Each test
 * creates its own server user with user(), may seed server bookmarks with bookmark(), then logs in
 * through login(), which returns only once the feed shows a title. Screen checks go through
 * titles(), which lays out the whole list so every row exists, and through row(), star(), texts()
 * and find(), which build on it. Server state is read back with serverBookmarks(), and local state
 * from the Sugar tables ArticleCache, SliderCache and BookmarkedArticles.
 */
package uk.co.syvovel.thechairmansbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import readerserver.ReaderServer;
import uk.co.syvovel.thechairmansbao.Activities.BlogViewActivity;
import uk.co.syvovel.thechairmansbao.Database.Sugar.ArticleCache;
import uk.co.syvovel.thechairmansbao.Database.Sugar.BookmarkedArticles;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SliderCache;

/** Home feed, filters, paging, row actions, slider, archive and bookmarks against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * English titles as the feed shows them; rows are located by exact title text, so each must
     * match the served title character for character.
     */
    private static final String SPRING = "Spring Festival at Home", DUMPLINGS = "Dumplings for Dinner", BIKES = "Bicycles Return to the City",
            PHONE = "Paying with a Phone", PARK = "Running in the Park", FOOTBALL = "My Friend Plays Football";

    /** Job 5: samples first, slider, the user's server bookmarks; pull-to-refresh and the sync button reload them. */
    @Test
    public void homeFeed() {
        ReaderServer.User user = user("homefeed");
        // Seeded before login so the first sync already sees it; post 103 is the one shown as
        // PHONE, as the star checks below confirm.
        bookmark(user, 103, "new");
        Activity main = login(user);
        List<String> titles = titles(main);
        // Only the first two positions are fixed, the samples; the rest are checked by membership
        // because their order is not asserted.
        assertEquals(List.of(SPRING, DUMPLINGS), titles.subList(0, 2));
        assertTrue(titles.containsAll(List.of(BIKES, PHONE, FOOTBALL)));
        assertEquals(View.VISIBLE, row(main, SPRING).findViewById(R.id.sample_banner).getVisibility());
        assertEquals(View.GONE, row(main, BIKES).findViewById(R.id.sample_banner).getVisibility());
        // Compared as sets, so the slide order does not matter, only which three captions are
        // present.
        assertEquals(Set.of("城市里的自行车", "在公园里跑步", "老茶馆"), Set.copyOf(texts(main.findViewById(R.id.slider), R.id.description)));
        assertEquals(R.mipmap.article_star_red, star(main, PHONE));
        assertEquals(R.mipmap.article_star_blank, star(main, BIKES));

        bookmark(user, 104, "new");
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, which starts the same reload a pull gesture would.
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        AppRun.waitFor(() -> star(main, PARK) == R.mipmap.article_star_red);
        // Removing post 103 on the server and pressing sync must clear PHONE's star, so the sync
        // drops local bookmarks the server no longer has.
        bookmark(user, 103, "remove");
        AppRun.click(main, R.id.wl_sync_icon);
        AppRun.waitFor(() -> star(main, PHONE) == R.mipmap.article_star_blank);
    }

    /** Job 5, subscriber: no separate sample sync and no sample banners. */
    @Test
    public void subscriberFeed() {
        ReaderServer.User user = user("homepaid");
        // Set before login so the log-in response already reports the user as paid.
        user.subscription = true;
        Activity main = login(user);
        // A non-subscriber's first load shows 12 rows (see moreArticles), so 10 here means no
        // extra sample rows were added.
        assertEquals(10, titles(main).size());
        assertEquals(View.GONE, row(main, SPRING).findViewById(R.id.sample_banner).getVisibility());
    }

    /** Job 5: a post with a null level reaches the feed, slider and bookmarks as level 0; a featured one without an English title fails those syncs, and Home still loads with the stored feed kept. */
    @Test
    public void postsWithMissingFields() {
        ReaderServer.User user = user("homefields");
        login(user);
        // Runs the body with post 101 on page 0 edited as given: ID 200, a Chinese and an English
        // title, and a null hsk_level.
        AppRun.withPost(0, 101, post -> { post.put("ID", 200L); post.put("title", "没有等级"); post.put("title_english", "No Level"); post.put("hsk_level", null); }, () -> {
            bookmark(user, 200, "new");
            // A fresh launch makes the app sync the edited post.
            Activity main = AppRun.launch();
            AppRun.waitFor(() -> titles(main).contains("No Level") && star(main, "No Level") == R.mipmap.article_star_red);
            // The null level is stored as the string "0".
            assertEquals("0", SliderCache.find(SliderCache.class, "uid = ?", "200").get(0).getHsk_level());
        });
        AppRun.withPost(0, 104, post -> { post.put("ID", 201L); post.remove("title_english"); }, () -> {
            bookmark(user, 201, "new");
            Activity main = AppRun.launch();
            // The failing sync adds no title to wait for, so the test waits for the refresh
            // spinner to stop instead.
            AppRun.waitFor(() -> !((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
            // 12 is the count after a normal non-subscriber load, so the failed sync left the
            // stored feed as it was.
            assertEquals(12, ArticleCache.count(ArticleCache.class));
        });
    }

    /** Job 6: the Categories dialog lists GetCategories' table; category then HSK reload the feed (samples stay for non-subscribers). */
    @Test
    public void filters() {
        Activity main = login(user("homefilter"));
        // choose returns the dialog's option labels in order, so this checks both the list and its
        // order.
        assertEquals(List.of("All Categories", "Society", "Culture", "Technology", "Sport", "Food & Drink"), choose(main, R.id.categories, "Society"));
        // SPRING and DUMPLINGS stay at the top after the category filter.
        AppRun.waitFor(() -> titles(main).equals(List.of(SPRING, DUMPLINGS, BIKES, "Young People Go Back to Small Cities", "Weekend Trains Are Full")));
        assertEquals("Society", AppRun.text(main, R.id.categories));
        choose(main, R.id.hsks, "Level 3");
        // After the HSK filter only one title remains.
        AppRun.waitFor(() -> titles(main).equals(List.of("Weekend Trains Are Full")));
    }

    /** Job 7: "More Articles" appends the second page. */
    @Test
    public void moreArticles() {
        Activity main = login(user("homemore"));
        // Twelve rows is the first page for a non-subscriber.
        assertEquals(12, titles(main).size());
        AppRun.click(main, R.id.btnMoreArticles);
        AppRun.waitFor(() -> titles(main).size() == 15);
        // The second page is appended at positions 12 to 14, after the existing rows.
        assertEquals(List.of("Hot Pot in Winter", "Weekend Trains Are Full", "A Rainy Day"), titles(main).subList(12, 15));
        // The button label comes back once loading ends.
        assertEquals("More Articles", AppRun.text(main, R.id.btnMoreArticles));
    }

    /** Job 7: after a reload from the first page, "More Articles" appends the second page again. */
    @Test
    public void moreArticlesAfterReload() {
        Activity main = login(user("homemore2"));
        AppRun.click(main, R.id.btnMoreArticles);
        AppRun.waitFor(() -> titles(main).size() == 15);
        // The sync icon reloads from the first page, dropping back to 12 rows.
        AppRun.click(main, R.id.wl_sync_icon);
        AppRun.waitFor(() -> titles(main).size() == 12);
        AppRun.click(main, R.id.btnMoreArticles);
        // Waits for the label to return so the append has finished before the rows are counted.
        AppRun.waitFor(() -> titles(main).size() > 0 && AppRun.text(main, R.id.btnMoreArticles).equals("More Articles"));
        // subList up to the full size also proves nothing beyond the three second-page titles was
        // appended.
        assertEquals(List.of("Hot Pot in Winter", "Weekend Trains Are Full", "A Rainy Day"), titles(main).subList(12, titles(main).size()));
    }

    /** Job 8: tapping a title toggles its language; the star bookmarks locally and on the server, and a second tap removes it. */
    @Test
    public void rowActions() {
        ReaderServer.User user = user("homerow");
        Activity main = login(user);
        // Tapping the title swaps it to the Chinese title, so the row is looked up again by that
        // text.
        row(main, BIKES).findViewById(R.id.article_title).performClick();
        assertTrue(titles(main).contains("城市里的自行车"));
        row(main, "城市里的自行车").findViewById(R.id.article_title).performClick();
        assertTrue(titles(main).contains(BIKES));

        row(main, BIKES).findViewById(R.id.favourite).performClick();
        assertEquals(R.mipmap.article_star_red, star(main, BIKES));
        // Post 101 is the one shown as BIKES.
        assertEquals("101", BookmarkedArticles.listAll(BookmarkedArticles.class).get(0).getUid());
        // The server update is asynchronous, so the test polls the server's JSON for the post ID.
        AppRun.waitFor(() -> serverBookmarks(user).contains("\"ID\":101"));
        row(main, BIKES).findViewById(R.id.favourite).performClick();
        assertEquals(R.mipmap.article_star_blank, star(main, BIKES));
        assertEquals(0, BookmarkedArticles.count(BookmarkedArticles.class));
        // An empty JSON array means the server holds no bookmark for this user.
        AppRun.waitFor(() -> serverBookmarks(user).equals("[]"));
    }

    /** Job 9: tapping a slide's caption toggles its language; tapping its image opens the article. */
    @Test
    public void slider() {
        Activity main = login(user("homeslider"));
        // The caption is found by its text inside the slider view only.
        TextView caption = find(main.findViewById(R.id.slider), R.id.description, "老茶馆");
        // Two levels up from the caption is the slide page, which holds both the caption layout
        // and the image.
        View page = (View) caption.getParent().getParent();
        page.findViewById(R.id.description_layout).performClick();
        assertEquals("The Old Tea House", caption.getText().toString());
        page.findViewById(R.id.description_layout).performClick();
        assertEquals("老茶馆", caption.getText().toString());
        page.findViewById(R.id.daimajia_slider_image).performClick();
        // assertOpens consumes the next started activity and checks it is the reader carrying this
        // article.
        assertOpens(main, "老茶馆");
    }

    /** Job 9: a sync with fewer slides than shown trims the slider; a recreated view shows the slides again. */
    @Test
    public void sliderFollowsSyncAndNewView() {
        // Four stored slides before login, one more than the sync returns.
        for (String title : List.of("旧一", "旧二", "旧三", "旧四")) {
            SliderCache slide = new SliderCache();
            slide.setTitle_simplified(title);
            slide.save();
        }
        FragmentActivity main = (FragmentActivity) login(user("homeslides"));
        // The indicator has one child per slide, so 3 shows the slider was trimmed to the synced
        // slides.
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.custom_indicator)).getChildCount());
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Detaching and re-attaching the Home fragment recreates its view; commitNow applies each
        // transaction at once.
        main.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        // Forces a layout so the new view is measured before the indicator is counted.
        titles(main);
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.custom_indicator)).getChildCount());
    }

    /** Job 13: the archive (from the drawer) lists the articles matching the search text. */
    @Test
    public void archiveSearch() {
        Activity main = login(user("homearchive"));
        // The drawer's btnDictionary entry opens the archive.
        AppRun.openSection(main, R.id.btnDictionary);
        EditText search = main.findViewById(R.id.searchBox);
        search.setText("足球");
        // Firing IME_ACTION_SEARCH starts the search as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.waitFor(() -> titles(main).equals(List.of(FOOTBALL)));
    }

    /** Job 13: a row's star follows its tap and, at the next search, the stored bookmarks; offline, a search closes its loading dialog and says so. */
    @Test
    public void archiveStarsAndOffline() {
        ReaderServer.User user = user("homearchstar");
        // Post 110 is the one shown as FOOTBALL.
        bookmark(user, 110, "new");
        Activity main = login(user);
        AppRun.openSection(main, R.id.btnDictionary);
        search(main, "足球");
        assertEquals(R.mipmap.article_star_red, star(main, FOOTBALL));
        row(main, FOOTBALL).findViewById(R.id.favourite).performClick();
        assertEquals(R.mipmap.article_star_blank, star(main, FOOTBALL));
        // A new search rebuilds the rows from stored bookmarks, so a blank star here shows the tap
        // changed storage, not just the icon.
        search(main, "足球");
        assertEquals(R.mipmap.article_star_blank, star(main, FOOTBALL));
        row(main, FOOTBALL).findViewById(R.id.favourite).performClick();
        assertEquals(R.mipmap.article_star_red, star(main, FOOTBALL));

        // With no active network info, the app's connectivity check reports offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // search waits for the loading dialog to close, so this also checks that an offline search
        // closes it.
        search(main, "足球");
        assertTrue(AppRun.screen(main).contains("No internet connection"));
    }

    /** Job 14: bookmarks (from the drawer) newest first, refreshed from the server, removed with the star, a later row opened with a tap. */
    @Test
    public void bookmarks() {
        ReaderServer.User user = user("homemarks");
        bookmark(user, 103, "new");
        bookmark(user, 110, "new");
        Activity main = login(user);
        AppRun.openSection(main, R.id.btnBookmarks);
        // PHONE is post 103 and FOOTBALL post 110.
        assertEquals(List.of(PHONE, FOOTBALL), titles(main));

        bookmark(user, 101, "new");
        AppRun.click(main, R.id.wl_sync_icon);
        // The bookmark added on the server appears only after the sync icon refreshes the list.
        AppRun.waitFor(() -> titles(main).equals(List.of(BIKES, PHONE, FOOTBALL)));
        row(main, PHONE).findViewById(R.id.favourite).performClick();
        // Unstarring removes the row at once, before any server reply.
        assertEquals(List.of(BIKES, FOOTBALL), titles(main));
        assertEquals(2, BookmarkedArticles.count(BookmarkedArticles.class));
        AppRun.waitFor(() -> !serverBookmarks(user).contains("\"ID\":103"));
        // A tap on the whole row, not the star, opens the reader.
        row(main, FOOTBALL).performClick();
        assertOpens(main, "我的朋友踢足球");
    }

    /** Job 14: after a removal, a tap on a later row acts on its own bookmark; a bookmark without an image is listed; offline, a refresh stops and says so. */
    @Test
    public void bookmarkRows() {
        ReaderServer.User user = user("homemarkrows");
        // Three server bookmarks, in this order: FOOTBALL, PHONE, BIKES.
        for (int post : new int[]{110, 103, 101})
            bookmark(user, post, "new");
        Activity main = login(user);
        // A local bookmark saved after login with no image field set; it must still get a row.
        BookmarkedArticles plain = new BookmarkedArticles();
        plain.setUid("120");
        plain.setTitle_english("No Picture");
        plain.setDate("2024-05-01T10:00:00+0000");
        plain.setCategories("4");
        plain.save();
        AppRun.openSection(main, R.id.btnBookmarks);
        assertEquals(List.of(BIKES, PHONE, FOOTBALL, "No Picture"), titles(main));
        // PHONE's row view is kept before BIKES is removed, so the tap below lands on a view whose
        // position has shifted, and must still remove PHONE.
        View phone = row(main, PHONE);
        row(main, BIKES).findViewById(R.id.favourite).performClick();
        phone.findViewById(R.id.favourite).performClick();
        assertEquals(List.of(FOOTBALL, "No Picture"), titles(main));

        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppRun.click(main, R.id.wl_sync_icon);
        // Offline, the refresh stops at once instead of spinning.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertTrue(AppRun.screen(main).contains("No internet connection"));
    }

    /** Error path: offline, the sync button reports the missing connection and the feed keeps its articles. */
    @Test
    public void offlineSyncKeepsFeed() {
        Activity main = login(user("homeoffline"));
        // Captured before going offline so the list can be compared after the failed sync.
        List<String> before = titles(main);
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppRun.click(main, R.id.wl_sync_icon);
        assertTrue(AppRun.screen(main).contains("Cannot sync due to no internet connection"));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        assertEquals(before, titles(main));
        // The stored feed still holds the 12 first-page articles.
        assertEquals(12, ArticleCache.count(ArticleCache.class));
    }

    private static ReaderServer.User user(String name) {
        // Each test passes its own name, which also forms the email; all users share the password
        // pass1234.
        return AppRun.SERVER.addUser(name, name + "@reader.example", "pass1234", "Home", "Reader");
    }

    private static Activity login(ReaderServer.User user) {
        Activity main = AppRun.logIn(user.username, user.password);
        // Returns only once at least one title is laid out, so callers start from a loaded feed.
        AppRun.waitFor(() -> titles(main).size() > 0);
        return main;
    }

    private static List<String> choose(Activity main, int button, String choice) {
        // Lays out the list first so the filter button's click reaches a settled screen.
        titles(main);
        AppRun.click(main, button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Id 0 collects every TextView under the group, which yields the radio button labels in
        // order.
        List<String> options = texts(dialog.findViewById(R.id.sortGroup), 0);
        ((RadioGroup) dialog.findViewById(R.id.sortGroup)).check(options.indexOf(choice));
        // The positive button applies the choice and starts the reload.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return options;
    }

    /** Searches the archive and waits until its loading dialog closes. */
    private static void search(Activity main, String text) {
        EditText box = main.findViewById(R.id.searchBox);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The last ProgressDialog shown is the one this search opened; get() throws if none was
        // shown.
        Dialog loading = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
        AppRun.waitFor(() -> !loading.isShowing());
    }

    private static void assertOpens(Activity main, String title) {
        // Takes the next started intent off the queue, so each call checks a new launch.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BlogViewActivity.class.getName(), intent.getComponent().getClassName());
        // The ARTICLE extra is an ArticleCache parcelable; its simplified title identifies the
        // article.
        assertEquals(title, ((ArticleCache) intent.getParcelableExtra("ARTICLE")).getTitle_simplified());
    }

    /** The article titles of the current list, all rows laid out. */
    private static List<String> titles(Activity main) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Measuring 1080 by 100000 pixels exactly lets the layout manager lay out every row of
        // these short lists, so no row is missed for being off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        List<String> out = new ArrayList<>();
        // Only laid-out children are read; a child without an article_title view adds nothing.
        for (int i = 0; i < list.getLayoutManager().getChildCount(); i++)
            out.addAll(texts(list.getLayoutManager().getChildAt(i), R.id.article_title));
        return out;
    }

    private static View row(Activity main, String title) {
        titles(main);
        View view = find(main.findViewById(R.id.recyclerView), R.id.article_title, title);
        // Climbs from the title view to the direct child of the RecyclerView, which is the row's
        // root, so clicks on it hit the row itself.
        while (!(view.getParent() instanceof RecyclerView))
            view = (View) view.getParent();
        return view;
    }

    private static int star(Activity main, String title) {
        // The resource id the favourite drawable was created from, compared against
        // article_star_red or article_star_blank.
        return shadowOf(((ImageButton) row(main, title).findViewById(R.id.favourite)).getDrawable()).getCreatedFromResId();
    }

    /** Texts of the views with the id (0: any TextView) under root, in order. */
    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        // Depth-first and pre-order, so texts come out in on-screen order; id 0 matches any
        // TextView.
        if (root instanceof TextView && (id == 0 || root.getId() == id))
            out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        return out;
    }

    private static TextView find(View root, int id, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively by containment, so the id and exact-text
        // checks below narrow the matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view.getId() == id && ((TextView) view).getText().toString().equals(text))
                return (TextView) view;
        // Fails the test when no view with this id shows exactly this text.
        throw new AssertionError("no " + text);
    }

    private static void bookmark(ReaderServer.User user, int post, String action) {
        // The action word is spliced into the API name, so "new" adds a bookmark and "remove"
        // removes it for this user and post.
        AppRun.post("/wp-admin/admin-ajax.php", "action=userpro_fav_" + action + "bookmark_api&post_id=" + post + "&user_id=" + user.id);
    }

    private static String serverBookmarks(ReaderServer.User user) {
        try {
            // Reads the whole response as UTF-8 text; tests match the JSON by substring or
            // equality.
            return new String(new URL(AppRun.SERVER.baseUrl() + "/api.php?bookmarks&user_id=" + user.id).openStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Rethrown unchecked so the call can be used inside waitFor lambdas.
            throw new UncheckedIOException(e);
        }
    }
}
