/*
 * Runs a sync whenever this receiver gets a broadcast, and the log tag marks it as periodic. It
 * refreshes the word bank, categories and bookmarks only when the device is online and a user is
 * logged in.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncSystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.WordBankSyncHelper;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.GetBookmarks;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.GetCategories;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class SyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TCBNetwork", "PERIODIC_SYNC");
        // If either check fails, the broadcast is only logged and nothing is synced.
        if (GeneralUtils.isOnline(context)) {
            if (AccountSyncUtils.isLoggedIn()) {
                // All three syncs are started in this order with null as their only argument.
                WordBankSyncHelper.syncAll(null);
                new GetCategories().getCategories(null);
                new GetBookmarks().getBookmarks(null);
            }
        }
    }
}
