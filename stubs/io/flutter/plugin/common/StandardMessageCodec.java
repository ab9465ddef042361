// Stand-in for the Flutter engine: the standard codec's value types (null, Boolean, Integer, Long,
// Double, String, byte[], List, Map) written as a type byte and the value, big-endian.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

  private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6,
      STRING = 7, BYTES = 8, LIST = 12, MAP = 13;

  /**
   * Flutter returns null for a null message; this stub encodes it as the single NULL type byte.
   */
  public ByteBuffer encodeMessage(Object message) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      writeValue(new DataOutputStream(bytes), message);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.size());
    buffer.put(bytes.toByteArray());
    buffer.flip();
    return buffer;
  }

  public Object decodeMessage(ByteBuffer message) {
    if (message == null) return null;
    message.rewind();
    Object value = readValue(message);
    if (message.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
    return value;
  }

  void writeValue(DataOutputStream out, Object value) throws IOException {
    if (value == null) {
      out.writeByte(NULL);
    } else if (value instanceof Boolean) {
      out.writeByte((Boolean) value ? TRUE : FALSE);
    } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      out.writeByte(INT);
      out.writeInt(((Number) value).intValue());
    } else if (value instanceof Long) {
      out.writeByte(LONG);
      out.writeLong((Long) value);
    } else if (value instanceof Float || value instanceof Double) {
      out.writeByte(DOUBLE);
      out.writeDouble(((Number) value).doubleValue());
    } else if (value instanceof CharSequence) {
      out.writeByte(STRING);
      writeBytes(out, value.toString().getBytes(StandardCharsets.UTF_8));
    } else if (value instanceof byte[]) {
      out.writeByte(BYTES);
      writeBytes(out, (byte[]) value);
    } else if (value instanceof List) {
      out.writeByte(LIST);
      List<?> list = (List<?>) value;
      out.writeInt(list.size());
      for (Object item : list) writeValue(out, item);
    } else if (value instanceof Map) {
      out.writeByte(MAP);
      Map<?, ?> map = (Map<?, ?>) value;
      out.writeInt(map.size());
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        writeValue(out, entry.getKey());
        writeValue(out, entry.getValue());
      }
    } else {
      // Flutter also encodes BigInteger and typed numeric arrays; here they throw.
      throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
  }

  private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
    // Flutter writes sizes in one, three or five bytes in native byte order and pads doubles to
    // eight bytes; this stub writes four-byte big-endian sizes without padding, so its bytes
    // differ from the engine's.
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  Object readValue(ByteBuffer buffer) {
    byte type = buffer.get();
    switch (type) {
      case NULL: return null;
      case TRUE: return true;
      case FALSE: return false;
      case INT: return buffer.getInt();
      case LONG: return buffer.getLong();
      case DOUBLE: return buffer.getDouble();
      case STRING: return new String(readBytes(buffer), StandardCharsets.UTF_8);
      case BYTES: return readBytes(buffer);
      case LIST: {
        int size = buffer.getInt();
        List<Object> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(readValue(buffer));
        return list;
      }
      case MAP: {
        int size = buffer.getInt();
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) map.put(readValue(buffer), readValue(buffer));
        return map;
      }
      default: throw new IllegalArgumentException("Message corrupted");
    }
  }

  private static byte[] readBytes(ByteBuffer buffer) {
    byte[] bytes = new byte[buffer.getInt()];
    buffer.get(bytes);
    return bytes;
  }
}
