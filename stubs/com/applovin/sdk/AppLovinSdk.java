// Stand-in for the AppLovin SDK (not served by any registry): initialization, recorded; ads load
// once it is initialized.
package com.applovin.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(Object configuration);
    }

    private static AppLovinSdk instance;
    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean initialized;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public static synchronized boolean isReady() { return instance != null && instance.initialized; }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        // Initialization completes at once and the listener runs before initialize returns, unlike
        // the real SDK, which initializes asynchronously.
        initialized = true;
        recorded.add("initialize " + configuration.getSdkKey());
        if (listener != null) listener.onSdkInitialized(configuration);
    }
}
