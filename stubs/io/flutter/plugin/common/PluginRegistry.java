// Stand-in for the Flutter engine: the listener through which the activity's results reach plugins.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
  interface ActivityResultListener {
    /** True when the listener handled the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
  }
}
