/*
 * Uploads a newly saved word to the user's keyword list on the server and returns the
 * server-assigned id to the caller. postWord checks connectivity and queues a background task.
 * That task loads the account username and password and passes them to post, which builds the JSON
 * body and POSTs it with Ion. A rejected or malformed response makes post call itself again until
 * the attempt limit is reached.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class PostWord {

    public PostWord(){}

    /**
     * When offline, the callback fires immediately with a message and the saved word is not
     * touched.
     */
    public void postWord(SavedWord savedWord, DefaultCallback defaultCallback){
        if (GeneralUtils.isOnline(TCBApplication.getContext())) {
            new background(0, savedWord, defaultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // no internet connection
            defaultCallback.onFinished(false, "No internet connection");

        }
    }

    /**
     * Attempts run 0, 1, 2: a failure re-posts while attempt < 2, so three failed requests end
     * with false and an empty message. Each retry rebuilds the body, so the date field reflects
     * the retry time.
     */
    private void post(final int attempt, final SavedWord savedWord, final DefaultCallback defaultCallback, final String username, final String password){
        Calendar c = Calendar.getInstance();
        // The timestamp is the device's current local time in year/month/day hour:minute:second
        // form. PutWord sends a date-only day/month/year string instead.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        JsonObject json = new JsonObject();
        json.addProperty("pinyin", savedWord.getPinyin());
        json.addProperty("simplified", savedWord.getSimplified());
        json.addProperty("traditional", savedWord.getTraditional());
        json.addProperty("english", savedWord.getEnglish());
        json.addProperty("post_id", savedWord.getPost_id());
        json.addProperty("date", df.format(c.getTime()));
        json.addProperty("post", savedWord.getOriginal_article());
        // The server's rating field is filled from getHsk_level.
        json.addProperty("rating", savedWord.getHsk_level());
        // A missing sentence is sent as an empty string; a present one has surrounding whitespace
        // trimmed.
        if (savedWord.getOriginal_sentence() != null){
            json.addProperty("sentence", savedWord.getOriginal_sentence().trim());
        } else {
            json.addProperty("sentence", "");
        }

        // The user id goes in the path, and the credentials go in the query string.
        Ion.with(TCBApplication.getContext())
                .load("POST", String.format("https://www.reader-service.example/wp-json/users/%s/keywords?username=%s&password=%s", AccountSyncUtils.getUserId(), username, password))
                .noCache()
                .setJsonObjectBody(json)
                .as(JsonElement.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonElement>>() {
                    @Override
                    public void onCompleted(final Exception e, final Response<JsonElement> result) {
                        // Success requires HTTP 201 and a non-empty JSON array. On success the
                        // message passed back is not text but the api_id of the first array
                        // element, read as a string. Callers can treat it as the word's server id.
                        if (e == null && result.getHeaders().code() == 201 &&
                                result.getResult() != null && result.getResult().isJsonArray() && result.getResult().getAsJsonArray().size() != 0) {
                            // successful
                            defaultCallback.onFinished(true, result.getResult().getAsJsonArray().get(0).getAsJsonObject().get("api_id").getAsString());

                        } else {
                            // failed
                            if (attempt < 2){
                                // try again
                                post(attempt + 1, savedWord, defaultCallback, username, password);
                            } else {
                                // give up
                                defaultCallback.onFinished(false, "");
                            }
                        }
                    }
                });
    }

    /**
     * Holds the arguments so the background thread can forward them to post unchanged.
     */
    private class background extends AsyncTask<String, Void, String> {

        private int attempt;
        private SavedWord savedWord;
        private DefaultCallback defaultCallback;

        public background(int attempt, SavedWord savedWord, DefaultCallback defaultCallback){
            this.attempt = attempt;
            this.savedWord = savedWord;
            this.defaultCallback = defaultCallback;
        }

        @Override
        protected String doInBackground(String... params) {

            // post is started from this callback only when the credential lookup succeeds.
            // Otherwise the caller gets false with an empty message and no request is made.
            AccountSyncUtils.getAccountDetails(new AccountSyncUtils.DetailsCallback() {
                @Override
                public void onFinished(boolean successful, String username, String password) {
                    if (successful) {
                        post(attempt, savedWord, defaultCallback, username, password);
                    } else {
                        defaultCallback.onFinished(false, "");
                    }
                }
            });

            return null;
        }
    }
}
