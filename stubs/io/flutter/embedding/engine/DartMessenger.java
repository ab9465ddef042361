// Stand-in for the Flutter engine: one messenger with two ends. The platform end is what plugins
// get; the Dart end is what the Dart side (here the start's example) sends on and listens to.
// A message sent on one end reaches the handler that the other end set for the channel, at once,
// on the sending thread; with no handler there, the reply is empty (not implemented).
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartMessenger {
  private final End platform = new End();
  private final End dart = new End();

  public BinaryMessenger platformEnd() {
    return platform;
  }

  public BinaryMessenger dartEnd() {
    return dart;
  }

  private final class End implements BinaryMessenger {
    final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
      End other = this == platform ? dart : platform;
      BinaryMessageHandler handler = other.handlers.get(channel);
      BinaryReply reply = callback != null ? callback : ignored -> {};
      if (handler == null) {
        reply.reply(null);
      } else {
        handler.onMessage(message, reply);
      }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
      if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }
  }
}
