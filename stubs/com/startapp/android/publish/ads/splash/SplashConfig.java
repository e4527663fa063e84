// Stand-in for the StartApp ad SDK, which no registry here serves: it takes the splash settings
// and draws no splash.
package com.startapp.android.publish.ads.splash;

public class SplashConfig {

    public enum Theme { ASHEN_SKY }

    public enum Orientation { PORTRAIT }

    /**
     * Each setter drops its argument; the SDK's config keeps every setting.
     */
    public SplashConfig setTheme(Theme theme) {
        return this;
    }

    public SplashConfig setAppName(String appName) {
        return this;
    }

    public SplashConfig setLogo(int logoResId) {
        return this;
    }

    public SplashConfig setOrientation(Orientation orientation) {
        return this;
    }
}
