/*
 * Refreshes the locally stored list of news categories from a JSON endpoint. The public
 * getCategories checks connectivity, then starts an AsyncTask whose only job is to issue the Ion
 * request. On a 200 response with a JSON array, the body is parsed on a fresh thread, the
 * Categories table is replaced, and the callback hears of success on the main thread. Failed
 * requests are retried until three have been made, after which the callback receives a failure; a
 * null callback just means the result is only written to the database.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.syvovel.thechairmansbao.Database.Sugar.Categories;
import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class GetCategories {

    /**
     * Entry point. When offline it reports "No internet connection" at once without touching the
     * database; otherwise the request starts at attempt 0.
     */
    public void getCategories(final DefaultCallback defaultCallback) {
        if(GeneralUtils.isOnline(TCBApplication.getContext())) {
            new background(0, defaultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (defaultCallback != null) {
                defaultCallback.onFinished(false, "No internet connection");
            }
        }
    }

    /**
     * attempt counts earlier failures. Attempts 0 and 1 trigger a retry with attempt + 1, so a
     * call starting at 0 makes at most three requests before reporting "Failed".
     */
    private void getCategories(final int attempt, final DefaultCallback defaultCallback) {
        Ion.with(TCBApplication.getContext())
                .load("http://www.newsreader.example/wp-json/posts/types/posts/taxonomies/category/terms")
                .noCache()
                .as(JsonElement.class).withResponse()
                .setCallback(new FutureCallback<Response<JsonElement>>() {
                    @Override
                    public void onCompleted(Exception e, final Response<JsonElement> result) {
                        // Success needs no exception, status 200 and a non-null array body;
                        // anything else, including an object body, counts as a failed attempt.
                        if(e == null && result.getHeaders().code() == 200 && result.getResult() != null && result.getResult().isJsonArray()) {
                            // Parsing and the database write run on a separate thread, and the
                            // callback is posted to the main looper only afterwards, so the
                            // callback sees the table already replaced.
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    parseResults(result.getResult().getAsJsonArray());

                                    // Notify that the categories have been updated.
                                    android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if(defaultCallback != null) {
                                                defaultCallback.onFinished(true, "Success");
                                            }
                                        }
                                    };
                                    mainHandler.post(myRunnable);
                                }
                            });
                            thread.start();
                        } else {
                            if (attempt < 2) {
                                getCategories(attempt + 1, defaultCallback);
                            } else {
                                if (defaultCallback != null) {
                                    defaultCallback.onFinished(false, "Failed");
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Builds a Categories row from each array entry, skipping entries whose ID is in invalidCats,
     * then swaps the whole table. Every row is built before deleteAll, so an entry missing ID,
     * name or slug throws before the old rows are removed.
     */
    private void parseResults(JsonArray jsonArray) {
        List<Categories> categories = new ArrayList<>();

        List<String> invalidCats = Arrays.asList("1", "3", "20", "25", "27", "29", "31", "39", "40", "55", "56", "57");

        for(JsonElement jsonElement : jsonArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // IDs are compared as strings: a numeric ID 20 in the JSON reads as "20" through
            // getAsString and matches the list.
            if(!invalidCats.contains(jsonObject.get("ID").getAsString())) {
                Categories category = new Categories();
                // Names go through GeneralUtils.fromHtml before storage; slugs are stored exactly
                // as received.
                category.setCategory(String.valueOf(GeneralUtils.fromHtml(jsonObject.get("name").getAsString())));
                category.setSlug(jsonObject.get("slug").getAsString());
                categories.add(category);
            }
        }

        // Save to db
        Categories.deleteAll(Categories.class);
        Categories.saveInTx(categories);
    }

    /**
     * Only moves the start of the Ion call off the caller's thread; the result arrives through the
     * Ion callback, so doInBackground returns null straight away.
     */
    private class background extends AsyncTask<String, Void, String> {
        private int attempt;
        private DefaultCallback defaultCallback;

        public background(int attempt, DefaultCallback defaultCallback) {
            this.attempt = attempt;
            this.defaultCallback = defaultCallback;
        }

        @Override
        protected String doInBackground(String... params) {
            getCategories(attempt, defaultCallback);
            return null;
        }
    }

}
