/*
 * Downloads the signed-in user's bookmarked articles and replaces the local BookmarkedArticles
 * table with them. The public getBookmarks checks connectivity and starts an AsyncTask that asks
 * AccountSyncUtils for the account credentials. The private getBookmarks then sends the request
 * and tries again on failure. A successful JSON array is parsed and stored on a new thread, and
 * the outcome is posted to the main looper for the callback.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.luhuiguo.chinese.ChineseUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.syvovel.thechairmansbao.Database.Sugar.BookmarkedArticles;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class GetBookmarks {

    public interface BookmarksCallback {
        void onFinished(boolean successful, List<BookmarkedArticles> bookmarks);

        void noNetworkConnection();
    }

    /**
     * callback may be null; every report checks it first.
     */
    public void getBookmarks(BookmarksCallback callback) {
        if (GeneralUtils.isOnline(TCBApplication.getContext())) {
            new background(0, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (callback != null) callback.noNetworkConnection();
    }

    private class background extends AsyncTask<String, Void, String> {
        private int attempt = 0;

        private BookmarksCallback callback = null;

        public background(int attempt, BookmarksCallback callback) {
            this.attempt = attempt;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {

            AccountSyncUtils.getAccountDetails(new AccountSyncUtils.DetailsCallback() {
                @Override
                public void onFinished(boolean successful, String username, String password) {
                    // When credentials cannot be obtained, no request is made and the callback is
                    // never called.
                    if (successful) getBookmarks(attempt, callback, username, password);
                }
            });

            return null;
        }
    }

    /**
     * attempt starts at 0 and a failure retries while attempt < 2, so there are at most three
     * requests (attempts 0, 1 and 2) before the callback hears false. The same username and
     * password are reused for each retry.
     */
    private void getBookmarks(final int attempt, final BookmarksCallback callback, String username, String password) {
        Ion.with(TCBApplication.getContext())
                .load("GET", String.format("https://www.reader-app.example?bookmarks&uid=%s&username=%s&password=%s", AccountSyncUtils.getUserId(), username, password))
                .noCache()
                .as(JsonElement.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonElement>>() {
                    @Override
                    public void onCompleted(Exception e, final Response<JsonElement> result) {
                        // Success needs no exception, HTTP 200 and a body that is a JSON array;
                        // anything else counts toward the retry limit.
                        if (e == null && result != null && result.getHeaders().code() == 200 && result.getResult() != null && result.getResult().isJsonArray()) {
                            // parseResults also rewrites the database, so it runs on its own
                            // thread, and the result is handed back through a main-looper Handler
                            // so the callback runs on the UI thread.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // A record without a field that parseResults reads (or with it
                                    // null) fails the sync; the stored bookmarks stay.
                                    List<BookmarkedArticles> parsed = null;
                                    try {
                                        parsed = parseResults(result.getResult().getAsJsonArray());
                                    } catch (RuntimeException ignored) {
                                    }
                                    final List<BookmarkedArticles> res = parsed;

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // res is null only when parsing threw, which is
                                            // reported as unsuccessful.
                                            if (callback != null) callback.onFinished(res != null, res);
                                        }
                                    });
                                }
                            });
                            thread.start();
                        } else if (attempt < 2)
                            getBookmarks(attempt + 1, callback, username, password);
                        else {
                            if (callback != null) callback.onFinished(false, null);
                        }
                    }
                });
    }

    /**
     * Java null elements are skipped, but a JSON null element makes getAsJsonObject throw.
     * categories, post_title, post_content, guid, ID and date are required. grammar, idioms,
     * image_url, keywords and title_english default to "" when absent. hsk_level is "" when absent
     * and "0" when it is present but null or empty.
     */
    private List<BookmarkedArticles> parseResults(JsonArray jsonArray) {
        List<BookmarkedArticles> bookmarkedArticlesList = new ArrayList<>();

        for (JsonElement child : jsonArray) {
            if (child == null) continue;

            JsonObject object = child.getAsJsonObject();
            BookmarkedArticles article = new BookmarkedArticles();

            ArrayList<String> categories = new ArrayList<>();

            for (JsonElement element : object.get("categories").getAsJsonArray())
                categories.add(element.getAsString());

            article.setTitle_traditional(ChineseUtils.toTraditional(String.valueOf(GeneralUtils.fromHtml(object.get("post_title").getAsString()))));
            article.setContent_traditional(ChineseUtils.toTraditional(object.get("post_content").getAsString()));
            article.setTitle_simplified(String.valueOf(GeneralUtils.fromHtml(object.get("post_title").getAsString())));
            article.setContent_simplified(object.get("post_content").getAsString());
            article.setPost_link(object.get("guid").getAsString());
            article.setUid(object.get("ID").getAsString());
            article.setDate(object.get("date").getAsString());
            article.setDate_day(GeneralUtils.getDay(object.get("date").getAsString()));
            article.setDate_short_month(GeneralUtils.getMonth(object.get("date").getAsString()));
            article.setShort_description(String.valueOf(GeneralUtils.fromHtml(object.get("post_content").getAsString())));
            article.setCategories(TextUtils.join("|", categories));

            if (object.has("grammar"))
                article.setGrammar(object.get("grammar").getAsString());
            else
                article.setGrammar("");

            if (object.has("hsk_level"))
                article.setHsk_level((!object.get("hsk_level").isJsonNull() && !object.get("hsk_level").getAsString().equals("")) ? object.get("hsk_level").getAsString() : "0");
            else
                article.setHsk_level("");

            if (object.has("idioms"))
                article.setIdioms(object.get("idioms").getAsString());
            else
                article.setIdioms("");

            if (object.has("image_url"))
                article.setImage_url(object.get("image_url").getAsString());
            else
                article.setImage_url("");

            if (object.has("keywords"))
                article.setKeywords(object.get("keywords").getAsString());
            else
                article.setKeywords("");

            if (object.has("title_english"))
                article.setTitle_english(String.valueOf(GeneralUtils.fromHtml(object.get("title_english").getAsString())));
            else
                article.setTitle_english("");

            bookmarkedArticlesList.add(article);
        }

        // The table is replaced only after every record has parsed, so an exception earlier keeps
        // the stored rows. An empty array empties the table.
        BookmarkedArticles.deleteAll(BookmarkedArticles.class);
        BookmarkedArticles.saveInTx(bookmarkedArticlesList);

        return bookmarkedArticlesList;
    }
}
