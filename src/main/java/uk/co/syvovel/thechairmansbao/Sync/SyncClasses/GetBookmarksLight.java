/*
 * Requests the bookmark export for the current user id and reports through DefaultCallback whether
 * the request succeeded, ignoring the returned records. The request is retried up to three
 * attempts in total, and each outcome carries a short message string. No credentials are fetched,
 * because only AccountSyncUtils.getUserId() goes into the request.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class GetBookmarksLight
{
    public void getBookmarks(final DefaultCallback defaultCallback)
    {
        // When the device is offline, the callback gets false with "No internet connection" and no
        // task starts.
        if (GeneralUtils.isOnline(TCBApplication.getContext()))
        {
            new background(0, defaultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if (defaultCallback != null)
            defaultCallback.onFinished(false, "No internet connection");
    }

    private class background extends AsyncTask<String, Void, String>
    {
        private int attempt = 0;

        private DefaultCallback defaultCallback = null;

        public background(int attempt, DefaultCallback defaultCallback)
        {
            this.attempt = attempt;
            this.defaultCallback = defaultCallback;
        }

        @Override
        protected String doInBackground(String... params)
        {
            getBookmarks(attempt, defaultCallback);

            return null;
        }
    }

    private void getBookmarks(final int attempt, final DefaultCallback defaultCallback)
    {
        // In the format string the doubled percent sign yields one literal percent, so the encoded
        // space in the path passes through String.format intact.
        Ion.with(TCBApplication.getContext())
                .load("GET", String.format("http://www.reader-app.example/wp-content/themes/TCB%%20Theme/js/tcb_app/api.php?bookmarks=1&user_id=%s&export=1", AccountSyncUtils.getUserId()))
                .noCache()
                .as(JsonElement.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonElement>>()
                {
                    @Override
                    public void onCompleted(Exception e, Response<JsonElement> result)
                    {
                        // The body is only checked for being a JSON array and is then discarded.
                        // Failures retry while attempt < 2, giving attempts 0, 1 and 2.
                        if (e == null && result != null && result.getHeaders().code() == 200 && result.getResult() != null && result.getResult().isJsonArray())
                        {
                            if (defaultCallback != null)
                                defaultCallback.onFinished(true, "Success");
                        }
                        else if (attempt < 2)
                            getBookmarks(attempt + 1, defaultCallback);
                        else
                        {
                            // Reached only after the third failed attempt.
                            if (defaultCallback != null)
                                defaultCallback.onFinished(false, "Bookmark Retrieval Failed");
                        }
                    }
                });
    }
}
