// Stand-in for the Flutter engine: method calls and their reply envelopes over the standard codec.
// A call is [method, arguments]; a reply is [0, result] or [1, code, message, details].
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public final class StandardMethodCodec {
  public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
  private final StandardMessageCodec codec = StandardMessageCodec.INSTANCE;

  public ByteBuffer encodeMethodCall(MethodCall call) {
    return codec.encodeMessage(Arrays.asList(call.method, call.arguments));
  }

  public MethodCall decodeMethodCall(ByteBuffer message) {
    List<?> call = (List<?>) codec.decodeMessage(message);
    return new MethodCall((String) call.get(0), call.get(1));
  }

  public ByteBuffer encodeSuccessEnvelope(Object result) {
    return codec.encodeMessage(Arrays.asList(0, result));
  }

  public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
    return codec.encodeMessage(Arrays.asList(1, code, message, details));
  }

  /** The result of a success envelope; an error envelope throws FlutterException. */
  public Object decodeEnvelope(ByteBuffer envelope) {
    List<?> reply = (List<?>) codec.decodeMessage(envelope);
    if (Integer.valueOf(0).equals(reply.get(0))) return reply.get(1);
    throw new FlutterException((String) reply.get(1), (String) reply.get(2), reply.get(3));
  }

  public static final class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    FlutterException(String code, String message, Object details) {
      super(message);
      this.code = code;
      this.details = details;
    }
  }
}
