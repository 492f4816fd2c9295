/*
 * Keeps the credential in an Android AccountManager account of the app's own type instead of in
 * preferences. The account name is the username, and the account password holds the encrypted
 * password. Readers take the first account of that type and decrypt its password, unless
 * AccountSyncUtils.getAccountVersion still reports "v1". The asynchronous getters run on a new
 * thread, URL-encode values with AccountSyncUtils.encodeString and post results to the main
 * thread. addAccount removes accounts of the type with other names, then updates the password of
 * an account with the same name or adds a new one, and finally records version "v2".
 */
package uk.co.syvovel.thechairmansbao.Sync.Helpers;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;

import se.simbio.encryption.Encryption;

import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Other.Constants.Constants;
import uk.co.syvovel.thechairmansbao.TCBApplication;

/**
 * Mirrors AccountSyncUtils but keeps credentials in Android AccountManager accounts of type
 * "uk.co.syvovel.thechairmansbao.account". Each entry point checks GET_ACCOUNTS at run time and,
 * without it, acts as if there were no account.
 */
public class AccountSyncUtilsAm {

    /**
     * When several accounts of the type exist, the first one AccountManager returns wins;
     * getPasswordSynchronously reads that same one.
     */
    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    public static String getUsernameSynchronously(){
        if (ActivityCompat.checkSelfPermission(TCBApplication.getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            AccountManager am = AccountManager.get(TCBApplication.getContext());

            Account[] accounts = am.getAccountsByType("uk.co.syvovel.thechairmansbao.account");
            if (accounts.length > 0){
                return accounts[0].name;
            }else {
                return null;
            }
        }else {
            return null;
        }
    }

    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    private static String getPasswordSynchronously(){
        if (ActivityCompat.checkSelfPermission(TCBApplication.getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            AccountManager am = AccountManager.get(TCBApplication.getContext());

            Account[] accounts = am.getAccountsByType("uk.co.syvovel.thechairmansbao.account");

            // Uses the same key, salt and Constants.ENCRYPTION_BYTE that addAccount here uses to
            // encrypt; it is built even when there are no accounts or the password is plain.
            Encryption encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", Constants.ENCRYPTION_BYTE);

            if (accounts.length > 0){
                // Any tag other than "v1" means the password was written encrypted, such as "v2"
                // from addAccount here or "v3" from AccountSyncUtils.addAccount. A decryption
                // error yields null, which the asynchronous getters report as failure.
                if (!AccountSyncUtils.getAccountVersion().equals("v1")) {
                    try {
                        return encryption.decrypt(am.getPassword(accounts[0]));
                    }catch (Exception ignored){
                        return null;
                    }
                }else {
                    // Under "v1", which is also the default when no tag was saved, the password is
                    // returned exactly as stored.
                    return am.getPassword(accounts[0]);
                }
            }else {
                return null;
            }
        }else {
            return null;
        }
    }

    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    public static void getEncodedUsername(final DefaultCallback defaultCallback){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without the permission the callback gets false and null, the same result a
                // missing account gives further down.
                if (ActivityCompat.checkSelfPermission(TCBApplication.getContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            defaultCallback.onFinished(false, null);
                        }
                    });
                    return;
                }

                // encodeString leaves null as null, so a missing account reaches the callback as
                // success false.
                final String username = AccountSyncUtils.encodeString(getUsernameSynchronously());

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the main looper so that the callback runs on the UI thread and
                        // not on this worker thread.
                        defaultCallback.onFinished(username != null, username);
                    }
                });
            }
        });
        thread.start();
    }

    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    public static void getEncodedPassword(final DefaultCallback defaultCallback){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.checkSelfPermission(TCBApplication.getContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            defaultCallback.onFinished(false, null);
                        }
                    });
                    return;
                }

                // Example: a stored "p w+" arrives as "p%20w%2B"; a missing account or a failed
                // decryption gives null and success false.
                final String password = AccountSyncUtils.encodeString(getPasswordSynchronously());

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        defaultCallback.onFinished(password != null, password);
                    }
                });
            }
        });
        thread.start();
    }

    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    public static void getAccountDetails(final AccountSyncUtils.DetailsCallback detailsCallback){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.checkSelfPermission(TCBApplication.getContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            detailsCallback.onFinished(false, null, null);
                        }
                    });
                    return;
                }

                final String username = AccountSyncUtils.encodeString(getUsernameSynchronously());
                // The two values are read one after the other; if either is null, success is
                // false, but the callback still receives the other value.
                final String password = AccountSyncUtils.encodeString(getPasswordSynchronously());
                
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the main looper, like the single-value getters, so callers can
                        // touch the UI directly.
                        detailsCallback.onFinished(username != null && password != null, username,password);
                    }
                });
            }
        });
        thread.start();
    }

    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    public static boolean isLoggedIn(){
        // Unlike AccountSyncUtils.isLoggedIn, this looks for any account of the type instead of a
        // stored username, and it ignores the version tag.
        if (ActivityCompat.checkSelfPermission(TCBApplication.getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            AccountManager am = AccountManager.get(TCBApplication.getContext());
            Account[] accounts = am.getAccountsByType("uk.co.syvovel.thechairmansbao.account");
            return accounts.length > 0;
        }else {
            return false;
        }
    }

    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    public static void removeAccounts(){
        // Returns silently without the permission, so callers cannot tell whether anything was
        // removed.
        if (ActivityCompat.checkSelfPermission(TCBApplication.getContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        AccountManager am = AccountManager.get(TCBApplication.getContext());

        Account[] accounts = am.getAccountsByType("uk.co.syvovel.thechairmansbao.account");
        if (accounts.length > 0){
            for (Account userAccount : accounts) {
                try {
                    // removeAccountExplicitly exists from API 22 and removes the account at once.
                    // Older releases use removeAccount, which works asynchronously and has no
                    // callback here, so the removal may finish after this method returns.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        am.removeAccountExplicitly(userAccount);
                    } else {
                        am.removeAccount(userAccount, null, null);
                    }
                }catch (Exception ignored){

                }
            }
        }
    }

    public static void addAccount(final String username, final String password, final Bundle userData, final DefaultCallback defaultCallback){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without the permission nothing is written, and the callback gets false with an
                // empty message.
                if (ActivityCompat.checkSelfPermission(TCBApplication.getContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            defaultCallback.onFinished(false, "");
                        }
                    });
                    return;
                }

                Encryption encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", Constants.ENCRYPTION_BYTE);

                // Stays true unless an existing account already has this username, in which case
                // only that account's password is replaced.
                boolean needsToSave = true;
                AccountManager am = AccountManager.get(TCBApplication.getContext());
                Account[] accounts = am.getAccountsByType("uk.co.syvovel.thechairmansbao.account");
                if (accounts.length > 0){
                    for (Account userAccount : accounts) {
                        try {
                            // Example: existing accounts "ann" and "bob" with username "bob" leave
                            // "bob" with the new encrypted password, remove "ann" and add nothing.
                            if (userAccount.name.equals(username)) {
                                am.setPassword(userAccount, encryption.encrypt(password));
                                needsToSave = false;
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    am.removeAccountExplicitly(userAccount);
                                } else {
                                    am.removeAccount(userAccount, null, null);
                                }
                            }
                        }catch (Exception e){
                            // An error on one account is printed and the loop goes on to the next.
                            e.printStackTrace();
                        }
                    }
                }
                if (needsToSave) {
                    try {
                        Account newAccount = new Account(username, "uk.co.syvovel.thechairmansbao.account");
                        // userData becomes the account's extras; if adding throws, the error is
                        // only printed.
                        am.addAccountExplicitly(newAccount, encryption.encrypt(password), userData);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Written even when the add above threw, so getPasswordSynchronously will then try
                // to decrypt whatever password the account holds.
                AccountSyncUtils.setAccountVersion("v2");

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success is reported whenever the permission was held, regardless of the
                        // exceptions caught above.
                        defaultCallback.onFinished(true, "");
                    }
                });
            }
        });
        thread.start();
    }
}
