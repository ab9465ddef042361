/*
 * A Protocol Buffers lite message with one bytes field. Callers cannot change it directly: they
 * either parse it from a stream with parseFrom or set the field through the nested Builder. The
 * static initializer creates and registers the default instance, which newBuilder, parseFrom and
 * the runtime's dynamicMethod all start from.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("all")
public final class DataMessage extends GeneratedMessageLite<DataMessage, DataMessage.Builder> implements MessageLiteOrBuilder {
    private static final DataMessage defaultInstance;
    /**
     * Volatile so that the double-checked locking in dynamicMethod hands other threads a fully
     * built parser.
     */
    private static volatile Parser<DataMessage> parser;
    private ByteString data_;

    private DataMessage() {
        // Starting from empty bytes, together with the null check in setData, keeps getData from
        // ever returning null.
        data_ = ByteString.EMPTY;
    }

    public static DataMessage getDefaultInstance() {
        return defaultInstance;
    }

    public static Builder newBuilder() {
        // createBuilder goes back through dynamicMethod with NEW_BUILDER, so this cast holds.
        return (Builder) defaultInstance.createBuilder();
    }

    public static DataMessage parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(defaultInstance, input);
    }

    private void setData(ByteString value) {
        // Throws NullPointerException on null before anything is assigned.
        value.getClass();
        data_ = value;
    }

    public ByteString getData() {
        return data_;
    }

    // Dispatches the generic message operations requested by the runtime.
    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new DataMessage();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                return GeneratedMessageLite.newMessageInfo(defaultInstance, "", new Object[] {
                        "data_"
                });
            }
            case GET_DEFAULT_INSTANCE: {
                return defaultInstance;
            }
            case GET_PARSER: {
                // The volatile field is read once, and the lock is taken only while it is null.
                // Rechecking inside the lock means at most one parser is ever stored.
                Parser<DataMessage> current_parser = parser;
                if (current_parser == null) {
                    synchronized (DataMessage.class) {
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
                // Reporting 1 marks every instance as initialized, so there is nothing to store on
                // set.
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
        defaultInstance = new DataMessage();
        // Registration lets the protobuf runtime look up this default instance by class.
        GeneratedMessageLite.registerDefaultInstance(DataMessage.class, defaultInstance);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<DataMessage, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(DataMessage.defaultInstance);
        }

        public Builder setData(ByteString value) {
            // Makes the builder work on its own copy when needed, so messages built earlier do not
            // see this change.
            copyOnWrite();
            ((DataMessage) instance).setData(value);
            return this;
        }
    }
}
