// Stand-in for the Fabric SDK's entry point, which no registry here serves. with() starts no
// crash reporting service; it lets QuickTest's call run.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
