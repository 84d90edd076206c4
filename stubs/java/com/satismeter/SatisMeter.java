// Stand-in for the SatisMeter survey SDK (com.satismeter.SatisMeter, a remote service not
// available here): identify() only logs the user id and traits; no survey is ever shown.
package com.satismeter;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public final class SatisMeter {
    private SatisMeter() {
    }

    public static void identify(Activity activity, String writeKey, String userId, Map<String, String> traits) {
        Log.d("SatisMeter", "identify user=" + userId + " traits=" + traits);
    }
}
