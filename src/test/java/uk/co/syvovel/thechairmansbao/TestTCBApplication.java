package uk.co.syvovel.thechairmansbao;

import com.facebook.soloader.SoLoader;

/**
 * The app's own application under Robolectric: the JVM has no native library folder for Fresco's
 * SoLoader to scan, so it is put in its test mode before the app starts; the server stand-in runs
 * and tcb.server points the app at it before the app reads the setting.
 */
public class TestTCBApplication extends TCBApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        AppRun.SERVER.port();
        super.onCreate();
    }
}
