/*
 * Sends a score and its maximum to the server as a JSON POST and reports the result through a
 * DefaultCallback. postScore checks connectivity and starts a background task. That task fetches
 * the stored username and password and then calls post. post builds the body and sends it with
 * Ion. On a failed response, post calls itself again with a higher attempt count until it gives
 * up.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class PostScore {

    public PostScore(){}

    /**
     * Both numbers are turned into strings before the work is queued. When offline, the callback
     * runs at once on the caller's thread and no task is started.
     */
    public void postScore(int out_of, int score, DefaultCallback defaultCallback){
        if (GeneralUtils.isOnline(TCBApplication.getContext())) {
            new background(0, String.valueOf(out_of), String.valueOf(score), defaultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // no internet connection
            defaultCallback.onFinished(false, "No internet connection");

        }
    }

    /**
     * Retry rule: attempt starts at 0 and a failure re-posts while attempt < 2. That allows at
     * most three requests (attempts 0, 1, 2) before the callback gets false with an empty message.
     * Retries go out immediately with the same body and credentials.
     */
    private void post(final int attempt, final String out_of, final String score, final DefaultCallback defaultCallback, final String username, final String password){
        JsonObject json = new JsonObject();
        json.addProperty("name", "playlist");
        json.addProperty("out_of", out_of);
        json.addProperty("score", score);
        json.addProperty("user_id", AccountSyncUtils.getUserId());
        // The %% in the pattern yields a literal percent sign, so the path keeps its encoded
        // space. The account credentials travel as query parameters.
        Ion.with(TCBApplication.getContext())
                .load("POST", String.format("https://www.reader-service.example/wp-content/themes/TCB%%20Theme/js/tcb_app/api.php?username=%s&password=%s", username, password))
                .noCache()
                .setJsonObjectBody(json)
                .as(JsonElement.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonElement>>() {
                    @Override
                    public void onCompleted(final Exception e, final Response<JsonElement> result) {
                        // Success needs no exception, HTTP 201 and a parsed body. The exception is
                        // tested first, so the response is read only when the request completed.
                        if (e == null && result.getHeaders().code() == 201 && result.getResult() != null) {
                            // successful
                            defaultCallback.onFinished(true, "Success");

                        } else {
                            // failed
                            if (attempt < 2){
                                // try again
                                post(attempt + 1, out_of, score, defaultCallback, username, password);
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
        private String out_of;
        private String score;
        private DefaultCallback defaultCallback;

        public background(int attempt, String out_of, String score, DefaultCallback defaultCallback){
            this.attempt = attempt;
            this.out_of = out_of;
            this.score = score;
            this.defaultCallback = defaultCallback;
        }

        @Override
        protected String doInBackground(String... params) {

            // The task only moves the credential lookup off the calling thread, and post runs from
            // inside this callback. If the lookup fails, no request is sent.
            AccountSyncUtils.getAccountDetails(new AccountSyncUtils.DetailsCallback() {
                @Override
                public void onFinished(boolean successful, String username, String password) {
                    if (successful) {
                        post(attempt, out_of, score, defaultCallback, username, password);
                    } else {
                        defaultCallback.onFinished(false, "");
                    }
                }
            });

            // The task result is unused; outcomes are reported only through defaultCallback.
            return null;
        }
    }
}
