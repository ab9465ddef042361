// Stand-in for the Flutter engine. getPlugins() is its plugin registry, whose add(plugin) attaches
// a plugin: onAttachedToEngine at once, and onAttachedToActivity when the plugin is ActivityAware
// and an activity is (or later gets) attached. Activity results are passed on to the listeners that
// plugins added.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {
  private final Context context;
  private final DartMessenger messenger = new DartMessenger();
  private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
  private final Plugins plugins = new Plugins();
  private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
  private Activity activity;

  public FlutterEngine(Context context) {
    this.context = context.getApplicationContext();
  }

  /** The plugin registry. */
  public Plugins getPlugins() {
    return plugins;
  }

  public BinaryMessenger getDartExecutor() {
    return messenger.platformEnd();
  }

  /** The Dart side's end of the messenger. */
  public BinaryMessenger getDartMessenger() {
    return messenger.dartEnd();
  }

  public PlatformViewRegistry getPlatformViewRegistry() {
    return platformViewRegistry;
  }

  public void attachToActivity(Activity activity) {
    this.activity = activity;
    for (FlutterPlugin plugin : plugins.plugins.values()) {
      if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  public void detachFromActivity() {
    for (FlutterPlugin plugin : plugins.plugins.values()) {
      if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
    }
    activity = null;
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    boolean handled = false;
    for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(resultListeners)) {
      handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
    }
    return handled;
  }

  private final ActivityPluginBinding activityBinding = new ActivityPluginBinding() {
    @Override public Activity getActivity() {
      return activity;
    }

    @Override public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
      resultListeners.add(listener);
    }

    @Override public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
      resultListeners.remove(listener);
    }
  };

  public final class Plugins {
    final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();

    /** Adds the plugin and attaches it; a second plugin of the same class is ignored. */
    public void add(FlutterPlugin plugin) {
      if (plugins.containsKey(plugin.getClass())) return;
      plugins.put(plugin.getClass(), plugin);
      plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, FlutterEngine.this));
      if (activity != null && plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    }

    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
      return plugins.get(pluginClass);
    }
  }
}
