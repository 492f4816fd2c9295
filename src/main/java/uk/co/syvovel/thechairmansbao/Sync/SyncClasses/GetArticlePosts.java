/*
 * Fetches one page of posts from the posts endpoint, optionally filtered by search text, category
 * and HSK level, and turns them into ArticleCache objects. getArticles records in a static flag
 * whether this is an unfiltered sync and starts a background task. downloadArticles builds the URL
 * and issues the request, and its callback parses the array with parseResults, optionally replaces
 * the whole local cache, and reports. A second, static temp callback can be registered with
 * setTempCallback; it receives the next result or offline notice once and is then cleared.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.net.Uri;
import android.os.AsyncTask;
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

import uk.co.syvovel.thechairmansbao.Database.Sugar.ArticleCache;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

/**
 * Downloads one page of posts as ArticleCache objects: the request and parsing of
 * GetArticleSamplePosts without its second request for the sample posts. A failed request reports
 * an empty list.
 */
public class GetArticlePosts
{
    //Callback Interface
    public interface ArticlesCallback
    {
        /**
         * Receives the parsed posts, or an empty list when successful is false.
         */
        void onFinished(boolean successful, List<ArticleCache> articles);

        /**
         * Called instead of onFinished when the device is offline at call time.
         */
        void noNetworkConnection();
    }


    // Fields
    private static ArticlesCallback tempCallback = null;
    /**
     * Shared by all instances: true from the start of an unfiltered request until any request
     * completes or the offline path runs.
     */
    private static boolean isSyncing = false;


    // Asynchronously download stories to parse
    public void getArticles(String query, String category, String hsk_level, String page, boolean shouldSave, ArticlesCallback articlesCallback)
    {
        // Only the unfiltered view counts as syncing, so its temp callback gets the result.
        isSyncing = (category == null || category.equals("All Categories")) && (hsk_level == null || hsk_level.equals("All HSKs"));

        if (GeneralUtils.isOnline(TCBApplication.getContext()))
        {
            new background(query, category, hsk_level, page, shouldSave, articlesCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            // Offline, the flag is cleared at once and both the temp callback and the caller's
            // callback hear noNetworkConnection, the temp one first.
            isSyncing = false;
            if (tempCallback != null)
            {
                tempCallback.noNetworkConnection();
                tempCallback = null;
            }
            articlesCallback.noNetworkConnection();
        }
    }

    private class background extends AsyncTask<String, Void, String>
    {
        private String query, category, hsk_level, page;
        private boolean shouldSave;
        private ArticlesCallback articlesCallback;

        public background(String query, String category, String hsk_level, String page, boolean shouldSave, ArticlesCallback articlesCallback)
        {
            this.query = query;
            this.category = category;
            this.hsk_level = hsk_level;
            this.page = page;
            this.shouldSave = shouldSave;
            this.articlesCallback = articlesCallback;
        }

        @Override
        protected String doInBackground(String... params)
        {
            // This only starts the request; parsing and saving happen later in the response
            // callback.
            downloadArticles(query, category, hsk_level, page, shouldSave, articlesCallback);
            return null;
        }
    }


    // Download and parse the posts
    private void downloadArticles(String query, String category, String hsk_level, String page, final boolean shouldSave, final ArticlesCallback articlesCallback)
    {
        String url = "http://www.reader-app.example/wp-json/posts";

        // The search text is URL-encoded, so spaces and Chinese text reach the server intact.
        if (category == null || category.equals("All Categories"))
            url = String.format("%s?page=%s&filter[s]=%s", url, page, Uri.encode(query));
        else
            url = String.format("%s?filter[category_name]=%s&page=%s&filter[s]=%s", url, category, page, Uri.encode(query));

        // "Level 1" .. "Level 6" give 1 .. 6, and "Level 6+" gives 6+ (encoded).
        if (hsk_level != null && !hsk_level.equals("All HSKs"))
            url = String.format("%s&hsk=%s", url, hsk_level.equals("Level 6+") ? "6%2B" : hsk_level.replace("Level ", ""));

        Ion.with(TCBApplication.getContext())
                .load(url)
                .noCache()
                .as(JsonElement.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonElement>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<JsonElement> result)
                    {
                        // Any completion clears the flag, including that of a filtered request
                        // started while an unfiltered one was still running.
                        isSyncing = false;

                        // Success requires no exception and a body that is a JSON array; an object
                        // or any other body fails the page.
                        boolean successful = e == null && result.getResult() != null && result.getResult().isJsonArray();
                        List<ArticleCache> articles = new ArrayList<ArticleCache>();

                        // A post without a field that parseResults reads (or with it null) fails
                        // the page.
                        try
                        {
                            if (successful)
                                articles = parseResults(result.getResult().getAsJsonArray());
                        }
                        catch (RuntimeException ignored)
                        {
                            successful = false;
                        }

                        // The cache is replaced only after a fully parsed page, so a failed
                        // request or parse leaves the previous cache in place; with shouldSave
                        // false the database is untouched.
                        if (successful && shouldSave)
                        {
                            // deleteAll runs before saveInTx, so afterwards the cache holds just
                            // this page, not an accumulation of pages.
                            ArticleCache.deleteAll(ArticleCache.class);
                            ArticleCache.saveInTx(articles);
                        }

                        // The temp callback hears first and is cleared so it fires only once; the
                        // caller's callback then gets the same list object.
                        if (tempCallback != null)
                        {
                            tempCallback.onFinished(successful, articles);
                            tempCallback = null;
                        }
                        articlesCallback.onFinished(successful, articles);
                    }
                });
    }

    // Sample posts (category 55) come first, then the others, each in the server's order.
    private List<ArticleCache> parseResults(JsonArray jsonArray)
    {
        // Example: posts A (categories 3), B (55) and C (55, 7), in that order, come back as B, C,
        // A.
        List<ArticleCache> samples = new ArrayList<>();
        List<ArticleCache> others = new ArrayList<>();

        for (JsonElement child : jsonArray)
        {
            // Each element must be a JSON object; anything else throws and fails the page.
            JsonObject object = child.getAsJsonObject();

            ArticleCache article = new ArticleCache();

            ArrayList<String> categories = new ArrayList<>();

            // Categories are read as strings, so the sample check below compares against "55" as
            // text; they are stored joined with |, for example "55|7".
            for (JsonElement element : object.get("categories").getAsJsonArray())
                categories.add(element.getAsString());

            // The first of the gallery, medium and thumb_356x200 sizes that has a url.
            JsonElement image = object.get("featured_image");
            // Each level is checked for presence and object type, so a post without a usable
            // featured_image simply leaves image_url unset.
            JsonElement meta = image != null && image.isJsonObject() ? image.getAsJsonObject().get("attachment_meta") : null;
            JsonElement sizes = meta != null && meta.isJsonObject() ? meta.getAsJsonObject().get("sizes") : null;

            if (sizes != null && sizes.isJsonObject())
            {
                for (String size : new String[]{"gallery", "medium", "thumb_356x200"})
                {
                    JsonElement found = sizes.getAsJsonObject().get(size);
                    if (found != null && found.isJsonObject() && found.getAsJsonObject().has("url"))
                    {
                        article.setImage_url(found.getAsJsonObject().get("url").getAsString());
                        break;
                    }
                }
            }

            // Of the fields read from here on, only hsk_level is optional.
            String title = String.valueOf(GeneralUtils.fromHtml(object.get("title").getAsString()));
            String content = object.get("content").getAsString();
            String date = object.get("date").getAsString();
            // hsk_level may be absent or JSON null; both cases, and the empty string, end up
            // stored as "0".
            String hsk_level = object.get("hsk_level") != null && !object.get("hsk_level").isJsonNull() ? object.get("hsk_level").getAsString() : null;

            // The server text is treated as simplified Chinese, and ChineseUtils derives the
            // traditional variants from it.
            article.setTitle_traditional(ChineseUtils.toTraditional(title));
            article.setContent_traditional(ChineseUtils.toTraditional(content));
            article.setTitle_simplified(title);
            article.setContent_simplified(content);
            article.setDate_day(GeneralUtils.getDay(date));
            article.setDate_short_month(GeneralUtils.getMonth(date));
            article.setTitle_english(String.valueOf(GeneralUtils.fromHtml(object.get("title_english").getAsString())));
            article.setHsk_level((hsk_level != null && !hsk_level.equals("")) ? hsk_level : "0");
            article.setDate(date);
            article.setPost_link(object.get("link").getAsString());
            article.setKeywords(object.get("keywords").getAsString());
            article.setGrammar(object.get("grammar_points").getAsString());
            article.setIdioms(object.get("idioms").getAsString());
            article.setUid(object.get("ID").getAsString());
            article.setCategories(TextUtils.join("|", categories));
            article.setShort_description(String.valueOf(GeneralUtils.fromHtml(content)));

            (categories.contains("55") ? samples : others).add(article);
        }

        samples.addAll(others);
        return samples;
    }

    // Static Methods
    public static boolean isSyncing()
    {
        return GetArticlePosts.isSyncing;
    }

    /**
     * The callback stored here is consumed by the next completion or offline notice of whichever
     * request comes first, filtered or not, and is then null again.
     */
    public static void setTempCallback(ArticlesCallback tempCallback)
    {
        GetArticlePosts.tempCallback = tempCallback;
    }
}
