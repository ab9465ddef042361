/*
 * A Protocol Buffers lite message whose single field is a map from string keys to bytes values.
 * Reads go through internalGetMap, and getUniversalRequestMapOrThrow only reads. Writes happen
 * only in the Builder, which calls copyOnWrite and then edits the map returned by
 * mutableMapInternal. That way neither the shared empty map field nor an already built message is
 * changed in place. The static initializer registers the default instance, and dynamicMethod
 * supplies the runtime with new instances, builders, the field layout and one lazily created
 * parser.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

@SuppressWarnings("all")
public final class MapMessage extends GeneratedMessageLite<MapMessage, MapMessage.Builder> implements MessageLiteOrBuilder {
    private static final MapMessage defaultInstance;
    /**
     * Volatile for the double-checked locking in the GET_PARSER branch.
     */
    private static volatile Parser<MapMessage> parser;
    private MapFieldLite<String, ByteString> universalRequestMap_;

    private MapMessage() {
        // Every new message shares the empty map field, which is why writes must copy it first.
        universalRequestMap_ = MapFieldLite.emptyMapField();
    }

    public static MapMessage getDefaultInstance() {
        return defaultInstance;
    }

    private Map<String, ByteString> getMutableUniversalRequestMapMap() {
        return mutableMapInternal();
    }

    // Replaces the shared immutable map with a mutable copy before the first write.
    private MapFieldLite<String, ByteString> mutableMapInternal() {
        if (!universalRequestMap_.isMutable()) {
            // The empty field set in the constructor is not mutable, so the first put or remove on
            // a fresh message always makes this copy. Later writes reuse the copy.
            universalRequestMap_ = universalRequestMap_.mutableCopy();
        }
        return universalRequestMap_;
    }

    private MapFieldLite<String, ByteString> internalGetMap() {
        return universalRequestMap_;
    }

    public static MapMessage parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(defaultInstance, input);
    }

    public ByteString getUniversalRequestMapOrThrow(String key) {
        // A null key fails here with NullPointerException rather than reaching the map.
        key.getClass();
        MapFieldLite<String, ByteString> map = internalGetMap();
        // Without this check a missing key would not throw. The check turns it into
        // IllegalArgumentException: with only "a" stored, asking for "b" throws.
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            throw new IllegalArgumentException();
        }
    }

    // Dispatches the generic message operations requested by the runtime.
    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new MapMessage();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                // The field name is followed by the map entry descriptor, which gives the runtime
                // the key and value wire types it needs to parse and serialize each entry.
                return GeneratedMessageLite.newMessageInfo(defaultInstance, "", new Object[] {
                        "universalRequestMap_",
                        DefaultEntryHolder.defaultEntry
                });
            }
            case GET_DEFAULT_INSTANCE: {
                return defaultInstance;
            }
            case GET_PARSER: {
                // Same pattern as in the other message: one volatile read, then a recheck under
                // the class lock, so at most one parser is created.
                Parser<MapMessage> current_parser = parser;
                if (current_parser == null) {
                    synchronized (MapMessage.class) {
                        current_parser = parser;
                        if (current_parser == null) {
                            current_parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                            parser = current_parser;
                        }
                    }
                }
                return current_parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                // The message is always treated as initialized, so the set case stores nothing.
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
            default: {
                throw new UnsupportedOperationException();
            }
        }
    }

    static {
        // The default instance is created before registration so the runtime can find it by class.
        defaultInstance = new MapMessage();
        GeneratedMessageLite.registerDefaultInstance(MapMessage.class, defaultInstance);
    }

    private static final class DefaultEntryHolder {
        /**
         * The nested holder builds the entry prototype only when this class is first used. It
         * declares string keys and bytes values.
         */
        static final MapEntryLite<String, ByteString> defaultEntry = MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING,
                "", WireFormat.FieldType.BYTES, ByteString.EMPTY);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<MapMessage, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(MapMessage.defaultInstance);
        }

        public Builder removeUniversalRequestMap(String key) {
            // Null keys are rejected before copyOnWrite, so a failed call leaves the builder
            // untouched.
            key.getClass();
            // Copies the message first if it was already built, so the removal does not reach
            // messages returned earlier.
            copyOnWrite();
            ((MapMessage) instance).getMutableUniversalRequestMapMap().remove(key);
            return this;
        }

        public Builder putUniversalRequestMap(String key, ByteString value) {
            key.getClass();
            // Both checks run before the copy and the put, so a null key or value never enters the
            // map.
            value.getClass();
            copyOnWrite();
            ((MapMessage) instance).getMutableUniversalRequestMapMap().put(key, value);
            return this;
        }
    }
}
