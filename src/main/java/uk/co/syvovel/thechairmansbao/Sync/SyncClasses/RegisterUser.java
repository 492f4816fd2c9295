/*
 * Registers a new user account on the server in two requests and then stores the new account
 * locally. registerUser checks connectivity, then a background task URL-encodes every input.
 * startRegister runs a GET that obtains a nonce. On success it calls postRegister, which sends the
 * registration POST with that nonce. Once the server accepts, the account is added through
 * AccountSyncUtils and the user id, names and email are written to shared preferences. Unlike the
 * other sync calls, nothing here retries.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class RegisterUser {

    public RegisterUser(){}

    /**
     * When offline, the callback fires at once. Otherwise the task is started with execute(), not
     * the thread pool executor the other sync classes use.
     */
    public void registerUser(String fName, String lName, String email, String username, String password, DefaultCallback defaultCallback){
        if (GeneralUtils.isOnline(TCBApplication.getContext())) {
            new background(fName, lName, email, username, password, defaultCallback).execute();
        } else {
            // no internet connection
            defaultCallback.onFinished(false, "No internet connection");
        }
    }

    /**
     * Receives already-encoded values. Any failure of the nonce request, including a reply without
     * status "ok" or without a nonce, ends with "Registration Failed" and no second request.
     */
    private void startRegister(final String fName, final String lName, final String email, final String username, final String password, final DefaultCallback defaultCallback){
        Ion.with(TCBApplication.getContext())
                .load("GET", "http://www.reader-service.example/api/get_nonce/?controller=user&method=register")
                .noCache()
                .as(JsonElement.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonElement>>() {
                    @Override
                    public void onCompleted(final Exception e, final Response<JsonElement> result) {
                        // The nonce is accepted only from a 200 reply whose JSON object has status
                        // "ok" and a nonce field. It is then passed on with the user's values in
                        // postRegister's argument order, which differs from this method's.
                        if (e == null && result.getHeaders().code() == 200 &&
                                result.getResult() != null && result.getResult().isJsonObject() && result.getResult().getAsJsonObject().has("status") &&
                                result.getResult().getAsJsonObject().get("status").getAsString().equals("ok") && result.getResult().getAsJsonObject().has("nonce")) {
                            // success
                            postRegister(username, email, fName, lName, password, result.getResult().getAsJsonObject().get("nonce").getAsString(), defaultCallback);
                        } else {
                            // failed
                            defaultCallback.onFinished(false, "Registration Failed");
                        }
                    }
                });
    }

    /**
     * All values arrive URL-encoded from the background task, so they can be placed straight into
     * the query string.
     */
    private void postRegister(final String encodedUsername, final String encodedEmail, final String encodedFirstName, final String encodedLastName, final String encodedPassword, final String nonce, final DefaultCallback defaultCallback){
        // display_name joins first and last name with an encoded space. For example, first "Ann"
        // and last "Lee" give display_name=Ann%20Lee. The first and last names are also sent on
        // their own.
        Ion.with(TCBApplication.getContext())
                .load("POST", String.format("https://www.reader-service.example/api/user/register/?username=%s&email=%s&display_name=%s%%20%s&user_pass=%s&first_name=%s&last_name=%s&nonce=%s", encodedUsername, encodedEmail, encodedFirstName, encodedLastName, encodedPassword, encodedFirstName, encodedLastName, nonce))
                .noCache()
                .as(JsonElement.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonElement>>() {
                    @Override
                    public void onCompleted(final Exception e, final Response<JsonElement> result) {
                        // A 200 reply with status "ok" means the account was created. The username
                        // and password handed to addAccount are still the URL-encoded forms.
                        if (e == null && result.getHeaders().code() == 200 && result.getResult().isJsonObject() && result.getResult().getAsJsonObject().has("status") && result.getResult().getAsJsonObject().get("status").getAsString().equals("ok")) {
                            // successful

                            // save details to account
                            AccountSyncUtils.addAccount(encodedUsername, encodedPassword, null, new DefaultCallback() {
                                @Override
                                public void onFinished(boolean successful, String message) {
                                    // update shared prefs (names and email decoded, as LoginUser keeps them)
                                    SharedPreferences prefs = TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor prefsEditor = prefs.edit();
                                    // The new user's id is taken from the registration reply and
                                    // stored with the profile values, so other code can read them
                                    // from these preferences.
                                    prefsEditor.putString("user_id", result.getResult().getAsJsonObject().get("user_id").getAsString());
                                    prefsEditor.putString("first_name", AccountSyncUtils.decodeString(encodedFirstName));
                                    prefsEditor.putString("last_name", AccountSyncUtils.decodeString(encodedLastName));
                                    prefsEditor.putString("email_address", AccountSyncUtils.decodeString(encodedEmail));
                                    prefsEditor.apply();

                                    // Success is reported only after addAccount has called back
                                    // and the preferences have been applied.
                                    defaultCallback.onFinished(true, "success");
                                }
                            });
                        } else if (e == null && result.getHeaders().code() == 404 && result.getResult() != null && result.getResult().isJsonObject() && result.getResult().getAsJsonObject().has("status") && result.getResult().getAsJsonObject().get("status").getAsString().equals("error") && result.getResult().getAsJsonObject().has("error")){
                            // server reported an error
                            defaultCallback.onFinished(false, result.getResult().getAsJsonObject().get("error").getAsString());
                        } else {
                            // failed
                            defaultCallback.onFinished(false, "Register failed please try again.");
                        }

                    }
                });
    }

    /**
     * Null is returned unchanged. Otherwise the value is trimmed and encoded as UTF-8 form data,
     * e.g. " Ann Lee " becomes "Ann+Lee".
     */
    private String urlEncode(String string){

        if (string != null){
            try {
                // If the encoding exception were raised, the assignment would be skipped and the
                // original untrimmed input would be returned.
                string = URLEncoder.encode(string.trim(), "UTF-8");
            } catch (UnsupportedEncodingException ignored){}
        }

        return string;
    }

    /**
     * Encodes the inputs when it is built, on the thread that calls registerUser, and then only
     * starts the nonce request on the background thread.
     */
    private class background extends AsyncTask<String, Void, String> {


        private String fName;
        private String lName;
        private String email;
        private String username;
        private String password;
        private DefaultCallback defaultCallback;

        public background(String fName, String lName, String email, String username, String password, DefaultCallback defaultCallback){

            // Every field, including the password, is stored in encoded form; later steps depend
            // on this and do no encoding of their own.
            this.fName = urlEncode(fName);
            this.lName = urlEncode(lName);
            this.email = urlEncode(email);
            this.username = urlEncode(username);
            this.password = urlEncode(password);
            this.defaultCallback = defaultCallback;
        }

        @Override
        protected String doInBackground(String... params) {

            // The task returns straight after starting the asynchronous request, and results come
            // only through defaultCallback.
            startRegister(fName, lName, email, username, password, defaultCallback);

            return null;
        }
    }
}
