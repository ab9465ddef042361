// Stand-in for a third-party Flutter plugin that GeneratedPluginRegistrant creates and this tree
// lacks: it can be constructed and attached, and does nothing.
package y5;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class a_2 implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
