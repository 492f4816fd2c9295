/*
 * Runs the article screen's network refresh: syncAll starts up to four independent downloads
 * (articles, sample articles, bookmarks, sliders) and joins them through shared completion flags,
 * handing the combined lists to one ArticleDataCallback. The callback that finds all four flags
 * set builds the result. For the unfiltered first page it first replaces the stored article cache
 * on a background thread and then reports on the main thread. The isSyncing queries and
 * temp-callback setters let a screen observe, or attach to, syncs already running in the sync
 * classes.
 */
package uk.co.syvovel.thechairmansbao.Sync.Helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import uk.co.syvovel.thechairmansbao.Database.Sugar.ArticleCache;
import uk.co.syvovel.thechairmansbao.Database.Sugar.BookmarkedArticles;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SliderCache;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.GetArticlePosts;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.GetBookmarks;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.GetSliderPosts;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

/**
 * Holds only static methods and no state of its own; the state of each syncAll call lives in the
 * locals captured by its anonymous callbacks.
 */
public class ArticleSyncHelper {

    /**
     * Receives either the joined result of syncAll or a single forwarded result from a temp
     * callback; any list slot may be null, which stands for empty, failed or not part of that
     * delivery.
     */
    public interface ArticleDataCallback{
        void onFinished(List<SliderCache> sliders, List<ArticleCache> articles, List<BookmarkedArticles> bookmarks);

        /**
         * May be called more than once for one syncAll, once by each sub-sync that reports no
         * network, and it may be called without any onFinished following.
         */
        void noNetworkConnection();
    }

    /**
     * Finds out if the specific articles are currently being synced
     */
    public static boolean isSyncing(String current_category, String current_hsk_level){

        // A slider sync counts as syncing for any filter, but an article sync counts only when the
        // screen shows the unfiltered list, where null also counts as unfiltered. Example:
        // category "Business" with only an article sync running gives false, while a null category
        // and null level give true.
        return GetSliderPosts.isSyncing() || (GetArticlePosts.isSyncing() && (current_category == null || current_category.equals("All Categories")) && (current_hsk_level == null || current_hsk_level.equals("All HSKs")));
    }

    /**
     * Finds out if the sliders are currently being synced
     */
    public static boolean isSyncingSlider(){
        return GetSliderPosts.isSyncing();
    }

    /**
     * Finds out if the articles are currently being synced
     */
    public static boolean isSyncingArticles(){
        return GetArticlePosts.isSyncing();
    }

    /**
     * Ready to sync everything necessary
     */
    public static void syncAll(final boolean shouldSyncSliders, final String category, final String hsk_level, final String page, final ArticleDataCallback callback){
        // When offline, none of the sub-syncs is started and only noNetworkConnection is reported.
        if(GeneralUtils.isOnline(TCBApplication.getContext())) {

            // all_articles is filled at join time with the sample articles first, then the regular
            // page; the other lists collect each sub-sync's result as it arrives.
            final List<ArticleCache> all_articles = new ArrayList<>();
            final List<ArticleCache> final_sample_articles = new ArrayList<>();
            final List<ArticleCache> final_articles = new ArrayList<>();
            final List<BookmarkedArticles> final_bookmarks = new ArrayList<>();
            final List<SliderCache> final_sliders = new ArrayList<>();
            // One-element arrays let the anonymous callbacks change these flags, since captured
            // locals must be final. Each flag marks that its sub-sync has reported.
            final boolean[] sampleArticlesFinished = {false};
            final boolean[] articlesFinished = {false};
            final boolean[] bookmarksFinished = {false};
            final boolean[] slidersFinished = {false};
            // Set only by a successful article sync: a failed or unreachable one leaves the cached
            // articles as they are.
            final boolean[] articlesSuccessful = {false};

            // Sync Articles
            syncArticles(false, category, hsk_level, page, new GetArticlePosts.ArticlesCallback() {
                @Override
                public void onFinished(boolean articles_successful, List<ArticleCache> articles) {
                    articlesFinished[0] = true;
                    articlesSuccessful[0] = articles_successful;
                    final_articles.addAll(articles);
                    // Join check: this callback runs the join only if the other three sub-syncs
                    // have already reported. Example: for a subscriber with shouldSyncSliders
                    // false, the sample and slider flags start true, so the join fires in
                    // whichever of articles or bookmarks reports second.
                    if(sampleArticlesFinished[0] && slidersFinished[0] && bookmarksFinished[0]){
                        // Only a successful sync of the unfiltered first page ("0", all
                        // categories, all HSK levels) replaces the whole ArticleCache table.
                        // Failed, filtered or later pages are handed back without being stored.
                        if(articlesSuccessful[0] && page.equals("0") && category.equals("All Categories") && hsk_level.equals("All HSKs")) {
                            // Delete-and-save runs off the caller's thread, and the callback is
                            // then posted to the main looper, so in this branch onFinished arrives
                            // on the main thread after the table has been rewritten with the
                            // sample plus regular articles.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    all_articles.addAll(final_sample_articles);
                                    all_articles.addAll(final_articles);
                                    ArticleCache.deleteAll(ArticleCache.class);
                                    // saveInTx writes the whole merged list in one transaction.
                                    ArticleCache.saveInTx(all_articles);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Empty lists are reported as null; the bookmarks slot
                                            // uses the inverted test but follows the same rule.
                                            callback.onFinished(final_sliders.size() == 0 ? null : final_sliders,
                                                    all_articles.size() == 0 ? null : all_articles,
                                                    final_bookmarks.size() != 0 ? final_bookmarks : null);
                                        }
                                    });
                                }
                            });
                            thread.start();
                        }else{
                            // The lists are merged and reported directly, on whatever thread
                            // delivered this callback, with no database write.
                            all_articles.addAll(final_sample_articles);
                            all_articles.addAll(final_articles);
                            callback.onFinished(final_sliders.size() == 0 ? null : final_sliders,
                                    all_articles.size() == 0 ? null : all_articles,
                                    final_bookmarks.size() != 0 ? final_bookmarks : null);
                        }
                    }
                }

                @Override
                public void noNetworkConnection() {
                    articlesFinished[0] = true;
                    // The other flags are not checked, so after a no-network report onFinished
                    // fires only if a later-finishing sync closes the join, without storing.
                    callback.noNetworkConnection();
                }
            });

            // Sample articles are fetched only for non-subscribers and only for the first page;
            // page is compared as the string "0".
            if(!AccountSyncUtils.isSubscribed() && page.equals("0")){
                // Sync Sample Articles only if they are not subscribed
                syncSampleArticles(false, hsk_level, page, new GetArticlePosts.ArticlesCallback() {
                    @Override
                    public void onFinished(boolean articles_successful, List<ArticleCache> articles) {
                        sampleArticlesFinished[0] = true;
                        final_sample_articles.addAll(articles);
                        if(articlesFinished[0] && slidersFinished[0] && bookmarksFinished[0]){
                            // Same join as in the article callback; it is repeated in each of the
                            // four callbacks because any of them may be the last to arrive.
                            if(articlesSuccessful[0] && page.equals("0") && category.equals("All Categories") && hsk_level.equals("All HSKs")) {
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        all_articles.addAll(final_sample_articles);
                                        all_articles.addAll(final_articles);
                                        ArticleCache.deleteAll(ArticleCache.class);
                                        ArticleCache.saveInTx(all_articles);
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinished(final_sliders.size() == 0 ? null : final_sliders,
                                                        all_articles.size() == 0 ? null : all_articles,
                                                        final_bookmarks.size() != 0 ? final_bookmarks : null);
                                            }
                                        });
                                    }
                                });
                                thread.start();
                            }else{
                                all_articles.addAll(final_sample_articles);
                                all_articles.addAll(final_articles);
                                callback.onFinished(final_sliders.size() == 0 ? null : final_sliders,
                                        all_articles.size() == 0 ? null : all_articles,
                                        final_bookmarks.size() != 0 ? final_bookmarks : null);
                            }
                        }
                    }

                    @Override
                    public void noNetworkConnection() {
                        sampleArticlesFinished[0] = true;
                        callback.noNetworkConnection();
                    }
                });
            }else{
                // Pre-set so the join does not wait for a sync that was never started.
                sampleArticlesFinished[0] = true;
            }
            // Loads the bookmarks
            syncBookmarks(new GetBookmarks.BookmarksCallback() {
                @Override
                public void onFinished(boolean bookmarks_successful, List<BookmarkedArticles> bookmarks) {
                    bookmarksFinished[0] = true;
                    // A null or empty bookmark result adds nothing, so the join then reports null
                    // bookmarks.
                    if (bookmarks != null && bookmarks.size() > 0) {
                        final_bookmarks.addAll(bookmarks);
                    }
                    if(sampleArticlesFinished[0] && slidersFinished[0] && articlesFinished[0]){
                        if(articlesSuccessful[0] && page.equals("0") && category.equals("All Categories") && hsk_level.equals("All HSKs")) {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    all_articles.addAll(final_sample_articles);
                                    all_articles.addAll(final_articles);
                                    ArticleCache.deleteAll(ArticleCache.class);
                                    ArticleCache.saveInTx(all_articles);
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFinished(final_sliders.size() == 0 ? null : final_sliders,
                                                    all_articles.size() == 0 ? null : all_articles,
                                                    final_bookmarks.size() != 0 ? final_bookmarks : null);
                                        }
                                    });
                                }
                            });
                            thread.start();
                        }else{
                            all_articles.addAll(final_sample_articles);
                            all_articles.addAll(final_articles);
                            callback.onFinished(final_sliders.size() == 0 ? null : final_sliders,
                                    all_articles.size() == 0 ? null : all_articles,
                                    final_bookmarks.size() != 0 ? final_bookmarks : null);
                        }
                    }
                }

                @Override
                public void noNetworkConnection() {
                    // Like the other no-network handlers, this marks its own sub-sync done and
                    // forwards the report without checking the others.
                    bookmarksFinished[0] = true;
                    callback.noNetworkConnection();
                }
            });

            // Sliders are fetched only when the caller asks for them; otherwise the flag is
            // pre-set below.
            if(shouldSyncSliders) {
                // Loads the sliders
                syncSliderPosts(new GetSliderPosts.SliderCallback() {
                    @Override
                    public void onFinished(boolean sliders_successful, List<SliderCache> sliders) {
                        slidersFinished[0] = true;
                        if (sliders != null && sliders.size() > 0) {
                            final_sliders.addAll(sliders);
                        }
                        if(sampleArticlesFinished[0] && bookmarksFinished[0] && articlesFinished[0]){
                            if(articlesSuccessful[0] && page.equals("0") && category.equals("All Categories") && hsk_level.equals("All HSKs")) {
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        all_articles.addAll(final_sample_articles);
                                        all_articles.addAll(final_articles);
                                        ArticleCache.deleteAll(ArticleCache.class);
                                        ArticleCache.saveInTx(all_articles);
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onFinished(final_sliders.size() == 0 ? null : final_sliders,
                                                        all_articles.size() == 0 ? null : all_articles,
                                                        final_bookmarks.size() != 0 ? final_bookmarks : null);
                                            }
                                        });
                                    }
                                });
                                thread.start();
                            }else{
                                all_articles.addAll(final_sample_articles);
                                all_articles.addAll(final_articles);
                                callback.onFinished(final_sliders.size() == 0 ? null : final_sliders,
                                        all_articles.size() == 0 ? null : all_articles,
                                        final_bookmarks.size() != 0 ? final_bookmarks : null);
                            }
                        }
                    }

                    @Override
                    public void noInternetConnection() {
                        slidersFinished[0] = true;
                        callback.noNetworkConnection();
                    }
                });
            }else{
                // Same pre-set as for sample articles, so the join needs no slider result.
                slidersFinished[0] = true;
            }
        }else{
            callback.noNetworkConnection();
        }
    }

    /**
     * Sets a temporary callback to receive the sliders that are being synced in another
     * callback
     */
    public static void setSliderTempCallback(final ArticleDataCallback callback){
        // Wraps the ArticleDataCallback in a SliderCallback registered with GetSliderPosts. A
        // failed sync is reported as null sliders, and the article and bookmark slots are always
        // null. Passing null clears the registration.
        if(callback != null) {
            GetSliderPosts.setTempCallback(new GetSliderPosts.SliderCallback() {
                @Override
                public void onFinished(boolean successful, List<SliderCache> sliders) {
                    callback.onFinished(!successful ? null : sliders, null, null);
                }

                @Override
                public void noInternetConnection() {
                    callback.noNetworkConnection();
                }
            });
        }else{
            GetSliderPosts.setTempCallback(null);
        }
    }

    /**
     * Sets a temporary callback to receive the articles that are being synced in another
     * callback
     */
    public static void setArticleTempCallback(final ArticleDataCallback callback){
        // Same adapter for articles: the result fills only the articles slot, null on failure, and
        // no cache write happens here.
        if(callback != null) {
            GetArticlePosts.setTempCallback(new GetArticlePosts.ArticlesCallback() {
                @Override
                public void onFinished(boolean successful, List<ArticleCache> articles) {
                    callback.onFinished(null, !successful ? null : articles, null);
                }

                @Override
                public void noNetworkConnection() {
                    callback.noNetworkConnection();
                }
            });
        }else{
            GetArticlePosts.setTempCallback(null);
        }
    }

    /**
     * Synchronises only the bookmarks
     */
    private static void syncBookmarks(GetBookmarks.BookmarksCallback callback){
        // Uses a new GetBookmarks instance per call and hands the callback straight through.
        new GetBookmarks().getBookmarks(callback);
    }

    /**
     * Synchronises only the sliders
     */
    private static void syncSliderPosts(GetSliderPosts.SliderCallback callback){

        new GetSliderPosts().getSliders(callback);

    }

    /**
     * Synchronises only the articles
     */
    private static void syncArticles(boolean should_save, String category, String hsk_level, String page, GetArticlePosts.ArticlesCallback callback){

        // The empty first argument is passed as is; category, HSK level, page and the save flag
        // are forwarded unchanged.
        new GetArticlePosts().getArticles("", category, hsk_level, page, should_save, callback);
    }

    /**
     * Synchronises only the sample articles
     */
    private static void syncSampleArticles(boolean should_save, String hsk_level, String page, GetArticlePosts.ArticlesCallback callback){
        // Same request as syncArticles, with the category fixed to "sample".
        new GetArticlePosts().getArticles("", "sample", hsk_level, page, should_save, callback);
    }
}
