// Stand-in for the Flutter engine (not served by any registry): the messenger that carries
// encoded messages between the platform side and the Dart side of a channel.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
  /** Sends a message to the other side's handler on the channel; the reply comes to callback. */
  void send(String channel, ByteBuffer message, BinaryReply callback);

  /** Handles the messages that the other side sends on the channel; null removes the handler. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryReply {
    void reply(ByteBuffer reply);
  }

  interface BinaryMessageHandler {
    void onMessage(ByteBuffer message, BinaryReply reply);
  }
}
