/*
 * Sends an email, an old password and a new password to the user API's change-password endpoint
 * and reports the outcome through a DefaultCallback. changePass checks connectivity, then a
 * background task URL-encodes the three values and hands them to change, which posts the request.
 * The response callback decides the outcome, and only on success rewrites the stored account
 * password before reporting.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

/**
 * Changes the account's password on the user API. A refusal reports the server's error text (for
 * example "Wrong old password"); on success the stored password becomes the new one.
 */
public class ChangePassword {

    /**
     * The offline case reports on the caller's thread without starting the task.
     */
    public void changePass(String email, String oldPassword, String newPassword, DefaultCallback defaultCallback){
        if (GeneralUtils.isOnline(TCBApplication.getContext())) {
            new background(email, oldPassword, newPassword, defaultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // no internet connection
            defaultCallback.onFinished(false, "No internet connection");
        }
    }

    private void change(String encodedEmail, String encodedOldPassword, final String encodedNewPassword, final DefaultCallback defaultCallback){
        Ion.with(TCBApplication.getContext())
                .load("POST", String.format("https://www.newsreader.example/api/user/change_password/?email=%s&old_password=%s&new_password=%s", encodedEmail, encodedOldPassword, encodedNewPassword))
                .noCache()
                .as(JsonElement.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonElement>>() {
                    @Override
                    public void onCompleted(final Exception e, final Response<JsonElement> result) {
                        // Any exception, missing body or non-object body becomes an empty object,
                        // so the status check below fails and result is not touched when the
                        // request failed.
                        JsonObject json = e == null && result.getResult() != null && result.getResult().isJsonObject() ? result.getResult().getAsJsonObject() : new JsonObject();
                        // Success needs both the JSON status "ok" and HTTP 200; a refusal that
                        // carries an error field takes the next branch, and anything else takes
                        // the generic failure.
                        if (json.has("status") && json.get("status").getAsString().equals("ok") && result.getHeaders().code() == 200) {
                            // successful: keep the new password, in the URL-encoded form LoginUser stores
                            AccountSyncUtils.addAccount(AccountSyncUtils.getUsernameSynchronously(), encodedNewPassword, null, new DefaultCallback() {
                                @Override
                                public void onFinished(boolean successful, String message) {
                                    defaultCallback.onFinished(true, "success");
                                }
                            });
                        } else if (json.has("error")) {
                            // server reported an error, e.g. "Wrong old password"
                            defaultCallback.onFinished(false, json.get("error").getAsString());
                        } else {
                            // failed
                            defaultCallback.onFinished(false, "Change password failed");
                        }
                    }
                });
    }

    private class background extends AsyncTask<String, Void, String> {

        private String email;
        private String oldPassword;
        private String newPassword;
        private DefaultCallback defaultCallback;

        public background(String email, String oldPassword, String newPassword, DefaultCallback defaultCallback){
            this.email = email;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            this.defaultCallback = defaultCallback;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Encoding all three as UTF-8 keeps characters such as & and + (as in "new
                // pass&1") from splitting or altering the query parameters; the request itself
                // runs asynchronously, so this task returns as soon as it is started.
                change(URLEncoder.encode(email, "utf-8"), URLEncoder.encode(oldPassword, "utf-8"), URLEncoder.encode(newPassword, "utf-8"), defaultCallback);
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this branch reports the generic failure only in
                // theory.
                defaultCallback.onFinished(false, "Change password failed");
            }

            return null;
        }
    }
}
