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
 * Deletes a saved word on the server (DELETE on the word's URL, as PutWord addresses it). The
 * server answers 200; the body is not read. Tried up to three times.
 */
public class DeleteWord {

    public void deleteWord(int wordId, DefaultCallback defaultCallback){
        if (GeneralUtils.isOnline(TCBApplication.getContext())) {
            new background(0, wordId, defaultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // no internet connection
            defaultCallback.onFinished(false, "No internet connection");
        }
    }

    private void delete(final int attempt, final int wordId, final DefaultCallback defaultCallback, final String username, final String password){
        Ion.with(TCBApplication.getContext())
                .load("DELETE", String.format("http://www.reader-service.example/wp-json/users/%s/keywords/%s?username=%s&password=%s", AccountSyncUtils.getUserId(), wordId, username, password))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(final Exception e, final Response<String> result) {
                        if (e == null && result.getHeaders().code() == 200) {
                            // successful
                            defaultCallback.onFinished(true, "Word Deleted");
                        } else if (attempt < 2) {
                            // try again
                            delete(attempt + 1, wordId, defaultCallback, username, password);
                        } else {
                            // give up
                            defaultCallback.onFinished(false, "");
                        }
                    }
                });
    }

    private class background extends AsyncTask<String, Void, String> {

        private int attempt;
        private int wordId;
        private DefaultCallback defaultCallback;

        public background(int attempt, int wordId, DefaultCallback defaultCallback){
            this.attempt = attempt;
            this.wordId = wordId;
            this.defaultCallback = defaultCallback;
        }

        @Override
        protected String doInBackground(String... params) {

            AccountSyncUtils.getAccountDetails(new AccountSyncUtils.DetailsCallback() {
                @Override
                public void onFinished(boolean successful, String username, String password) {
                    if (successful) {
                        delete(attempt, wordId, defaultCallback, username, password);
                    }
                }
            });

            return null;
        }
    }
}
