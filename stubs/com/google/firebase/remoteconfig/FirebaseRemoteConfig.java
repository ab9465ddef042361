// Stand-in for Firebase Remote Config (not served by any registry). It stands in for the config
// server: fetchAndActivate reads a local JSON object file, named by the system property
// "remoteconfig.file" (or the environment variable REMOTE_CONFIG_FILE), and makes its values active.
// A value that is a JSON object or array is served as its JSON text, as the console stores it.
// Before an activation, or for a missing key, values are the static defaults ("", false, 0).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Task.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        String path = System.getProperty("remoteconfig.file");
        if (path == null || path.isEmpty()) path = System.getenv("REMOTE_CONFIG_FILE");
        if (path == null || path.isEmpty()) {
            return Task.forException(new IllegalStateException("No remote config source set (remoteconfig.file)"));
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            Map<String, String> fetched = new HashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                fetched.put(key, String.valueOf(json.get(key)));
            }
            boolean changed;
            synchronized (active) {
                changed = !fetched.equals(active);
                active.clear();
                active.putAll(fetched);
            }
            return Task.forResult(changed);
        } catch (Exception e) {
            return Task.forException(e);
        }
    }

    public String getString(String key) {
        synchronized (active) {
            String value = active.get(key);
            return value == null ? "" : value;
        }
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on");
    }

    public long getLong(String key) {
        try { return (long) Double.parseDouble(getString(key)); } catch (NumberFormatException e) { return 0L; }
    }

    public double getDouble(String key) {
        try { return Double.parseDouble(getString(key)); } catch (NumberFormatException e) { return 0.0; }
    }
}
