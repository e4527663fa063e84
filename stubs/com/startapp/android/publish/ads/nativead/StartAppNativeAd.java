// Stand-in for the StartApp ad SDK, which no registry here serves: it loads no native ads.
package com.startapp.android.publish.ads.nativead;

import android.content.Context;

public class StartAppNativeAd {

    /**
     * Ignores the context, which the SDK's class uses to load ads.
     */
    public StartAppNativeAd(Context context) {
    }
}
