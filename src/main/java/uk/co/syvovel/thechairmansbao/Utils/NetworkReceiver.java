package uk.co.syvovel.thechairmansbao.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {

    /**
     * When the network is back, the offline word queue is posted.
     */
    public void onReceive(Context context, Intent intent) {
        if (GeneralUtils.isOnline(context)) {
            GeneralUtils.syncQueue();
        }
    }
}
