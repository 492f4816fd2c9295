// Stand-in for the Fabric crash-report service's entry point (not served by any registry):
// starting it does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
