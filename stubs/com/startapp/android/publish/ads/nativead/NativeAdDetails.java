// Stand-in for the StartApp ad SDK, which no registry here serves: a native ad's details.
package com.startapp.android.publish.ads.nativead;

/**
 * Declares no getters, unlike the SDK's interface for a native ad's fields.
 */
public interface NativeAdDetails {
}
