// Stand-in for the Flutter engine: the platform-view factories, by view type, and the views that
// Dart asked them for.
package io.flutter.plugin.platform;

import android.content.Context;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();
  private final Map<Integer, PlatformView> views = new HashMap<>();

  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    if (factories.containsKey(viewTypeId)) return false;
    factories.put(viewTypeId, factory);
    return true;
  }

  /** Creates the view of the given type, as Dart's platform-view widget does. */
  public PlatformView createView(Context context, String viewType, int viewId, ByteBuffer encodedParams) {
    PlatformViewFactory factory = factories.get(viewType);
    if (factory == null) throw new IllegalStateException("Unknown view type: " + viewType);
    Object params = encodedParams == null ? null : factory.getCreateArgsCodec().decodeMessage(encodedParams);
    PlatformView view = factory.create(context, viewId, params);
    views.put(viewId, view);
    return view;
  }

  public PlatformView getView(int viewId) {
    return views.get(viewId);
  }
}
