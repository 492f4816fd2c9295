package uk.co.syvovel.thechairmansbao.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Every broadcast delivered here is ignored and no state is changed.
     */
    public void onReceive(Context context, Intent intent) {
    }
}
