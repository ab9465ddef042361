package gateway.v1;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.g1_2;
import com.google.protobuf.l_2;
import com.google.protobuf.n_2;
import com.google.protobuf.t1_2;
import com.google.protobuf.y_2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest extends GeneratedMessageLite<InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest, InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest.Builder> implements g1_2 {

    public static final class Builder extends GeneratedMessageLite.b_2<InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest, Builder> implements g1_2 {
        public Builder setDynamicDeviceInfo(DynamicDeviceInfoOuterClass$DynamicDeviceInfo value) {
            copyOnWrite();
            ((InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest) this.instance).setDynamicDeviceInfo(value);
            return this;
        }

        public Builder setStaticDeviceInfo(StaticDeviceInfoOuterClass$StaticDeviceInfo value) {
            copyOnWrite();
            ((InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest) this.instance).setStaticDeviceInfo(value);
            return this;
        }

        private Builder() {
            super(InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest.DEFAULT_INSTANCE);
        }
    }

    private InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest() {
    }

    public static final int DYNAMIC_DEVICE_INFO_FIELD_NUMBER = 2;
    public static final int STATIC_DEVICE_INFO_FIELD_NUMBER = 1;
    private DynamicDeviceInfoOuterClass$DynamicDeviceInfo dynamicDeviceInfo_;
    private StaticDeviceInfoOuterClass$StaticDeviceInfo staticDeviceInfo_;
    private static final InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest DEFAULT_INSTANCE;
    private static volatile t1_2<InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest> PARSER;

    @Override
    protected final Object dynamicMethod(g_2 method, Object arg1, Object arg2) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = new Object[]{"staticDeviceInfo_", "dynamicDeviceInfo_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\t\u0002\t", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Lazily create the shared parser with double-checked locking
                t1_2<InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new c_2<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public DynamicDeviceInfoOuterClass$DynamicDeviceInfo getDynamicDeviceInfo() {
        return this.dynamicDeviceInfo_ == null ? DynamicDeviceInfoOuterClass$DynamicDeviceInfo.getDefaultInstance() : this.dynamicDeviceInfo_;
    }

    private void setDynamicDeviceInfo(DynamicDeviceInfoOuterClass$DynamicDeviceInfo value) {
        value.getClass();
        this.dynamicDeviceInfo_ = value;
    }

    private void clearDynamicDeviceInfo() {
        this.dynamicDeviceInfo_ = null;
    }

    private void mergeDynamicDeviceInfo(DynamicDeviceInfoOuterClass$DynamicDeviceInfo value) {
        value.getClass();
        if (this.dynamicDeviceInfo_ == null || this.dynamicDeviceInfo_ == DynamicDeviceInfoOuterClass$DynamicDeviceInfo.getDefaultInstance()) {
            this.dynamicDeviceInfo_ = value;
        } else {
            this.dynamicDeviceInfo_ = DynamicDeviceInfoOuterClass$DynamicDeviceInfo.newBuilder(this.dynamicDeviceInfo_).mergeFrom(value).buildPartial();
        }
    }

    public StaticDeviceInfoOuterClass$StaticDeviceInfo getStaticDeviceInfo() {
        return this.staticDeviceInfo_ == null ? StaticDeviceInfoOuterClass$StaticDeviceInfo.getDefaultInstance() : this.staticDeviceInfo_;
    }

    private void setStaticDeviceInfo(StaticDeviceInfoOuterClass$StaticDeviceInfo value) {
        value.getClass();
        this.staticDeviceInfo_ = value;
    }

    private void clearStaticDeviceInfo() {
        this.staticDeviceInfo_ = null;
    }

    private void mergeStaticDeviceInfo(StaticDeviceInfoOuterClass$StaticDeviceInfo value) {
        value.getClass();
        if (this.staticDeviceInfo_ == null || this.staticDeviceInfo_ == StaticDeviceInfoOuterClass$StaticDeviceInfo.getDefaultInstance()) {
            this.staticDeviceInfo_ = value;
        } else {
            this.staticDeviceInfo_ = StaticDeviceInfoOuterClass$StaticDeviceInfo.newBuilder(this.staticDeviceInfo_).mergeFrom(value).buildPartial();
        }
    }

    public boolean hasDynamicDeviceInfo() {
        return this.dynamicDeviceInfo_ != null;
    }

    public boolean hasStaticDeviceInfo() {
        return this.staticDeviceInfo_ != null;
    }

    public static InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest parseFrom(ByteBuffer data, y_2 extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest parseFrom(l_2 data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest parseFrom(l_2 data, y_2 extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest parseFrom(byte[] data, y_2 extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest parseFrom(InputStream input, y_2 extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest parseDelimitedFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest parseDelimitedFrom(InputStream input, y_2 extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest parseFrom(n_2 input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest parseFrom(n_2 input, y_2 extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    static {
        InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest defaultInstance = new InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest.class, defaultInstance);
    }

    public static InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static t1_2<InitializationCompletedEventRequestOuterClass$InitializationCompletedEventRequest> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
