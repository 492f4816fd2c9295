/*
 * Updates one of the user's word groups on the server with a JSON PUT. The body holds the group
 * name and one word. putWordGroup checks connectivity and starts a background task, which fetches
 * the stored credentials and calls put. put sends the request with Ion and calls itself again on
 * failure, up to a fixed attempt limit, before reporting through the DefaultCallback.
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

public class PutGroup {

    public PutGroup(){}

    /**
     * groupId picks the group in the URL path; newWord and groupName form the body. Offline, the
     * callback fires at once with a message.
     */
    public void putWordGroup(int groupId, String newWord, String groupName, DefaultCallback defaultCallback){
        if (GeneralUtils.isOnline(TCBApplication.getContext())) {
            new background(0, groupId, newWord, groupName, defaultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // no internet connection
            defaultCallback.onFinished(false, "No internet connection");

        }
    }

    /**
     * Same retry scheme as the other sync calls: attempt 0 fails, then 1, then 2. After the third
     * failure, attempt < 2 is false and the callback gets false with an empty message.
     */
    private void put(final int attempt, final int groupId, final String word, final String groupName, final DefaultCallback defaultCallback, final String username, final String password){
        JsonObject json = new JsonObject();
        // playlistKey carries the single word to add or update in the group, alongside the group's
        // name.
        json.addProperty("name", groupName);
        json.addProperty("playlistKey", word);
        // The int groupId is formatted with %s, so it appears in its plain decimal form, e.g. 42
        // gives "/playlist/42".
        Ion.with(TCBApplication.getContext())
                .load("PUT", String.format("https://www.reader-service.example/wp-json/users/%s/playlist/%s?username=%s&password=%s", AccountSyncUtils.getUserId(), groupId, username, password))
                .noCache()
                .setJsonObjectBody(json)
                .as(JsonElement.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonElement>>() {
                    @Override
                    public void onCompleted(final Exception e, final Response<JsonElement> result) {
                        // Only HTTP 200 counts as success here, and the body is not inspected. The
                        // fixed message goes back to the caller.
                        if (e == null && result.getHeaders().code() == 200) {
                            // successful
                            defaultCallback.onFinished(true, "Group Updated (Put)");

                        } else {
                            // failed
                            if (attempt < 2){
                                // try again
                                put(attempt + 1, groupId, word, groupName, defaultCallback, username, password);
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
        private int groupId;
        private String word;
        private String groupName;
        private DefaultCallback defaultCallback;

        public background(int attempt, int groupId, String word, String groupName, DefaultCallback defaultCallback){
            this.attempt = attempt;
            this.groupId = groupId;
            this.word = word;
            this.groupName = groupName;
            this.defaultCallback = defaultCallback;
        }

        @Override
        protected String doInBackground(String... params) {

            // The lookup result decides everything: with credentials, put starts at the stored
            // attempt count; without them, the caller gets false and no request is sent.
            AccountSyncUtils.getAccountDetails(new AccountSyncUtils.DetailsCallback() {
                @Override
                public void onFinished(boolean successful, String username, String password) {
                    if (successful) {
                        put(attempt, groupId, word, groupName, defaultCallback, username, password);
                    } else {
                        defaultCallback.onFinished(false, "");
                    }
                }
            });

            return null;
        }
    }
}
