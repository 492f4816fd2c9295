/*
 * Pushes the full, edited details of an already-synced word to the server with a JSON PUT. The
 * word is addressed by its stored word id. putWord checks connectivity and starts a background
 * task. That task loads the account credentials and calls put, which sends the body with Ion and
 * retries on failure. On success the callback receives the api_id from the server's reply.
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

public class PutWord {

    public PutWord(){}

    /**
     * The SavedWord must already carry a word id, since put places it in the URL path. Offline,
     * the callback fires immediately and nothing is sent.
     */
    public void putWord(SavedWord savedWord, DefaultCallback defaultCallback){
        if (GeneralUtils.isOnline(TCBApplication.getContext())) {
            new background(0, savedWord, defaultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // no internet connection
            defaultCallback.onFinished(false, "No internet connection");

        }
    }

    /**
     * Retries are immediate recursive calls: attempts 0, 1 and 2 are tried. Only after the third
     * failure does the callback receive false with an empty message.
     */
    private void put(final int attempt, final SavedWord savedWord, final DefaultCallback defaultCallback, final String username, final String password){
        Calendar c = Calendar.getInstance();
        // Only the day is sent, as day/month/year from the device clock. This differs from the
        // date-and-time format PostWord uses.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        JsonObject json = new JsonObject();
        json.addProperty("simplified", savedWord.getSimplified());
        json.addProperty("traditional", savedWord.getTraditional());
        json.addProperty("english", savedWord.getEnglish());
        json.addProperty("pinyin", savedWord.getPinyin());
        json.addProperty("rating", savedWord.getHsk_level());
        // Unlike PostWord, the sentence is sent as stored, without trimming or substituting an
        // empty string.
        json.addProperty("sentence", savedWord.getOriginal_sentence());
        json.addProperty("post", savedWord.getOriginal_article());
        // The PUT body adds fields that the initial POST does not send: comments come from
        // getNotes, plus fchinese, feng and fpinyin.
        json.addProperty("comments", savedWord.getNotes());
        json.addProperty("fchinese", savedWord.getFchinese());
        json.addProperty("feng", savedWord.getFeng());
        json.addProperty("fpinyin", savedWord.getFpinyin());
        json.addProperty("post_id", savedWord.getPost_id());
        json.addProperty("date", df.format(c.getTime()));
        // The user id and the word id go in the path, and the credentials go in the query string.
        Ion.with(TCBApplication.getContext())
                .load("PUT", String.format("https://www.reader-service.example/wp-json/users/%s/keywords/%s?username=%s&password=%s", AccountSyncUtils.getUserId(), savedWord.getWord_id(), username, password))
                .noCache()
                .setJsonObjectBody(json)
                .as(JsonElement.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonElement>>() {
                    @Override
                    public void onCompleted(final Exception e, final Response<JsonElement> result) {
                        // Success needs HTTP 201 and a non-empty JSON array. The api_id of the
                        // first element is returned as the callback message, so callers can read
                        // the server id from it.
                        if (e == null && result.getHeaders().code() == 201 &&
                                result.getResult() != null && result.getResult().isJsonArray() && result.getResult().getAsJsonArray().size() != 0) {
                            // successful
                            defaultCallback.onFinished(true, result.getResult().getAsJsonArray().get(0).getAsJsonObject().get("api_id").getAsString());

                        } else {
                            // failed
                            if (attempt < 2){
                                // try again
                                put(attempt + 1, savedWord, defaultCallback, username, password);
                            } else {
                                // give up
                                defaultCallback.onFinished(false, "");
                            }
                        }
                    }
                });
    }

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

            // If the credentials cannot be loaded, the caller is told false with an empty message
            // and put is never called.
            AccountSyncUtils.getAccountDetails(new AccountSyncUtils.DetailsCallback() {
                @Override
                public void onFinished(boolean successful, String username, String password) {
                    if (successful) {
                        put(attempt, savedWord, defaultCallback, username, password);
                    } else {
                        defaultCallback.onFinished(false, "");
                    }
                }
            });

            return null;
        }
    }
}
