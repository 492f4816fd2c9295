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
 * Deletes a word group on the server (DELETE on the playlist URL, as PutGroup addresses it). The
 * server answers 200; the body is not read. Tried up to three times.
 */
public class DeleteGroup {

    public void deleteWordGroup(int groupId, DefaultCallback defaultCallback){
        if (GeneralUtils.isOnline(TCBApplication.getContext())) {
            new background(0, groupId, defaultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // no internet connection
            defaultCallback.onFinished(false, "No internet connection");
        }
    }

    private void delete(final int attempt, final int groupId, final DefaultCallback defaultCallback, final String username, final String password){
        Ion.with(TCBApplication.getContext())
                .load("DELETE", String.format("http://www.reader-service.example/wp-json/users/%s/playlist/%s?username=%s&password=%s", AccountSyncUtils.getUserId(), groupId, username, password))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(final Exception e, final Response<String> result) {
                        if (e == null && result.getHeaders().code() == 200) {
                            // successful
                            defaultCallback.onFinished(true, "Group Deleted");
                        } else if (attempt < 2) {
                            // try again
                            delete(attempt + 1, groupId, defaultCallback, username, password);
                        } else {
                            // give up
                            defaultCallback.onFinished(false, "");
                        }
                    }
                });
    }

    private class background extends AsyncTask<String, Void, String> {

        private int attempt;
        private int groupId;
        private DefaultCallback defaultCallback;

        public background(int attempt, int groupId, DefaultCallback defaultCallback){
            this.attempt = attempt;
            this.groupId = groupId;
            this.defaultCallback = defaultCallback;
        }

        @Override
        protected String doInBackground(String... params) {

            AccountSyncUtils.getAccountDetails(new AccountSyncUtils.DetailsCallback() {
                @Override
                public void onFinished(boolean successful, String username, String password) {
                    if (successful) {
                        delete(attempt, groupId, defaultCallback, username, password);
                    }
                }
            });

            return null;
        }
    }
}
