// Stand-in for the Flutter engine: creates a platform view for Dart, with its creation parameters
// decoded by the factory's codec.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
  private final StandardMessageCodec createArgsCodec;

  public PlatformViewFactory(StandardMessageCodec createArgsCodec) {
    this.createArgsCodec = createArgsCodec;
  }

  public final StandardMessageCodec getCreateArgsCodec() {
    return createArgsCodec;
  }

  public abstract PlatformView create(Context context, int viewId, Object args);
}
