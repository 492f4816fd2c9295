// Stand-in for the Crashlytics crash-report kit (not served by any registry): reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
