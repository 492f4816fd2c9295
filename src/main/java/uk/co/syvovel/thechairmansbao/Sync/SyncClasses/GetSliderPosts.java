/*
 * Refreshes the featured-post slider: downloads the featured category's posts, replaces the
 * SliderCache table with them and reports the list. Two static fields are shared by all instances:
 * isSyncing tells other code that a request is in flight, and tempCallback lets a caller that
 * arrives during a sync be told its outcome once. Each outcome goes to both tempCallback, which is
 * then cleared, and the callback passed to getSliders. There is a single request with no retry;
 * parsing and the database write happen on a separate thread, and success is posted to the main
 * thread.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.luhuiguo.chinese.ChineseUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.syvovel.thechairmansbao.Database.Sugar.SliderCache;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class GetSliderPosts {

    /**
     * noInternetConnection is used only when the device is offline at the start; every other
     * outcome goes through onFinished, whose list is null on failure.
     */
    public interface SliderCallback {
        void noInternetConnection();
        void onFinished(boolean successful, List<SliderCache> list);
    }

    /**
     * Static, so a registration made through any instance is honoured by whichever sync finishes
     * next; it is cleared after one use.
     */
    private static SliderCallback tempCallback = null;
    /**
     * Set true on entry and cleared either at once when offline or as soon as the response
     * arrives, before parsing begins, so it covers only the network phase.
     */
    private static boolean isSyncing = false;

    /**
     * The callback may be null. isSyncing is not consulted here, so callers decide whether to
     * start a new sync or register with setTempCallback.
     */
    public void getSliders(final SliderCallback sliderCallback) {
        isSyncing = true;

        if(GeneralUtils.isOnline(TCBApplication.getContext())) {
            new background(sliderCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            isSyncing = false;

            // A pending tempCallback is also given the offline result, so a caller registered
            // against a running sync still hears back.
            if(tempCallback != null) {
                tempCallback.noInternetConnection();
                tempCallback = null;
            }

            if (sliderCallback != null) {
                sliderCallback.noInternetConnection();
            }
        }
    }

    /**
     * Builds the request for featured posts; it is reached only through the background task.
     */
    private void getSliderPages(final SliderCallback sliderCallback) {
        Ion.with(TCBApplication.getContext())
                .load("http://www.newsreader.example/wp-json/posts?filter[category_name]=featured")
                .noCache()
                .as(JsonElement.class)
                .setCallback(new FutureCallback<JsonElement>() {
                    @Override
                    public void onCompleted(Exception e, final JsonElement result) {
                        // Cleared before the result is checked, so isSyncing is already false
                        // while the posts are being parsed and saved.
                        isSyncing = false;

                        // Any non-null JSON array counts as success. An empty array replaces the
                        // cache with nothing and reports an empty list.
                        if(e == null && result != null && result.isJsonArray()) {
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    // A post without a field that parseResults reads (or with it
                                    // null) fails the sync; the cached sliders stay.
                                    List<SliderCache> parsed = null;
                                    try {
                                        parsed = parseResults(result.getAsJsonArray());
                                    } catch (RuntimeException ignored) {
                                    }
                                    final List<SliderCache> res = parsed;

                                    // Notify that the slider has been updated.
                                    android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // tempCallback is read on the main thread at delivery
                                            // time, so a callback registered after the request
                                            // began is still notified.
                                            if(tempCallback != null) {
                                                tempCallback.onFinished(res != null, res);
                                                tempCallback = null;
                                            }

                                            if (sliderCallback != null) {
                                                sliderCallback.onFinished(res != null, res);
                                            }
                                        }
                                    };
                                    mainHandler.post(myRunnable);
                                }
                            });
                            thread.start();
                        } else {
                            // The failure is reported straight from the Ion callback, not through
                            // the main-looper post used on success.
                            if(tempCallback != null) {
                                tempCallback.onFinished(false, null);
                                tempCallback = null;
                            }

                            if (sliderCallback != null) {
                                sliderCallback.onFinished(false, null);
                            }
                        }
                    }
                });
    }

    /**
     * Turns each post into a SliderCache, then replaces the table with saveInTx. The database is
     * touched only after every post has been built.
     */
    private List<SliderCache> parseResults(JsonArray jsonArray) {
        List<SliderCache> sliders = new ArrayList<>();

        for(JsonElement jsonElement : jsonArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            SliderCache sliderCache = new SliderCache();
            ArrayList<String> categories = new ArrayList<>();

            // Image selection uses the same guarded walk and the gallery, medium, thumb_356x200
            // order as the single-article parser; with no match, image_url stays unset.
            if (jsonObject.has("featured_image") && jsonObject.get("featured_image").isJsonObject() && jsonObject.get("featured_image").getAsJsonObject().has("attachment_meta") && jsonObject.get("featured_image").getAsJsonObject().get("attachment_meta").isJsonObject() && jsonObject.get("featured_image").getAsJsonObject().get("attachment_meta").getAsJsonObject().has("sizes") && jsonObject.get("featured_image").getAsJsonObject().get("attachment_meta").getAsJsonObject().get("sizes").isJsonObject()) {
                JsonObject sizes = jsonObject.get("featured_image").getAsJsonObject().get("attachment_meta").getAsJsonObject().get("sizes").getAsJsonObject();

                if (sizes.has("gallery") && sizes.get("gallery").isJsonObject() && sizes.get("gallery").getAsJsonObject().has("url")) {
                    sliderCache.setImage_url(sizes.get("gallery").getAsJsonObject().get("url").getAsString());
                } else if (sizes.has("medium") && sizes.get("medium").isJsonObject() && sizes.get("medium").getAsJsonObject().has("url")) {
                    sliderCache.setImage_url(sizes.get("medium").getAsJsonObject().get("url").getAsString());
                } else if (sizes.has("thumb_356x200") && sizes.get("thumb_356x200").isJsonObject() && sizes.get("thumb_356x200").getAsJsonObject().has("url")) {
                    sliderCache.setImage_url(sizes.get("thumb_356x200").getAsJsonObject().get("url").getAsString());
                }
            }

            for (JsonElement category : jsonObject.get("categories").getAsJsonArray()) {
                categories.add(category.getAsString());
            }

            sliderCache.setTitle_traditional(ChineseUtils.toTraditional(String.valueOf(GeneralUtils.fromHtml(jsonObject.get("title").getAsString()))));
            sliderCache.setContent_traditional(ChineseUtils.toTraditional(jsonObject.get("content").getAsString()));
            sliderCache.setTitle_simplified(String.valueOf(GeneralUtils.fromHtml(jsonObject.get("title").getAsString())));
            sliderCache.setContent_simplified(jsonObject.get("content").getAsString());
            sliderCache.setTitle_english(String.valueOf(GeneralUtils.fromHtml(jsonObject.get("title_english").getAsString())));
            // hsk_level is the one optional text field. Absent, JSON null or an empty string all
            // store "0": "" stores "0" while "3" stores "3".
            sliderCache.setHsk_level((jsonObject.get("hsk_level") != null && !jsonObject.get("hsk_level").isJsonNull() && !jsonObject.get("hsk_level").getAsString().equals("")) ? jsonObject.get("hsk_level").getAsString() : "0");
            sliderCache.setDate(jsonObject.get("date").getAsString());
            // Day and short month are derived by GeneralUtils from the same raw date string stored
            // above.
            sliderCache.setDate_day(GeneralUtils.getDay(jsonObject.get("date").getAsString()));
            sliderCache.setDate_short_month(GeneralUtils.getMonth(jsonObject.get("date").getAsString()));
            sliderCache.setPost_link(jsonObject.get("link").getAsString());
            sliderCache.setKeywords(jsonObject.get("keywords").getAsString());
            sliderCache.setGrammar(jsonObject.get("grammar_points").getAsString());
            sliderCache.setIdioms(jsonObject.get("idioms").getAsString());
            sliderCache.setUid(jsonObject.get("ID").getAsString());
            sliderCache.setCategories(TextUtils.join("|", categories));
            // The short description is the full content passed through fromHtml, while the content
            // fields keep the raw markup.
            sliderCache.setShort_description(String.valueOf(GeneralUtils.fromHtml(jsonObject.get("content").getAsString())));

            sliders.add(sliderCache);
        }

        // Save to db.
        SliderCache.deleteAll(SliderCache.class);
        SliderCache.saveInTx(sliders);

        return sliders;
    }

    /**
     * True only between the start of getSliders and the arrival of the response or the offline
     * check, not during parsing.
     */
    public static boolean isSyncing() {
        return isSyncing;
    }

    /**
     * Registers a one-shot listener for the next outcome of any sync; a second call before then
     * replaces the first, which is then never notified.
     */
    public static void setTempCallback(SliderCallback tempCallback) {
        GetSliderPosts.tempCallback = tempCallback;
    }

    /**
     * Starts the Ion request from the thread pool; the request itself is asynchronous, so the task
     * ends at once.
     */
    private class background extends AsyncTask<String, Void, String> {
        private SliderCallback sliderCallback;

        public background(SliderCallback sliderCallback) {
            this.sliderCallback = sliderCallback;
        }

        @Override
        protected String doInBackground(String... params) {
            getSliderPages(sliderCallback);
            return null;
        }
    }

}
