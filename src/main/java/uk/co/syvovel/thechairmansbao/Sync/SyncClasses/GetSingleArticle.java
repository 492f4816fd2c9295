/*
 * Supplies one article by ID and prefers local copies: the ArticleCache table first, then the
 * SliderCache table (converted to an ArticleCache), and only then a network request. Remote
 * fetches run through an AsyncTask that issues the Ion call, retried until three requests have
 * failed. A good JSON object is parsed on its own thread into an ArticleCache, which is handed to
 * the callback on the main thread. The callback is required, since each path calls it without a
 * null check. Failures arrive as false with an empty ArticleCache when offline, and as false with
 * null otherwise.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.luhuiguo.chinese.ChineseUtils;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

import uk.co.syvovel.thechairmansbao.Database.Sugar.ArticleCache;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SliderCache;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class GetSingleArticle {

    /**
     * Receives the article or the failure flag; articleCache may be null when successful is false.
     */
    public interface ArticleCallback {
        void onFinished(boolean successful, ArticleCache articleCache);
    }

    /**
     * The cached paths call back synchronously on the caller's thread, before getArticle returns;
     * only the network path is asynchronous.
     */
    public void getArticle(String article_id, final ArticleCallback articleCallback) {
        // The lookup matches the uid column exactly; when several rows share a uid, the first row
        // returned is used.
        List<ArticleCache> articleCaches = Select.from(ArticleCache.class).where(Condition.prop("uid").eq(article_id)).list();

        if(articleCaches.size() > 0) {
            articleCallback.onFinished(true, articleCaches.get(0));
        } else {
            List<SliderCache> sliderCaches = Select.from(SliderCache.class).where(Condition.prop("uid").eq(article_id)).list();
            if(sliderCaches.size() > 0) {
                // A post already cached by the slider sync is converted and returned without any
                // request.
                articleCallback.onFinished(true, sliderCaches.get(0).convertToArticle());
            } else {
                if (GeneralUtils.isOnline(TCBApplication.getContext())) {
                    new background(0, article_id, articleCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    articleCallback.onFinished(false, new ArticleCache());
                }
            }
        }
    }

    /**
     * attempt 0 and 1 retry, and attempt 2 reports failure, so at most three requests are made.
     * The HTTP status code is not checked here; any non-null JSON object body is parsed.
     */
    private void getArticle(final int attempt, final String article_id, final ArticleCallback articleCallback) {
        Ion.with(TCBApplication.getContext())
                .load(String.format("http://www.newsreader.example/wp-json/posts/%s", article_id))
                .noCache()
                .as(JsonElement.class)
                .setCallback(new FutureCallback<JsonElement>() {
                    @Override
                    public void onCompleted(Exception e, final JsonElement result) {
                        if(e == null && result != null && result.isJsonObject()) {
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    // An article without a field that parseResults reads (or with
                                    // it null) is reported as a failure.
                                    ArticleCache parsed = null;
                                    try {
                                        parsed = parseResults(result.getAsJsonObject());
                                    } catch (RuntimeException ignored) {
                                    }
                                    // Copied into a final local so the posted Runnable can read
                                    // it; a null res gives onFinished(false, null).
                                    final ArticleCache res = parsed;

                                    // Notify that the article has been loaded.
                                    android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            articleCallback.onFinished(res != null, res);
                                        }
                                    };
                                    mainHandler.post(myRunnable);
                                }
                            });
                            thread.start();
                        } else {
                            if (attempt < 2) {
                                getArticle(attempt + 1, article_id, articleCallback);
                            } else {
                                articleCallback.onFinished(false, null);
                            }
                        }
                    }
                });
    }

    /**
     * Maps one post object to an ArticleCache without saving it. Fields read with
     * get(...).getAsString() are required: an absent key makes get return null and the call
     * throws, and the caller turns that into a failure. Only the image is optional.
     */
    private ArticleCache parseResults(JsonObject jsonObject) {
        ArticleCache articleCache = new ArticleCache();
        ArrayList<String> categories = new ArrayList<>();

        // The path featured_image.attachment_meta.sizes is walked with a type check at each level.
        // A post without a featured image, or with a non-object in its place, just leaves
        // image_url unset.
        if (jsonObject.has("featured_image") && jsonObject.get("featured_image").isJsonObject() && jsonObject.get("featured_image").getAsJsonObject().has("attachment_meta") && jsonObject.get("featured_image").getAsJsonObject().get("attachment_meta").isJsonObject() && jsonObject.get("featured_image").getAsJsonObject().get("attachment_meta").getAsJsonObject().has("sizes") && jsonObject.get("featured_image").getAsJsonObject().get("attachment_meta").getAsJsonObject().get("sizes").isJsonObject()) {
            JsonObject sizes = jsonObject.get("featured_image").getAsJsonObject().get("attachment_meta").getAsJsonObject().get("sizes").getAsJsonObject();

            // Size preference is gallery, then medium, then thumb_356x200, and the first that is
            // an object with a url wins. For example, if gallery lacks url but medium has one,
            // medium's url is stored.
            if (sizes.has("gallery") && sizes.get("gallery").isJsonObject() && sizes.get("gallery").getAsJsonObject().has("url")) {
                articleCache.setImage_url(sizes.get("gallery").getAsJsonObject().get("url").getAsString());
            } else if (sizes.has("medium") && sizes.get("medium").isJsonObject() && sizes.get("medium").getAsJsonObject().has("url")) {
                articleCache.setImage_url(sizes.get("medium").getAsJsonObject().get("url").getAsString());
            } else if (sizes.has("thumb_356x200") && sizes.get("thumb_356x200").isJsonObject() && sizes.get("thumb_356x200").getAsJsonObject().has("url")) {
                articleCache.setImage_url(sizes.get("thumb_356x200").getAsJsonObject().get("url").getAsString());
            }
        }

        // Each category entry is read as a string, so numeric IDs become their text form and are
        // joined with "|" below; [5, 12] becomes "5|12".
        for (JsonElement category : jsonObject.get("categories").getAsJsonArray()) {
            categories.add(category.getAsString());
        }

        // The title is HTML-decoded and then converted to traditional characters, while the
        // simplified title is the decoded text as received, so both copies come from the same
        // source.
        articleCache.setTitle_traditional(ChineseUtils.toTraditional(String.valueOf(GeneralUtils.fromHtml(jsonObject.get("title").getAsString()))));
        // Content is converted without HTML decoding, so its markup is kept in both the
        // traditional and simplified copies.
        articleCache.setContent_traditional(ChineseUtils.toTraditional(jsonObject.get("content").getAsString()));
        articleCache.setTitle_simplified(String.valueOf(GeneralUtils.fromHtml(jsonObject.get("title").getAsString())));
        articleCache.setContent_simplified(jsonObject.get("content").getAsString());
        articleCache.setTitle_english(String.valueOf(GeneralUtils.fromHtml(jsonObject.get("title_english").getAsString())));
        // hsk_level has no default here, so a missing value fails the whole article.
        articleCache.setHsk_level(jsonObject.get("hsk_level").getAsString());
        articleCache.setDate(jsonObject.get("date").getAsString());
        articleCache.setPost_link(jsonObject.get("link").getAsString());
        articleCache.setKeywords(jsonObject.get("keywords").getAsString());
        articleCache.setGrammar(jsonObject.get("grammar_points").getAsString());
        articleCache.setIdioms(jsonObject.get("idioms").getAsString());
        articleCache.setUid(jsonObject.get("ID").getAsString());
        articleCache.setCategories(TextUtils.join("|", categories));

        return articleCache;
    }

    /**
     * Starts the Ion request from a pool thread; the AsyncTask result is always null and is not
     * used.
     */
    private class background extends AsyncTask<String, Void, String> {
        private int attempt;
        private String article_id;
        private ArticleCallback articleCallback;

        public background(int attempt, String article_id, ArticleCallback articleCallback) {
            this.attempt = attempt;
            this.article_id = article_id;
            this.articleCallback = articleCallback;
        }

        @Override
        protected String doInBackground(String... params) {
            getArticle(attempt, article_id, articleCallback);
            return null;
        }
    }

}
