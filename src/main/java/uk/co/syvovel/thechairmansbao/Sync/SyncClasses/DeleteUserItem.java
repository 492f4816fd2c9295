/*
 * Deletes one user-owned item on the server with up to three DELETE requests, serving the thin
 * DeleteWord and DeleteGroup wrappers. The package-level delete checks connectivity and starts a
 * background task at attempt 0. The task fetches the stored credentials and calls the private
 * delete, whose response callback either reports doneMessage, retries itself with the next
 * attempt, or gives up.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

/**
 * Deletes one of the user's items on the server: DELETE on users/{id}/{items}/{itemId}, as PutWord
 * and PutGroup address words ("keywords") and groups ("playlist"). The server answers 200; the body
 * is not read. Tried up to three times.
 */
class DeleteUserItem {

    /**
     * The path segment after the user id, such as "keywords" or "playlist"; doneMessage below is
     * the text reported on success.
     */
    private final String items;
    private final String doneMessage;

    DeleteUserItem(String items, String doneMessage){
        this.items = items;
        this.doneMessage = doneMessage;
    }

    void delete(int itemId, DefaultCallback defaultCallback){
        if (GeneralUtils.isOnline(TCBApplication.getContext())) {
            new background(0, itemId, defaultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // no internet connection
            defaultCallback.onFinished(false, "No internet connection");
        }
    }

    /**
     * The credentials go into the query as getAccountDetails returned them. Retries reuse them
     * instead of fetching them again, and the connectivity check is not repeated.
     */
    private void delete(final int attempt, final int itemId, final DefaultCallback defaultCallback, final String username, final String password){
        Ion.with(TCBApplication.getContext())
                .load("DELETE", String.format("https://www.reader-service.example/wp-json/users/%s/%s/%s?username=%s&password=%s", AccountSyncUtils.getUserId(), items, itemId, username, password))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(final Exception e, final Response<String> result) {
                        // Attempts run 0, 1, 2: a failure at 0 or 1 retries at once and a failure
                        // at 2 gives up, so at most three requests go out. Any status other than
                        // 200 counts as a failure, even without an exception.
                        if (e == null && result.getHeaders().code() == 200) {
                            // successful
                            defaultCallback.onFinished(true, doneMessage);
                        } else if (attempt < 2) {
                            // try again
                            delete(attempt + 1, itemId, defaultCallback, username, password);
                        } else {
                            // give up
                            defaultCallback.onFinished(false, "");
                        }
                    }
                });
    }

    private class background extends AsyncTask<String, Void, String> {

        private int attempt;
        private int itemId;
        private DefaultCallback defaultCallback;

        public background(int attempt, int itemId, DefaultCallback defaultCallback){
            this.attempt = attempt;
            this.itemId = itemId;
            this.defaultCallback = defaultCallback;
        }

        @Override
        protected String doInBackground(String... params) {

            AccountSyncUtils.getAccountDetails(new AccountSyncUtils.DetailsCallback() {
                @Override
                public void onFinished(boolean successful, String username, String password) {
                    if (successful) {
                        delete(attempt, itemId, defaultCallback, username, password);
                    } else {
                        // Without stored credentials no request is made, and the failure carries
                        // an empty message, as it does when giving up after the retries.
                        defaultCallback.onFinished(false, "");
                    }
                }
            });

            return null;
        }
    }
}
