/*
 * Fetches one page of posts filtered by search text, category and HSK level, then a second list
 * from one fixed category, and reports both lists merged with the second list first. getArticles
 * checks connectivity and starts an AsyncTask whose background step only builds the first URL and
 * hands it to Ion. Ion's callback chains into downloadSampleArticles, which merges the lists,
 * optionally replaces the ArticleSampleCache table and reports the result. The static isSyncing
 * flag and the one-shot tempCallback are shared by every instance: the flag marks an unfiltered
 * fetch in progress, and tempCallback hears the next outcome alongside the per-call callback
 * before it is cleared.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;
import android.text.Html;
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

import uk.co.syvovel.thechairmansbao.Database.Sugar.ArticleSampleCache;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class GetArticleSamplePosts
{
    //Callback Interface
    public interface ArticlesCallback
    {
        void onFinished(boolean successful, List<ArticleSampleCache> articles);

        void noNetworkConnection();
    }


    // Fields
    private static ArticlesCallback tempCallback = null;
    /**
     * Shared by all instances and read through isSyncing(); it is cleared when the device is
     * offline, when the first request fails, or when the second response arrives, whatever that
     * response holds.
     */
    private static boolean isSyncing = false;


    // Asynchronously download stories to parse
    public void getArticles(String query, String category, String hsk_level, String page, boolean shouldSave, ArticlesCallback articlesCallback)
    {
        // Only an unfiltered request counts as a sync: category null or "All Categories" with
        // hsk_level null gives true, while hsk_level "Level 3" gives false. A filtered call also
        // overwrites a true value left by an earlier call.
        isSyncing = (category == null || category.equals("All Categories")) && (hsk_level == null || hsk_level.equals("All HSKs"));

        if (GeneralUtils.isOnline(TCBApplication.getContext()))
        {
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            new background(query, category, hsk_level, page, shouldSave, articlesCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            isSyncing = false;
            // tempCallback is told first and then nulled, so it hears one outcome; the per-call
            // callback is always told.
            if (tempCallback != null)
            {
                tempCallback.noNetworkConnection();
                tempCallback = null;
            }
            articlesCallback.noNetworkConnection();
        }
    }

    /**
     * doInBackground returns as soon as the Ion request is queued, so results arrive through Ion's
     * callback and never through onPostExecute.
     */
    private class background extends AsyncTask<String, Void, String>
    {

        private String query = "";
        private String category, hsk_level, page;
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
            downloadArticles(query, category, hsk_level, page, shouldSave, articlesCallback);

            return null;
        }
    }


    // Download and parse the posts
    private void downloadArticles(String query, String category, String hsk_level, String page, boolean shouldSave, final ArticlesCallback articlesCallback)
    {
        String url = "http://www.reader-app.example/wp-json/posts";

        // page and query are placed into the URL as given, with no encoding; page "2" and query ""
        // give "?page=2&filter[s]=" on the base path.
        if (category == null || category.equals("All Categories"))
            url = String.format("%s?page=%s&filter[s]=%s", url, page, query);
        else
        {
            url = String.format("%s?filter[category_name]=%s&page=%s&filter[s]=%s", url, category, page, query);
        }

        // Maps the spinner label to the value the hsk parameter takes; "6%2B" is the
        // percent-encoded plus sign, so the server does not read it as a space. A label that
        // matches no case keeps the default "1".
        if (hsk_level != null && !hsk_level.equals("All HSKs"))
        {
            String hsk = "1";
            switch (hsk_level)
            {
                case "Level 1":
                    hsk = "1";
                    break;
                case "Level 2":
                    hsk = "2";
                    break;
                case "Level 3":
                    hsk = "3";
                    break;
                case "Level 4":
                    hsk = "4";
                    break;
                case "Level 5":
                    hsk = "5";
                    break;
                case "Level 6":
                    hsk = "6";
                    break;
                case "Level 6+":
                    hsk = "6%2B";
                    break;
            }

            url = String.format("%s&hsk=%s", url, hsk);
        }

        // A transport exception, a null body or a body that is not a JSON array all count as
        // failure and end the sync without the second request.
        Ion.with(TCBApplication.getContext()).
                load(url)
                .noCache()
                .as(JsonElement.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonElement>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<JsonElement> result)
                    {
                        // The sync stays under way while the second request runs.
                        if (e == null && result.getResult() != null && result.getResult().isJsonArray())
                            downloadSampleArticles(parseResults(result.getResult().getAsJsonArray()), shouldSave, articlesCallback);
                        else
                        {
                            isSyncing = false;
                            if (tempCallback != null)
                            {
                                tempCallback.onFinished(false, null);
                                tempCallback = null;
                            }
                            articlesCallback.onFinished(false, null);
                        }
                    }
                });
    }

    /**
     * Fetches the fixed category and puts its parsed posts ahead of res, the list from the first
     * request. Success or failure here decides what both callbacks receive.
     */
    private void downloadSampleArticles(final List<ArticleSampleCache> res, boolean shouldSave, final ArticlesCallback articlesCallback)
    {
        String url = "http://www.reader-app.example/wp-json/posts";

        String category_id = "ffggfff";

        url = String.format("%s?filter[category_name]=%s", url, category_id);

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
                        // Cleared before either branch, so isSyncing() is already false when the
                        // callbacks run.
                        isSyncing = false;

                        if (e == null && result.getResult() != null && result.getResult().isJsonArray())
                        {
                            // Order is the fixed-category posts first, then the first request's
                            // posts: two sample posts and ten page posts give twelve entries, with
                            // the samples at index 0 and 1.
                            List<ArticleSampleCache> final_res = new ArrayList<>();
                            final_res.addAll(parseResults(result.getResult().getAsJsonArray()));
                            final_res.addAll(res);

                            if (shouldSave)
                            {
                                // The table is emptied and refilled only after both requests
                                // succeed, so a failed sync leaves the old cache untouched. With
                                // shouldSave false, nothing is written.
                                ArticleSampleCache.deleteAll(ArticleSampleCache.class);
                                ArticleSampleCache.saveInTx(final_res);
                            }

                            if (tempCallback != null)
                            {
                                tempCallback.onFinished(true, final_res);
                                tempCallback = null;
                            }

                            articlesCallback.onFinished(true, final_res);
                        }
                        else
                        {
                            if (tempCallback != null)
                            {
                                tempCallback.onFinished(false, null);
                                tempCallback = null;
                            }

                            articlesCallback.onFinished(false, null);
                        }
                    }
                });
    }

    /**
     * Makes two passes over the same array. The first keeps posts whose categories include "55",
     * the second keeps the rest, so those posts come first and server order holds within each
     * group: categories [3,55], [7], [55] give the order first, third, second. A post missing
     * categories, title, content, date, title_english, link, keywords, grammar_points, idioms or
     * ID makes getAsString or getAsJsonArray throw.
     */
    private List<ArticleSampleCache> parseResults(JsonArray jsonArray)
    {
        List<ArticleSampleCache> articles = new ArrayList<>();

        for (JsonElement child : jsonArray)
        {
            JsonObject object = child.getAsJsonObject();

            ArticleSampleCache article = new ArticleSampleCache();

            ArrayList<String> categories = new ArrayList<>();

            for (JsonElement element : object.get("categories").getAsJsonArray())
            {
                categories.add(element.getAsString());
            }

            if (categories.contains("55"))
            {
                // Every level of featured_image.attachment_meta.sizes is checked for presence and
                // object type, so a post without an image keeps a null image URL instead of
                // throwing.
                if (object.has("featured_image") && object.get("featured_image").isJsonObject() && object.get("featured_image").getAsJsonObject().has("attachment_meta") && object.get("featured_image").getAsJsonObject().get("attachment_meta").isJsonObject() && object.get("featured_image").getAsJsonObject().get("attachment_meta").getAsJsonObject().has("sizes") && object.get("featured_image").getAsJsonObject().get("attachment_meta").getAsJsonObject().get("sizes").isJsonObject())
                {
                    JsonObject sizes = object.get("featured_image").getAsJsonObject().get("attachment_meta").getAsJsonObject().get("sizes").getAsJsonObject();

                    // Image sizes are tried in the order gallery, medium, thumb_356x200; the first
                    // one that has a url wins.
                    if (sizes.has("gallery") && sizes.get("gallery").isJsonObject() && sizes.get("gallery").getAsJsonObject().has("url"))
                        article.setImage_url(sizes.get("gallery").getAsJsonObject().get("url").getAsString());
                    else if (sizes.has("medium") && sizes.get("medium").isJsonObject() && sizes.get("medium").getAsJsonObject().has("url"))
                        article.setImage_url(sizes.get("medium").getAsJsonObject().get("url").getAsString());
                    else if (sizes.has("thumb_356x200") && sizes.get("thumb_356x200").isJsonObject() && sizes.get("thumb_356x200").getAsJsonObject().has("url"))
                        article.setImage_url(sizes.get("thumb_356x200").getAsJsonObject().get("url").getAsString());
                }

                // The Traditional text is converted from the Simplified source. Titles pass
                // through Html.fromHtml to strip markup, content is stored with its HTML, and the
                // short description is the content with markup stripped.
                article.setTitle_traditional(ChineseUtils.toTraditional(String.valueOf(Html.fromHtml(object.get("title").getAsString()))));
                article.setContent_traditional(ChineseUtils.toTraditional(object.get("content").getAsString()));
                article.setTitle_simplified(String.valueOf(Html.fromHtml(object.get("title").getAsString())));
                article.setContent_simplified(object.get("content").getAsString());
                article.setDate_day(GeneralUtils.getDay(object.get("date").getAsString()));
                article.setDate_short_month(GeneralUtils.getMonth(object.get("date").getAsString()));
                article.setTitle_english(String.valueOf(Html.fromHtml(object.get("title_english").getAsString())));
                // An hsk_level that is absent, JSON null or empty is stored as "0".
                article.setHsk_level((object.get("hsk_level") != null && !object.get("hsk_level").isJsonNull() && !object.get("hsk_level").getAsString().equals("")) ? object.get("hsk_level").getAsString() : "0");
                article.setDate(object.get("date").getAsString());
                article.setPost_link(object.get("link").getAsString());
                article.setKeywords(object.get("keywords").getAsString());
                article.setGrammar(object.get("grammar_points").getAsString());
                article.setIdioms(object.get("idioms").getAsString());
                article.setUid(object.get("ID").getAsString());
                // Category ids are joined with "|", so [3,55] is stored as "3|55".
                article.setCategories(TextUtils.join("|", categories));
                article.setShort_description(String.valueOf(Html.fromHtml(object.get("content").getAsString())));

                articles.add(article);
            }
        }

        // Second pass: the same field mapping, kept only for posts whose categories do not include
        // "55".
        for (JsonElement child : jsonArray)
        {
            JsonObject object = child.getAsJsonObject();

            ArticleSampleCache article = new ArticleSampleCache();

            ArrayList<String> categories = new ArrayList<>();

            for (JsonElement element : object.get("categories").getAsJsonArray())
            {
                categories.add(element.getAsString());
            }

            if (!categories.contains("55"))
            {
                if (object.has("featured_image") && object.get("featured_image").isJsonObject() && object.get("featured_image").getAsJsonObject().has("attachment_meta") && object.get("featured_image").getAsJsonObject().get("attachment_meta").isJsonObject() && object.get("featured_image").getAsJsonObject().get("attachment_meta").getAsJsonObject().has("sizes") && object.get("featured_image").getAsJsonObject().get("attachment_meta").getAsJsonObject().get("sizes").isJsonObject())
                {
                    JsonObject sizes = object.get("featured_image").getAsJsonObject().get("attachment_meta").getAsJsonObject().get("sizes").getAsJsonObject();

                    if (sizes.has("gallery") && sizes.get("gallery").isJsonObject() && sizes.get("gallery").getAsJsonObject().has("url"))
                        article.setImage_url(sizes.get("gallery").getAsJsonObject().get("url").getAsString());
                    else if (sizes.has("medium") && sizes.get("medium").isJsonObject() && sizes.get("medium").getAsJsonObject().has("url"))
                        article.setImage_url(sizes.get("medium").getAsJsonObject().get("url").getAsString());
                    else if (sizes.has("thumb_356x200") && sizes.get("thumb_356x200").isJsonObject() && sizes.get("thumb_356x200").getAsJsonObject().has("url"))
                        article.setImage_url(sizes.get("thumb_356x200").getAsJsonObject().get("url").getAsString());
                }

                article.setTitle_traditional(ChineseUtils.toTraditional(String.valueOf(Html.fromHtml(object.get("title").getAsString()))));
                article.setContent_traditional(ChineseUtils.toTraditional(object.get("content").getAsString()));
                article.setTitle_simplified(String.valueOf(Html.fromHtml(object.get("title").getAsString())));
                article.setContent_simplified(object.get("content").getAsString());
                article.setDate_day(GeneralUtils.getDay(object.get("date").getAsString()));
                article.setDate_short_month(GeneralUtils.getMonth(object.get("date").getAsString()));
                article.setTitle_english(String.valueOf(Html.fromHtml(object.get("title_english").getAsString())));
                article.setHsk_level((object.get("hsk_level") != null && !object.get("hsk_level").isJsonNull() && !object.get("hsk_level").getAsString().equals("")) ? object.get("hsk_level").getAsString() : "0");
                article.setDate(object.get("date").getAsString());
                article.setPost_link(object.get("link").getAsString());
                article.setKeywords(object.get("keywords").getAsString());
                article.setGrammar(object.get("grammar_points").getAsString());
                article.setIdioms(object.get("idioms").getAsString());
                article.setUid(object.get("ID").getAsString());
                article.setCategories(TextUtils.join("|", categories));
                article.setShort_description(String.valueOf(Html.fromHtml(object.get("content").getAsString())));

                articles.add(article);
            }
        }

        return articles;
    }

    // Static Methods
    public static boolean isSyncing()
    {
        // Reflects only the shared static flag, so it reports a sync started by any instance.
        return GetArticleSamplePosts.isSyncing;
    }

    public static void setTempCallback(ArticlesCallback tempCallback)
    {
        // A later call replaces an earlier listener that has not yet fired, and any outcome from
        // any instance clears it after one notification.
        GetArticleSamplePosts.tempCallback = tempCallback;
    }

}
