// Stand-in for Unity LevelPlay mediation (not served by any registry): initialization, recorded;
// interstitials load once it has succeeded.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LevelPlay {
    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean initialized;

    private LevelPlay() {}

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        recorded.add("init " + request.getAppKey());
        initialized = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitSuccess(new LevelPlayConfiguration()));
    }

    public static boolean isInitialized() { return initialized; }
}
