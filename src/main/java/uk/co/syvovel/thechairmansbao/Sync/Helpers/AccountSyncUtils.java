/*
 * Stores the signed-in account in the private "tcb_read_prefs" SharedPreferences: the username in
 * plain text, the password encrypted with the Encryption library, and a version tag. It also
 * offers getters for profile fields, each with a default. addAccount wipes the old credential keys
 * on a worker thread, writes the new ones and reports on the main thread. getAccountDetails reads
 * the same keys back and decrypts the password. A stored username is what counts as logged in, and
 * encodeString and decodeString are URL helpers that AccountSyncUtilsAm also uses.
 */
package uk.co.syvovel.thechairmansbao.Sync.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import se.simbio.encryption.Encryption;

import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Other.Constants.Constants;
import uk.co.syvovel.thechairmansbao.TCBApplication;

public class AccountSyncUtils {
    public static String getUsernameSynchronously(){
        SharedPreferences sharedPreferences = TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE);

        // Returns null when no account has been added or after removeAccounts, and isLoggedIn
        // relies on that.
        return sharedPreferences.getString("pref_username", null);
    }

    private static String getPasswordSynchronously(){
        SharedPreferences sharedPreferences = TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE);

        // If decryption throws, decryptString hands back the stored string unchanged.
        return decryptString(sharedPreferences.getString("pref_password", null));
    }

    /**
     * Reads on a background thread and delivers on the main thread. Success is always true here,
     * and both values arrive as stored: URL-encoded once, ready for a query string.
     */
    public static void getAccountDetails(final DetailsCallback detailsCallback){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String username = getUsernameSynchronously();
                final String password = getPasswordSynchronously();

                // run executes on the new worker thread, so a Handler on the main looper brings
                // the callback back to the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        detailsCallback.onFinished(true, username,password);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Package-private, so only the sync helpers set it;
     * AccountSyncUtilsAm.getPasswordSynchronously reads the tag to decide whether a stored
     * password must be decrypted.
     */
    static void setAccountVersion(String accountVersion){
        TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE).edit().putString("account_version", accountVersion).apply();
    }

    static String getAccountVersion(){
        // Returns "v1" when nothing was written; addAccount here writes "v3" and
        // AccountSyncUtilsAm.addAccount writes "v2".
        return TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE).getString("account_version", "v1");
    }

    public static String getUserId(){
        // Returns the string "0", not null, when no id is stored.
        return TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE).getString("user_id", "0");
    }

    public static String getFirstName(){
        return TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE).getString("first_name", "");
    }

    public static String getLastName(){
        return TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE).getString("last_name", "");
    }

    public static String getEmail(){
        return TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE).getString("email_address", "");
    }

    public static boolean isSubscribed(){
        // The subscription flag counts only while a username is stored, so a flag left over after
        // removeAccounts reads as false.
        return isLoggedIn() && TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE).getBoolean("tcb_subscribed_prefs", false);
    }

    public static boolean isLoggedIn(){
        return getUsernameSynchronously() != null;
    }

    /**
     * Only the credential keys are cleared; the version tag, profile fields and subscription flag
     * stay in place.
     */
    public static void removeAccounts(){
        SharedPreferences sharedPreferences = TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("pref_username");
        editor.remove("pref_password");
        editor.remove("pref_user_data");
        editor.apply();
    }

    public static void addAccount(final String username, final String password, Bundle userData, final DefaultCallback defaultCallback){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on this worker thread. apply updates the in-memory values at once, so the
                // puts below take effect after these removals, in call order.
                removeAccounts();

                SharedPreferences sharedPreferences = TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("pref_username", username);
                // If encryption throws, encryptString returns the plain password and that is what
                // gets stored.
                editor.putString("pref_password", encryptString(password));
                editor.putString("pref_user_data", "");
                editor.apply();

                // Tags the stored data as "v3", which getAccountVersion returns from then on.
                setAccountVersion("v3");

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success is reported unconditionally, because encryption errors are
                        // swallowed and apply reports no errors.
                        defaultCallback.onFinished(true, "");
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Example: "a b+c" becomes "a%20b%2Bc". URLEncoder gives "a+b%2Bc", and the replace only
     * touches the '+' that stood for a space, because a literal '+' is already %2B. Null stays null.
     */
    public static String encodeString(String s){
        String toReturn = s;
        try {
            if (s != null)
                toReturn = URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ignored) {

        }

        return toReturn;
    }

    public static String decodeString(String s){
        String toReturn = s;
        try {
            // Example: "a%20b%2Bc" decodes to "a b+c", matching encodeString. The replace only
            // acts on a literal "%20" left after decoding, as with the input "%2520", which ends
            // up as " ".
            toReturn = URLDecoder.decode(s, "UTF-8").replace("%20", " ");
        } catch (UnsupportedEncodingException ignored) {

        }

        return toReturn;
    }

    /**
     * Builds the Encryption instance on each call from the fixed key, salt and
     * Constants.ENCRYPTION_BYTE. Any exception, including one from getDefault, leaves the input
     * unchanged.
     */
    private static String encryptString(String s){
        String toReturn = s;
        try {
            Encryption encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", Constants.ENCRYPTION_BYTE);
            toReturn = encryption.encrypt(s);
        } catch (Exception ignored){

        }

        return toReturn;
    }

    /**
     * Uses the same key, salt and Constants.ENCRYPTION_BYTE as encryptString; on any exception the
     * input comes back unchanged.
     */
    private static String decryptString(String s){
        String toReturn = s;
        try {
            Encryption encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", Constants.ENCRYPTION_BYTE);
            toReturn = encryption.decrypt(s);
        } catch (Exception ignored){

        }

        return toReturn;
    }

    /**
     * The AccountSyncUtils version always reports success true, while AccountSyncUtilsAm reports
     * false with null values when it cannot read both values.
     */
    public interface DetailsCallback{
        void onFinished(boolean success, String username, String password);
    }
}
