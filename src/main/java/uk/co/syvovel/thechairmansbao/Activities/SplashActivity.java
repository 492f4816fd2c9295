package uk.co.syvovel.thechairmansbao.Activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;

import uk.co.syvovel.thechairmansbao.Database.Dictionary.DatabaseUtils;
import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.LoginUser;
import uk.co.syvovel.thechairmansbao.Sync.SyncSystem.SyncReceiver;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

/**
 * Launcher. Copies the dictionary, registers for push when the user said yes, schedules the
 * periodic sync, then opens Login (nobody logged in) or, after refreshing the log-in, Main, and
 * finishes.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The next screen opens only once the copy has reported, so no look-up runs before it.
        DatabaseUtils.copyDataBase(new DefaultCallback() {
            @Override
            public void onFinished(boolean successful, String message) {
                if (getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE).getBoolean("tcb_push_enabled", false)) {
                    GeneralUtils.registerToken();
                }
                scheduleSync();
                if (AccountSyncUtils.isLoggedIn()) {
                    // Refreshes the stored log-in (details, subscription) first; Main opens whatever it answers.
                    new LoginUser().refreshLogin(new LoginUser.LoginCallback() {
                        @Override
                        public void onFinished(boolean result, String message) {
                            open(MainActivity.class);
                        }

                        @Override
                        public void onSyncStart() {
                        }
                    });
                } else {
                    open(LoginActivity.class);
                }
            }
        });
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
        finish();
    }

    /**
     * Broadcasts to SyncReceiver about every hour. FLAG_UPDATE_CURRENT keeps a single alarm across
     * launches.
     */
    private void scheduleSync() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, SyncReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pendingIntent);
    }
}
