// Stand-in for the StartApp ad SDK, which no registry here serves: it shows no ads and only logs
// what the app asks of it under the tag "StartApp".
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

    /**
     * Ignores the context and returnAds, which the SDK applies.
     */
    public static void init(Context context, String appId, boolean returnAds) {
        Log.i(StartAppAd.TAG, "init " + appId);
    }
}
