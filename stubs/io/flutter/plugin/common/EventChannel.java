// Stand-in for the Flutter engine: a named channel of events to Dart. Dart starts and stops the
// stream with the method calls "listen" and "cancel"; each event goes as a success envelope, an
// error as an error envelope, the end of the stream as an empty message.
package io.flutter.plugin.common;

public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    messenger.setMessageHandler(name, (message, reply) -> {
      MethodCall call = codec.decodeMethodCall(message);
      if ("listen".equals(call.method)) {
        handler.onListen(call.arguments, new EventSink() {
          @Override public void success(Object event) {
            messenger.send(name, codec.encodeSuccessEnvelope(event), null);
          }

          @Override public void error(String code, String errorMessage, Object details) {
            messenger.send(name, codec.encodeErrorEnvelope(code, errorMessage, details), null);
          }

          @Override public void endOfStream() {
            messenger.send(name, null, null);
          }
        });
        reply.reply(codec.encodeSuccessEnvelope(null));
      } else if ("cancel".equals(call.method)) {
        handler.onCancel(call.arguments);
        reply.reply(codec.encodeSuccessEnvelope(null));
      } else {
        reply.reply(null);
      }
    });
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }
}
