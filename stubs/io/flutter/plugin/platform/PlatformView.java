// Stand-in for the Flutter engine: an Android view that Dart embeds in its widget tree.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();

  void dispose();
}
