/*
 * Defines four protobuf-lite messages, Envelope, ScanConfig, ScanEvent and ScanResult, plus the
 * enums their fields use. Each message stores its field values and an int flags mask with one bit
 * per field, and its has methods only test that mask. Each builder keeps the same values with a
 * matching bits mask; buildPartial copies both into a new message, and build also rejects a
 * message that lacks a required field. Parsing runs through a builder's
 * mergeFrom(CodedInputStream), which dispatches on wire tags until readTag returns 0. Serializing
 * calls getSerializedSize first, which caches its result, and writeTo then emits the present
 * fields in field-number order.
 */
package com.norlavik.j.protocol;

import com.app.utf8.Utf8Validator;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Serves only as a container for the nested message classes and enums; all state lives in them.
 */
public final class ScanMessages {

    /**
     * Envelope has a single field, type. It is also required, so an Envelope without it fails
     * build() and isInitialized().
     */
    public static final class Envelope extends GeneratedMessageLite {

        private static final long serialVersionUID = 0L;
        /**
         * Shared empty instance created in the static block. Each builder's mergeFrom compares
         * against it by identity so it can return early.
         */
        private static final Envelope defaultInstance;

        /**
         * Holds DATA on the default instance. Whether type counts as set depends on bit 1 of
         * flags, not on this value.
         */
        private EnvelopeType type;
        /**
         * Cache for isInitialized: -1 means not yet computed, 0 means false, 1 means true. No code
         * here changes flags after buildPartial returns, so a cached answer stays correct.
         */
        private byte initializedState = -1;
        /**
         * Cache for getSerializedSize, with -1 meaning not yet computed. Fields are fixed once
         * buildPartial hands the message out, so the cached size stays valid.
         */
        private int memoizedSize = -1;
        /**
         * Presence mask; only bit 1 (value 1) is used, and it marks type as set.
         */
        private int flags;

        /**
         * Called only from buildPartial, which fills in the fields right after this returns.
         */
        private Envelope(EnvelopeBuilder builder) {
            super(builder);
        }

        /**
         * Called only from the static block to create the default instance.
         */
        private Envelope() {}

        public static Envelope getDefaultInstance() {
            return defaultInstance;
        }

        /**
         * Reports presence, not value. A message built without setType still returns DATA from
         * getType but returns false here.
         */
        public final boolean hasType() {
            return (flags & 1) == 1;
        }

        public final EnvelopeType getType() {
            return type;
        }

        /**
         * The answer is worked out once and stored in initializedState, so later calls only read
         * the cached byte.
         */
        public final boolean isInitialized() {
            byte localState = initializedState;
            if (localState != -1) {
                return localState == 1;
            }

            if (!hasType()) {
                initializedState = 0;
                return false;
            }

            initializedState = 1;
            return true;
        }

        @Override
        public final void writeTo(CodedOutputStream outputWriter) throws IOException {
            // getSerializedSize() runs first so memoizedSize is filled before anything is written.
            // The flag tests here must stay identical to those in getSerializedSize(), or the
            // cached size stops matching the bytes written.
            getSerializedSize();
            if ((flags & 1) == 1) {
                // Writes key 8 (field 1, varint wire type) and then the enum number. DATA, number
                // 1, produces the two bytes 08 01.
                outputWriter.writeEnum(1, type.getNumber());
            }
        }

        @Override
        public final int getSerializedSize() {
            // Returns the cached size if one exists; -1 means it has not been computed yet.
            int s = memoizedSize;
            if (s != -1) {
                return s;
            }

            int size = 0;
            if ((flags & 1) == 1) {
                // One key byte plus the varint of the number. Every EnvelopeType number (1 to 3)
                // fits in one byte, so this always adds 1 + 1 = 2.
                size += CodedOutputStream.computeEnumSize(1, type.getNumber());
            }
            memoizedSize = size;
            return size;
        }

        @Override
        protected final Object writeReplace() throws ObjectStreamException {
            // Hands Java serialization to the replacement object supplied by the base class.
            return super.writeReplace();
        }

        /**
         * Each call returns a fresh builder with no bits set and the default type value.
         */
        public static EnvelopeBuilder newBuilder() {
            return new EnvelopeBuilder();
        }

        @Override
        public final Envelope getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final EnvelopeBuilder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public final EnvelopeBuilder toBuilder() {
            // Starts a fresh builder and copies in only the fields this message has set.
            return newBuilder().mergeFrom(this);
        }

        public static final class EnvelopeBuilder
                extends GeneratedMessageLite.Builder<Envelope, EnvelopeBuilder> {
            /**
             * Presence mask with the same bit layout as Envelope.flags; buildPartial copies it
             * across.
             */
            private int bits;
            /**
             * Starts as DATA to match the default instance, so an unset type still reads DATA
             * after buildPartial.
             */
            private EnvelopeType typeValue = EnvelopeType.DATA;

            @Override
            public final EnvelopeBuilder clone() {
                // Delegates to copy, so a clone carries the set fields through a partial message.
                return copy();
            }

            @Override
            public final Envelope getDefaultInstanceForType() {
                return Envelope.getDefaultInstance();
            }

            @Override
            public final boolean isInitialized() {
                // Builds a throwaway partial message on every call just to check it; the builder
                // itself is not changed.
                return buildPartial().isInitialized();
            }

            private EnvelopeBuilder() {
                super();
            }

            public final EnvelopeBuilder copy() {
                // Round-trips through a partial message, so the new builder receives only the
                // fields whose bits were set. Unset fields keep the new builder's defaults.
                return new EnvelopeBuilder().mergeFrom(buildPartial());
            }

            public final Envelope build() {
                // The check runs on the partial message rather than the builder, so it sees
                // exactly the flags that buildPartial copied.
                Envelope result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public final Envelope buildPartial() {
                // Creates a new message on every call, and all values are copied by assignment, so
                // later builder changes never reach messages already built.
                Envelope result = new Envelope(this);
                int fromBits = this.bits;
                int toBits = 0;
                if ((fromBits & 1) == 1) {
                    toBits = 1;
                }
                // The value is copied even when the bit is clear, so a built message never holds a
                // null type.
                result.type = typeValue;
                result.flags = toBits;
                return result;
            }

            public final EnvelopeBuilder mergeFrom(Envelope obj) {
                // An identity check on the shared default instance only. Any other message with no
                // flags set gets past this check but copies nothing.
                if (obj == Envelope.getDefaultInstance()) return this;

                if (obj.hasType()) {
                    // getType cannot be null here: buildPartial and the static block always assign
                    // a constant, and setType would reject null.
                    setType(obj.getType());
                }
                return this;
            }

            public final EnvelopeBuilder mergeFrom(CodedInputStream r,
                    ExtensionRegistryLite extensions) throws IOException {
                while (true) {
                    // readTag returns 0 at the end of input, and case 0 then ends the loop.
                    int tag = r.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default:
                            // Keys with no case of their own go to parseUnknownField. When it
                            // returns false the loop stops and any later input is left unread.
                            if (!parseUnknownField(r, extensions, tag)) {
                                return this;
                            }
                            break;
                        // Key 8 is field 1 with the varint wire type (1 << 3 | 0).
                        case 8:
                            EnvelopeType value = EnvelopeType.forNumber(r.readEnum());
                            // forNumber returns null for any number outside 1 to 3. The bit then
                            // stays clear and the value read is dropped, so input whose only type
                            // is 7 yields a builder whose build() throws.
                            if (value != null) {
                                bits |= 1;
                                typeValue = value;
                            }
                            break;
                    }
                }
            }

            /**
             * Marks type as set; a later setType or mergeFrom simply overwrites it.
             */
            public final EnvelopeBuilder setType(EnvelopeType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bits |= 1;
                typeValue = value;
                return this;
            }
        }

        static {
            // flags stays 0 on the default instance, so hasType() is false and isInitialized()
            // returns false for it.
            defaultInstance = new Envelope();
            defaultInstance.type = EnvelopeType.DATA;
        }
    }

    /**
     * A message of five fields in which isInitialized requires only priority, so timestamp, label,
     * deadline and retries may all be absent.
     */
    public static final class ScanConfig extends GeneratedMessageLite {

        private static final long serialVersionUID = 0L;
        private static final ScanConfig defaultInstance;

        /**
         * Field 1, always encoded as fixed64, so it takes 8 value bytes whatever its value.
         */
        private long timestamp;
        /**
         * Holds either a String or a ByteString. getLabel and getLabelBytes switch between the two
         * forms in place.
         */
        private Object label;
        private Priority priority;
        /**
         * Field 4, encoded as fixed64 like timestamp.
         */
        private long deadline;
        /**
         * Field 5, encoded as fixed32, so it takes 4 value bytes even for 0 or negative values.
         */
        private int retries;
        private byte initializedState = -1;
        private int memoizedSize = -1;
        /**
         * Presence mask: 1 timestamp, 2 label, 4 priority, 8 deadline, 16 retries.
         */
        private int flags;

        private ScanConfig(ScanConfigBuilder builder) {
            super(builder);
        }

        private ScanConfig() {}

        public static ScanConfig getDefaultInstance() {
            return defaultInstance;
        }

        public final boolean hasTimestamp() {
            return (flags & 1) == 1;
        }

        public final long getTimestamp() {
            return timestamp;
        }

        public final boolean hasLabel() {
            return (flags & 2) == 2;
        }

        /**
         * label holds either a String or the byte form read from input. The decoded String replaces
         * the bytes only when Utf8Validator.isValidUtf8(bs) returns true; otherwise every call
         * decodes again.
         */
        public final String getLabel() {
            Object ref = label;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                // Any value that is not a String is taken to be a ByteString, which is the only
                // other type that buildPartial and the static block store.
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                // For bytes that are not valid UTF-8, the decoded String contains replacement
                // characters. Leaving the bytes in place lets writeTo emit the original bytes.
                if (Utf8Validator.isValidUtf8(bs)) {
                    label = s;
                }
                return s;
            }
        }

        /**
         * A String label is converted once and the byte form is stored, so getSerializedSize() and
         * writeTo reuse the same bytes. After that, getLabel decodes from those bytes.
         */
        private ByteString getLabelBytes() {
            Object ref = label;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                label = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public final boolean hasPriority() {
            return (flags & 4) == 4;
        }

        public final Priority getPriority() {
            return priority;
        }

        public final boolean hasDeadline() {
            return (flags & 8) == 8;
        }

        public final long getDeadline() {
            return deadline;
        }

        public final boolean hasRetries() {
            return (flags & 16) == 16;
        }

        public final int getRetries() {
            return retries;
        }

        /**
         * Only priority is required. The result is cached in initializedState after the first
         * call.
         */
        public final boolean isInitialized() {
            byte localState = initializedState;
            if (localState != -1) {
                return localState == 1;
            }

            if (!hasPriority()) {
                initializedState = 0;
                return false;
            }

            initializedState = 1;
            return true;
        }

        @Override
        public final void writeTo(CodedOutputStream output) throws IOException {
            // getSerializedSize() runs first, as in Envelope, and the five flag tests must match
            // those in getSerializedSize() one for one.
            getSerializedSize();
            if ((flags & 1) == 1) {
                // Key 9 followed by the 8 raw bytes of timestamp, 9 bytes in all.
                output.writeFixed64(1, timestamp);
            }
            if ((flags & 2) == 2) {
                // getLabelBytes returns the ByteString that getSerializedSize already stored, so
                // the bytes written match the bytes counted.
                output.writeBytes(2, getLabelBytes());
            }
            if ((flags & 4) == 4) {
                // A Priority number of 1 to 5 is a single varint byte after key 24.
                output.writeEnum(3, priority.getNumber());
            }
            if ((flags & 8) == 8) {
                output.writeFixed64(4, deadline);
            }
            if ((flags & 16) == 16) {
                output.writeFixed32(5, retries);
            }
        }

        @Override
        public final int getSerializedSize() {
            int s = memoizedSize;
            if (s != -1) {
                return s;
            }

            int size = 0;
            if ((flags & 1) == 1) {
                // 1 key byte + 8 value bytes = 9 bytes, regardless of value.
                size += CodedOutputStream.computeFixed64Size(1, timestamp);
            }
            if ((flags & 2) == 2) {
                // Key byte, length varint and the bytes themselves: a label of "abc" adds 1 + 1 +
                // 3 = 5.
                size += CodedOutputStream.computeBytesSize(2, getLabelBytes());
            }
            if ((flags & 4) == 4) {
                // Every Priority number fits one varint byte, so this adds 2.
                size += CodedOutputStream.computeEnumSize(3, priority.getNumber());
            }
            if ((flags & 8) == 8) {
                size += CodedOutputStream.computeFixed64Size(4, deadline);
            }
            if ((flags & 16) == 16) {
                // 1 + 4 = 5 bytes. A message with all five fields set and a label of "abc" totals
                // 9 + 5 + 2 + 9 + 5 = 30.
                size += CodedOutputStream.computeFixed32Size(5, retries);
            }
            memoizedSize = size;
            return size;
        }

        @Override
        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * This returns null, not an empty message, when builder.mergeDelimitedFrom(is) returns
         * false. A parsed message without priority throws instead of being returned.
         */
        public static ScanConfig parseFrom(InputStream is) throws IOException {
            ScanConfigBuilder builder = newBuilder();
            // mergeDelimitedFrom reads a varint length prefix and then exactly that many message
            // bytes. One call therefore consumes one length-prefixed message and leaves the rest
            // of the stream for the next call.
            if (builder.mergeDelimitedFrom(is)) {
                ScanConfig createdMessage = builder.buildPartial();
                if (!createdMessage.isInitialized()) {
                    // asInvalidProtocolBufferException turns the missing-field error into an
                    // IOException subtype, which matches the method's throws clause.
                    throw new UninitializedMessageException(createdMessage)
                            .asInvalidProtocolBufferException();
                }
                return createdMessage;
            } else {
                return null;
            }
        }

        public static ScanConfigBuilder newBuilder() {
            return new ScanConfigBuilder();
        }

        @Override
        public final ScanConfig getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final ScanConfigBuilder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public final ScanConfigBuilder toBuilder() {
            return newBuilder().mergeFrom(this);
        }

        public static final class ScanConfigBuilder
                extends GeneratedMessageLite.Builder<ScanConfig, ScanConfigBuilder> {
            /**
             * Mask with the same bit layout as ScanConfig.flags.
             */
            private int bits;
            private long timestampValue;
            /**
             * Starts as the empty String. Parsing field 2 stores the ByteString that was read, and
             * setLabel puts a String back.
             */
            private Object labelValue = "";
            /**
             * Matches the default instance's priority. An unset priority therefore still reads
             * PRIORITY_HIGH, but build() fails because bit 4 is clear.
             */
            private Priority priorityValue = Priority.PRIORITY_HIGH;
            private long deadlineValue;
            private int retriesValue;

            @Override
            public final ScanConfigBuilder clone() {
                return copy();
            }

            @Override
            public final ScanConfig getDefaultInstanceForType() {
                return ScanConfig.getDefaultInstance();
            }

            @Override
            public final boolean isInitialized() {
                return buildPartial().isInitialized();
            }

            private ScanConfigBuilder() {
                super();
            }

            public final ScanConfigBuilder copy() {
                return new ScanConfigBuilder().mergeFrom(buildPartial());
            }

            public final ScanConfig build() {
                ScanConfig result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Every value is copied whether or not its bit is set; only the mask decides presence.
             * With bits 1 | 4 = 5, the message reports timestamp and priority as set and the other
             * three fields as absent.
             */
            public final ScanConfig buildPartial() {
                ScanConfig result = new ScanConfig(this);
                int fromBits = bits;
                int toBits = 0;
                if ((fromBits & 1) == 1) {
                    toBits = 1;
                }
                result.timestamp = timestampValue;
                if ((fromBits & 2) == 2) {
                    toBits |= 2;
                }
                // The Object reference is shared, so the message starts with whichever form the
                // builder held, String or ByteString.
                result.label = labelValue;
                if ((fromBits & 4) == 4) {
                    toBits |= 4;
                }
                result.priority = priorityValue;
                if ((fromBits & 8) == 8) {
                    toBits |= 8;
                }
                result.deadline = deadlineValue;
                if ((fromBits & 16) == 16) {
                    toBits |= 16;
                }
                result.retries = retriesValue;
                result.flags = toBits;
                return result;
            }

            public final ScanConfigBuilder mergeFrom(ScanConfig obj) {
                // Identity skip for the shared default instance, as in Envelope.
                if (obj == ScanConfig.getDefaultInstance()) return this;

                if (obj.hasTimestamp()) {
                    setTimestamp(obj.getTimestamp());
                }
                if (obj.hasLabel()) {
                    // getLabel decodes a byte label, so this builder receives a String rather than
                    // the source's bytes.
                    setLabel(obj.getLabel());
                }
                if (obj.hasPriority()) {
                    setPriority(obj.getPriority());
                }
                if (obj.hasDeadline()) {
                    setDeadline(obj.getDeadline());
                }
                if (obj.hasRetries()) {
                    setRetries(obj.getRetries());
                }
                return this;
            }

            public final ScanConfigBuilder mergeFrom(CodedInputStream r,
                    ExtensionRegistryLite extensions) throws IOException {
                while (true) {
                    int tag = r.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            // Unmatched keys are handled as in Envelope. Field 1 sent as a varint
                            // (key 8) lands here instead of in timestamp, because only key 9 is
                            // matched for it.
                            if (!parseUnknownField(r, extensions, tag)) {
                                return this;
                            }
                            break;
                        }
                        // Key 9 = 1 << 3 | 1, field 1 with the fixed64 wire type. If a field
                        // appears more than once in the input, the last value wins.
                        case 9: {
                            bits |= 1;
                            timestampValue = r.readFixed64();
                            break;
                        }
                        // Key 18 = 2 << 3 | 2, the length-delimited wire type. The bytes stay
                        // undecoded until getLabel is called.
                        case 18: {
                            bits |= 2;
                            labelValue = r.readBytes();
                            break;
                        }
                        // Key 24 = 3 << 3 | 0. Numbers outside 1 to 5 leave priority unchanged and
                        // are dropped.
                        case 24: {
                            Priority value = Priority.forNumber(r.readEnum());
                            if (value != null) {
                                bits |= 4;
                                priorityValue = value;
                            }
                            break;
                        }
                        // Key 33 = 4 << 3 | 1, fixed64.
                        case 33: {
                            bits |= 8;
                            deadlineValue = r.readFixed64();
                            break;
                        }
                        // Key 45 = 5 << 3 | 5, the fixed32 wire type.
                        case 45: {
                            bits |= 16;
                            retriesValue = r.readFixed32();
                            break;
                        }
                    }
                }
            }

            public final ScanConfigBuilder setTimestamp(long value) {
                bits |= 1;
                timestampValue = value;
                return this;
            }

            /**
             * Stores the String as given; conversion to bytes waits until the message is sized or
             * written.
             */
            public final ScanConfigBuilder setLabel(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bits |= 2;
                labelValue = value;
                return this;
            }

            /**
             * Setting priority is the only way a built ScanConfig passes isInitialized.
             */
            public final ScanConfigBuilder setPriority(Priority value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bits |= 4;
                priorityValue = value;
                return this;
            }

            public final ScanConfigBuilder setDeadline(long value) {
                bits |= 8;
                deadlineValue = value;
                return this;
            }

            public final ScanConfigBuilder setRetries(int value) {
                bits |= 16;
                retriesValue = value;
                return this;
            }
        }

        /**
         * Wire numbers 1 to 5. forNumber maps a number back to a constant and returns null for any
         * other number, which the parser treats as not set.
         */
        public enum Priority implements Internal.EnumLite {
            PRIORITY_HIGH (1),
            PRIORITY_NORMAL (2),
            PRIORITY_BACKGROUND (3),
            PRIORITY_OPPORTUNISTIC (4),
            PRIORITY_OFF (5);

            /**
             * Lookup object that defers to forNumber, so both mappings always agree.
             */
            private static Internal.EnumLiteMap<Priority> internalValueMap =
                    new Internal.EnumLiteMap<Priority>() {
                public Priority findValueByNumber(int number) {
                    return Priority.forNumber(number);
                }
            };

            private final int value;

            /**
             * Returns the number written on the wire, not the ordinal; PRIORITY_HIGH is 1 even
             * though its ordinal is 0.
             */
            public final int getNumber() {
                return value;
            }

            public static Priority forNumber(int value) {
                switch (value) {
                    case 1: return PRIORITY_HIGH;
                    case 2: return PRIORITY_NORMAL;
                    case 3: return PRIORITY_BACKGROUND;
                    case 4: return PRIORITY_OPPORTUNISTIC;
                    case 5: return PRIORITY_OFF;
                    default: return null;
                }
            }

            Priority(int value) {
                this.value = value;
            }
        }

        static {
            // flags stays 0, so every has method returns false and isInitialized() is false here.
            defaultInstance = new ScanConfig();
            defaultInstance.timestamp = 0L;
            defaultInstance.label = "";
            defaultInstance.priority = Priority.PRIORITY_HIGH;
            defaultInstance.deadline = 0L;
            defaultInstance.retries = 0;
        }
    }

    /**
     * Uses the same field numbers and encodings as ScanConfig, with type, duration and count in
     * fields 3 to 5. isInitialized requires only type.
     */
    public static final class ScanEvent extends GeneratedMessageLite {

        private static final long serialVersionUID = 0L;
        private static final ScanEvent defaultInstance;

        private long timestamp;
        /**
         * String or ByteString, switched in place by getLabel and getLabelBytes, exactly as in
         * ScanConfig.
         */
        private Object label;
        private EventType type;
        private long duration;
        private int count;
        private byte initializedState = -1;
        private int memoizedSize = -1;
        /**
         * Presence mask: 1 timestamp, 2 label, 4 type, 8 duration, 16 count.
         */
        private int flags;

        private ScanEvent(ScanEventBuilder builder) {
            super(builder);
        }

        private ScanEvent() {}

        public static ScanEvent getDefaultInstance() {
            return defaultInstance;
        }

        public final boolean hasTimestamp() {
            return (flags & 1) == 1;
        }

        public final long getTimestamp() {
            return timestamp;
        }

        public final boolean hasLabel() {
            return (flags & 2) == 2;
        }

        /**
         * As with ScanConfig, the decoded String is cached only when Utf8Validator.isValidUtf8(bs)
         * returns true.
         */
        public final String getLabel() {
            Object ref = label;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                // Keeping invalid bytes undecoded lets writeTo emit them unchanged rather than the
                // replacement characters in s.
                if (Utf8Validator.isValidUtf8(bs)) {
                    label = s;
                }
                return s;
            }
        }

        /**
         * Converts a String label to bytes once and stores them, so the size pass and the write
         * pass see the same bytes.
         */
        private ByteString getLabelBytes() {
            Object ref = label;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                label = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public final boolean hasType() {
            return (flags & 4) == 4;
        }

        public final EventType getType() {
            return type;
        }

        public final boolean hasDuration() {
            return (flags & 8) == 8;
        }

        public final long getDuration() {
            return duration;
        }

        public final boolean hasCount() {
            return (flags & 16) == 16;
        }

        public final int getCount() {
            return count;
        }

        /**
         * Only type is required; the answer is cached in initializedState.
         */
        public final boolean isInitialized() {
            byte localState = initializedState;
            if (localState != -1) {
                return localState == 1;
            }

            if (!hasType()) {
                initializedState = 0;
                return false;
            }

            initializedState = 1;
            return true;
        }

        @Override
        public final void writeTo(CodedOutputStream output) throws IOException {
            // The flag tests below must stay identical to those in getSerializedSize() so the
            // cached size matches the output.
            getSerializedSize();
            if ((flags & 1) == 1) {
                output.writeFixed64(1, timestamp);
            }
            if ((flags & 2) == 2) {
                output.writeBytes(2, getLabelBytes());
            }
            if ((flags & 4) == 4) {
                // EventType numbers 1 to 7 each take one varint byte after key 24.
                output.writeEnum(3, type.getNumber());
            }
            if ((flags & 8) == 8) {
                output.writeFixed64(4, duration);
            }
            if ((flags & 16) == 16) {
                output.writeFixed32(5, count);
            }
        }

        @Override
        public final int getSerializedSize() {
            int s = memoizedSize;
            if (s != -1) {
                return s;
            }

            int size = 0;
            if ((flags & 1) == 1) {
                size += CodedOutputStream.computeFixed64Size(1, timestamp);
            }
            if ((flags & 2) == 2) {
                size += CodedOutputStream.computeBytesSize(2, getLabelBytes());
            }
            if ((flags & 4) == 4) {
                size += CodedOutputStream.computeEnumSize(3, type.getNumber());
            }
            if ((flags & 8) == 8) {
                size += CodedOutputStream.computeFixed64Size(4, duration);
            }
            if ((flags & 16) == 16) {
                // An event with timestamp, type, duration and count but no label comes to 9 + 2 +
                // 9 + 5 = 25 bytes.
                size += CodedOutputStream.computeFixed32Size(5, count);
            }
            memoizedSize = size;
            return size;
        }

        @Override
        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static ScanEventBuilder newBuilder() {
            return new ScanEventBuilder();
        }

        @Override
        public final ScanEvent getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final ScanEventBuilder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public final ScanEventBuilder toBuilder() {
            return newBuilder().mergeFrom(this);
        }

        public static final class ScanEventBuilder
                extends GeneratedMessageLite.Builder<ScanEvent, ScanEventBuilder> {
            private int bits;
            private long timestampValue;
            private Object labelValue = "";
            /**
             * Defaults to SCAN_FINISHED to match the default instance; without bit 4, build()
             * still fails.
             */
            private EventType typeValue = EventType.SCAN_FINISHED;
            private long durationValue;
            private int countValue;

            @Override
            public final ScanEventBuilder clone() {
                return copy();
            }

            @Override
            public final ScanEvent getDefaultInstanceForType() {
                return ScanEvent.getDefaultInstance();
            }

            @Override
            public final boolean isInitialized() {
                return buildPartial().isInitialized();
            }

            private ScanEventBuilder() {
                super();
            }

            public final ScanEventBuilder copy() {
                return new ScanEventBuilder().mergeFrom(buildPartial());
            }

            public final ScanEvent build() {
                ScanEvent result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public final ScanEvent buildPartial() {
                // Copies every value and carries over only the bits that were set, so presence
                // follows the mask alone.
                ScanEvent result = new ScanEvent(this);
                int fromBits = bits;
                int toBits = 0;
                if ((fromBits & 1) == 1) {
                    toBits = 1;
                }
                result.timestamp = timestampValue;
                if ((fromBits & 2) == 2) {
                    toBits |= 2;
                }
                result.label = labelValue;
                if ((fromBits & 4) == 4) {
                    toBits |= 4;
                }
                result.type = typeValue;
                if ((fromBits & 8) == 8) {
                    toBits |= 8;
                }
                result.duration = durationValue;
                if ((fromBits & 16) == 16) {
                    toBits |= 16;
                }
                result.count = countValue;
                result.flags = toBits;
                return result;
            }

            public final ScanEventBuilder mergeFrom(ScanEvent obj) {
                // Identity skip for the shared default instance.
                if (obj == ScanEvent.getDefaultInstance()) return this;

                if (obj.hasTimestamp()) {
                    setTimestamp(obj.getTimestamp());
                }
                if (obj.hasLabel()) {
                    // The builder receives the decoded String, not the source's bytes.
                    setLabel(obj.getLabel());
                }
                if (obj.hasType()) {
                    setType(obj.getType());
                }
                if (obj.hasDuration()) {
                    setDuration(obj.getDuration());
                }
                if (obj.hasCount()) {
                    setCount(obj.getCount());
                }
                return this;
            }

            public final ScanEventBuilder mergeFrom(CodedInputStream r,
                    ExtensionRegistryLite extensions) throws IOException {
                while (true) {
                    int tag = r.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!parseUnknownField(r, extensions, tag)) {
                                return this;
                            }
                            break;
                        }
                        // Key 9 = field 1 as fixed64, matching ScanConfig's layout.
                        case 9: {
                            bits |= 1;
                            timestampValue = r.readFixed64();
                            break;
                        }
                        // Key 18, length-delimited; the bytes are decoded lazily.
                        case 18: {
                            bits |= 2;
                            labelValue = r.readBytes();
                            break;
                        }
                        case 24: {
                            // EventType has no number 4, so a type of 4 is dropped like any other
                            // unknown number, and the earlier value, if any, stays.
                            EventType value = EventType.forNumber(r.readEnum());
                            if (value != null) {
                                bits |= 4;
                                typeValue = value;
                            }
                            break;
                        }
                        // Key 33 = field 4 as fixed64.
                        case 33: {
                            bits |= 8;
                            durationValue = r.readFixed64();
                            break;
                        }
                        // Key 45 = field 5 as fixed32.
                        case 45: {
                            bits |= 16;
                            countValue = r.readFixed32();
                            break;
                        }
                    }
                }
            }

            public final ScanEventBuilder setTimestamp(long value) {
                bits |= 1;
                timestampValue = value;
                return this;
            }

            /**
             * Stores the String as given; getLabelBytes converts it when the message is sized.
             */
            public final ScanEventBuilder setLabel(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bits |= 2;
                labelValue = value;
                return this;
            }

            public final ScanEventBuilder setType(EventType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bits |= 4;
                typeValue = value;
                return this;
            }

            public final ScanEventBuilder setDuration(long value) {
                bits |= 8;
                durationValue = value;
                return this;
            }

            public final ScanEventBuilder setCount(int value) {
                bits |= 16;
                countValue = value;
                return this;
            }
        }

        /**
         * Numbers run 1 to 3 and 5 to 7. forNumber returns null for 4 and for anything outside
         * that range.
         */
        public enum EventType implements Internal.EnumLite {
            SCAN_FINISHED (1),
            SWITCHING (2),
            SWITCHED (3),
            PRODUCER_FAILURE (5),
            PRODUCER_ARRIVED (6),
            PRODUCER_LEFT (7);

            /**
             * Lookup object that defers to forNumber.
             */
            private static Internal.EnumLiteMap<EventType> internalValueMap =
                    new Internal.EnumLiteMap<EventType>() {
                public EventType findValueByNumber(int number) {
                    return EventType.forNumber(number);
                }
            };

            private final int value;

            public final int getNumber() {
                return value;
            }

            public static EventType forNumber(int value) {
                switch (value) {
                    case 1: return SCAN_FINISHED;
                    case 2: return SWITCHING;
                    case 3: return SWITCHED;
                    case 5: return PRODUCER_FAILURE;
                    case 6: return PRODUCER_ARRIVED;
                    case 7: return PRODUCER_LEFT;
                    default: return null;
                }
            }

            EventType(int value) {
                this.value = value;
            }
        }

        static {
            // flags stays 0, so isInitialized() is false for the default instance.
            defaultInstance = new ScanEvent();
            defaultInstance.timestamp = 0L;
            defaultInstance.label = "";
            defaultInstance.type = EventType.SCAN_FINISHED;
            defaultInstance.duration = 0L;
            defaultInstance.count = 0;
        }
    }

    /**
     * A message of ten fields in which isInitialized requires timestamp, rssi, level and
     * radioType.
     */
    public static final class ScanResult extends GeneratedMessageLite {

        private static final long serialVersionUID = 0L;
        private static final ScanResult defaultInstance;

        private long timestamp;
        /**
         * Field 2, encoded as an int64 varint. A negative value such as -60 takes 10 value bytes
         * plus the key.
         */
        private long rssi;
        /**
         * Field 3, encoded as a zigzag sint32: -1 encodes as 1 and 1 as 2, each in one byte.
         */
        private int level;
        /**
         * Field 4, encoded as an int32 varint. A negative value is sign-extended to 10 bytes.
         */
        private int channel;
        /**
         * Field 5, int32 like channel, so a negative noise value also takes 10 bytes.
         */
        private int noise;
        private Object ssid;
        private Object bssid;
        /**
         * Field 8, fixed64.
         */
        private long timestampNanos;
        /**
         * Field 9, fixed32.
         */
        private int frequency;
        private RadioType radioType;
        private byte initializedState = -1;
        private int memoizedSize = -1;
        /**
         * Presence mask in field order: 0x01 timestamp, 0x02 rssi, 0x04 level, 0x08 channel, 0x10
         * noise, 0x20 ssid, 0x40 bssid, 0x80 timestampNanos, 0x100 frequency, 0x200 radioType.
         */
        private int flags;

        private ScanResult(ScanResultBuilder builder) {
            super(builder);
        }

        private ScanResult() {}

        public static ScanResult getDefaultInstance() {
            return defaultInstance;
        }

        public final boolean hasTimestamp() {
            return (flags & 0x01) == 0x01;
        }

        public final long getTimestamp() {
            return timestamp;
        }

        public final boolean hasRssi() {
            return (flags & 0x02) == 0x02;
        }

        public final long getRssi() {
            return rssi;
        }

        public final boolean hasLevel() {
            return (flags & 0x04) == 0x04;
        }

        public final int getLevel() {
            return level;
        }

        public final boolean hasChannel() {
            // Compares with 8, the same value as 0x08. The has methods below mix hex masks with
            // decimal results in the same way.
            return (flags & 0x08) == 8;
        }

        public final int getChannel() {
            return channel;
        }

        public final boolean hasNoise() {
            return (flags & 0x10) == 16;
        }

        public final int getNoise() {
            return noise;
        }

        public final boolean hasSsid() {
            return (flags & 0x20) == 32;
        }

        /**
         * ssid holds a String or bytes. The decoded String is kept only when
         * Utf8Validator.isValidUtf8(bs) returns true.
         */
        public final String getSsid() {
            Object ref = ssid;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (Utf8Validator.isValidUtf8(bs)) {
                    ssid = s;
                }
                return s;
            }
        }

        /**
         * A String ssid is replaced by its byte form so getSerializedSize() and writeTo share it.
         */
        private ByteString getSsidBytes() {
            Object ref = ssid;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                ssid = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public final boolean hasBssid() {
            return (flags & 0x40) == 64;
        }

        /**
         * The same caching rule as ssid applies, keyed on Utf8Validator.isValidUtf8(bs).
         */
        public final String getBssid() {
            Object ref = bssid;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (Utf8Validator.isValidUtf8(bs)) {
                    bssid = s;
                }
                return s;
            }
        }

        /**
         * Same in-place swap as getSsidBytes, applied to bssid.
         */
        private ByteString getBssidBytes() {
            Object ref = bssid;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                bssid = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public final boolean hasTimestampNanos() {
            return (flags & 0x80) == 128;
        }

        public final long getTimestampNanos() {
            return timestampNanos;
        }

        public final boolean hasFrequency() {
            return (flags & 0x100) == 256;
        }

        public final int getFrequency() {
            return frequency;
        }

        public final boolean hasRadioType() {
            return (flags & 0x200) == 512;
        }

        public final RadioType getRadioType() {
            return radioType;
        }

        /**
         * Checks the four required bits in turn and stops at the first one missing. For example, a
         * message with timestamp, rssi and level but no radioType fails at the last check.
         */
        public final boolean isInitialized() {
            byte localState = initializedState;
            if (localState != -1) {
                return localState == 1;
            }

            if (!hasTimestamp()) {
                initializedState = 0;
                return false;
            }
            if (!hasRssi()) {
                initializedState = 0;
                return false;
            }
            if (!hasLevel()) {
                initializedState = 0;
                return false;
            }
            if (!hasRadioType()) {
                initializedState = 0;
                return false;
            }

            initializedState = 1;
            return true;
        }

        @Override
        public final void writeTo(CodedOutputStream output) throws IOException {
            // getSerializedSize() runs first. Each of the ten flag tests below must match its
            // counterpart in getSerializedSize().
            getSerializedSize();
            if ((flags & 0x01) == 0x01) {
                output.writeFixed64(1, timestamp);
            }
            if ((flags & 0x02) == 0x02) {
                // Key 0x10, then rssi as an int64 varint; -60 gives 10 value bytes.
                output.writeInt64(2, rssi);
            }
            if ((flags & 0x04) == 0x04) {
                // Zigzag keeps small negative levels short: -70 maps to 139, a two-byte varint.
                output.writeSInt32(3, level);
            }
            if ((flags & 0x08) == 8) {
                // Channel 6 gives one value byte after key 32, but any negative value gives 10.
                output.writeInt32(4, channel);
            }
            if ((flags & 0x10) == 16) {
                output.writeInt32(5, noise);
            }
            if ((flags & 0x20) == 32) {
                // getSsidBytes returns the ByteString stored during getSerializedSize.
                output.writeBytes(6, getSsidBytes());
            }
            if ((flags & 0x40) == 64) {
                output.writeBytes(7, getBssidBytes());
            }
            if ((flags & 0x80) == 128) {
                output.writeFixed64(8, timestampNanos);
            }
            if ((flags & 0x100) == 256) {
                output.writeFixed32(9, frequency);
            }
            if ((flags & 0x200) == 512) {
                // Key 80 = 10 << 3 | 0 still fits in one byte, and every RadioType number fits in
                // one more.
                output.writeEnum(10, radioType.getNumber());
            }
        }

        @Override
        public final int getSerializedSize() {
            int s = memoizedSize;
            if (s != -1) {
                return s;
            }

            int size = 0;
            if ((flags & 0x01) == 0x01) {
                size += CodedOutputStream.computeFixed64Size(1, timestamp);
            }
            if ((flags & 0x02) == 0x02) {
                size += CodedOutputStream.computeInt64Size(2, rssi);
            }
            if ((flags & 0x04) == 0x04) {
                size += CodedOutputStream.computeSInt32Size(3, level);
            }
            if ((flags & 0x08) == 8) {
                size += CodedOutputStream.computeInt32Size(4, channel);
            }
            if ((flags & 0x10) == 16) {
                size += CodedOutputStream.computeInt32Size(5, noise);
            }
            if ((flags & 0x20) == 32) {
                size += CodedOutputStream.computeBytesSize(6, getSsidBytes());
            }
            if ((flags & 0x40) == 64) {
                size += CodedOutputStream.computeBytesSize(7, getBssidBytes());
            }
            if ((flags & 0x80) == 128) {
                size += CodedOutputStream.computeFixed64Size(8, timestampNanos);
            }
            if ((flags & 0x100) == 256) {
                size += CodedOutputStream.computeFixed32Size(9, frequency);
            }
            if ((flags & 0x200) == 512) {
                size += CodedOutputStream.computeEnumSize(10, radioType.getNumber());
            }
            // The smallest valid result, with timestamp, rssi -60, level -70 and radioType only,
            // totals 9 + 11 + 3 + 2 = 25.
            memoizedSize = size;
            return size;
        }

        @Override
        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static ScanResultBuilder newBuilder() {
            return new ScanResultBuilder();
        }

        @Override
        public final ScanResult getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final ScanResultBuilder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public final ScanResultBuilder toBuilder() {
            return newBuilder().mergeFrom(this);
        }

        public static final class ScanResultBuilder
                extends GeneratedMessageLite.Builder<ScanResult, ScanResultBuilder> {
            /**
             * Mask with the same bit layout as ScanResult.flags.
             */
            private int bits;
            private long timestampValue;
            private long rssiValue;
            private int levelValue;
            private int channelValue;
            private int noiseValue;
            private Object ssidValue = "";
            private Object bssidValue = "";
            private long timestampNanosValue;
            private int frequencyValue;
            /**
             * Matches the default instance. Because radioType is required, a builder that never
             * sets it still fails build() even though this value is WLAN.
             */
            private RadioType radioTypeValue = RadioType.WLAN;

            @Override
            public final ScanResultBuilder clone() {
                return copy();
            }

            @Override
            public final ScanResult getDefaultInstanceForType() {
                return ScanResult.getDefaultInstance();
            }

            @Override
            public final boolean isInitialized() {
                return buildPartial().isInitialized();
            }

            private ScanResultBuilder() {
                super();
            }

            public final ScanResultBuilder copy() {
                return new ScanResultBuilder().mergeFrom(buildPartial());
            }

            public final ScanResult build() {
                ScanResult result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            public final ScanResult buildPartial() {
                ScanResult result = new ScanResult(this);
                int fromBits = bits;
                int toBits = 0;
                if ((fromBits & 0x01) == 0x01) {
                    // Plain assignment for the first bit, then |= for the rest, since toBits
                    // starts at 0.
                    toBits = 0x01;
                }
                result.timestamp = timestampValue;
                if ((fromBits & 0x02) == 0x02) {
                    toBits |= 0x02;
                }
                result.rssi = rssiValue;
                if ((fromBits & 0x04) == 0x04) {
                    toBits |= 0x04;
                }
                result.level = levelValue;
                if ((fromBits & 0x08) == 0x08) {
                    toBits |= 0x08;
                }
                result.channel = channelValue;
                if ((fromBits & 0x10) == 0x10) {
                    toBits |= 0x10;
                }
                result.noise = noiseValue;
                if ((fromBits & 0x20) == 0x20) {
                    toBits |= 0x20;
                }
                result.ssid = ssidValue;
                if ((fromBits & 0x40) == 0x40) {
                    toBits |= 0x40;
                }
                result.bssid = bssidValue;
                if ((fromBits & 0x80) == 0x80) {
                    toBits |= 0x80;
                }
                result.timestampNanos = timestampNanosValue;
                if ((fromBits & 0x100) == 0x100) {
                    toBits |= 0x100;
                }
                result.frequency = frequencyValue;
                if ((fromBits & 0x200) == 0x200) {
                    toBits |= 0x200;
                }
                result.radioType = radioTypeValue;
                result.flags = toBits;
                return result;
            }

            public final ScanResultBuilder mergeFrom(ScanResult obj) {
                // Identity skip for the shared default instance.
                if (obj == ScanResult.getDefaultInstance()) return this;

                if (obj.hasTimestamp()) {
                    setTimestamp(obj.getTimestamp());
                }
                if (obj.hasRssi()) {
                    setRssi(obj.getRssi());
                }
                if (obj.hasLevel()) {
                    setLevel(obj.getLevel());
                }
                if (obj.hasChannel()) {
                    setChannel(obj.getChannel());
                }
                if (obj.hasNoise()) {
                    setNoise(obj.getNoise());
                }
                if (obj.hasSsid()) {
                    // getSsid decodes a byte ssid, so this builder receives a String.
                    setSsid(obj.getSsid());
                }
                if (obj.hasBssid()) {
                    setBssid(obj.getBssid());
                }
                if (obj.hasTimestampNanos()) {
                    setTimestampNanos(obj.getTimestampNanos());
                }
                if (obj.hasFrequency()) {
                    setFrequency(obj.getFrequency());
                }
                if (obj.hasRadioType()) {
                    setRadioType(obj.getRadioType());
                }
                return this;
            }

            public final ScanResultBuilder mergeFrom(CodedInputStream r,
                    ExtensionRegistryLite extensions) throws IOException {
                while (true) {
                    int tag = r.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            // Unmatched keys are handled as in Envelope; a known field sent with a
                            // different wire type also ends up here.
                            if (!parseUnknownField(r, extensions, tag)) {
                                return this;
                            }
                            break;
                        }
                        // Key 9 = field 1 as fixed64.
                        case 9: {
                            bits |= 0x01;
                            timestampValue = r.readFixed64();
                            break;
                        }
                        // Key 16 = 2 << 3 | 0; readInt64 accepts the 10-byte form of negative
                        // values.
                        case 16: {
                            bits |= 0x02;
                            rssiValue = r.readInt64();
                            break;
                        }
                        // Key 24 = field 3 as a varint, which readSInt32 zigzag-decodes.
                        case 24: {
                            bits |= 0x04;
                            levelValue = r.readSInt32();
                            break;
                        }
                        // Key 32 = 4 << 3 | 0.
                        case 32: {
                            bits |= 0x08;
                            channelValue = r.readInt32();
                            break;
                        }
                        // Key 40 = 5 << 3 | 0.
                        case 40: {
                            bits |= 0x10;
                            noiseValue = r.readInt32();
                            break;
                        }
                        // Key 50 = 6 << 3 | 2, length-delimited; the bytes stay undecoded until
                        // getSsid.
                        case 50: {
                            bits |= 0x20;
                            ssidValue = r.readBytes();
                            break;
                        }
                        // Key 58 = 7 << 3 | 2.
                        case 58: {
                            bits |= 0x40;
                            bssidValue = r.readBytes();
                            break;
                        }
                        // Key 65 = 8 << 3 | 1, fixed64.
                        case 65: {
                            bits |= 0x80;
                            timestampNanosValue = r.readFixed64();
                            break;
                        }
                        // Key 77 = 9 << 3 | 5, fixed32.
                        case 77: {
                            bits |= 0x100;
                            frequencyValue = r.readFixed32();
                            break;
                        }
                        case 80: {
                            // Key 80 = 10 << 3 | 0. Numbers outside 1 to 6 are dropped and leave
                            // any earlier radioType in place.
                            RadioType value = RadioType.forNumber(r.readEnum());
                            if (value != null) {
                                bits |= 0x200;
                                radioTypeValue = value;
                            }
                            break;
                        }
                    }
                }
            }

            public final ScanResultBuilder setTimestamp(long value) {
                bits |= 0x01;
                timestampValue = value;
                return this;
            }

            public final ScanResultBuilder setRssi(long value) {
                bits |= 0x02;
                rssiValue = value;
                return this;
            }

            public final ScanResultBuilder setLevel(int value) {
                bits |= 0x04;
                levelValue = value;
                return this;
            }

            public final ScanResultBuilder setChannel(int value) {
                bits |= 0x08;
                channelValue = value;
                return this;
            }

            public final ScanResultBuilder setNoise(int value) {
                bits |= 0x10;
                noiseValue = value;
                return this;
            }

            public final ScanResultBuilder setSsid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bits |= 0x20;
                ssidValue = value;
                return this;
            }

            public final ScanResultBuilder setBssid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bits |= 0x40;
                bssidValue = value;
                return this;
            }

            public final ScanResultBuilder setTimestampNanos(long value) {
                bits |= 0x80;
                timestampNanosValue = value;
                return this;
            }

            public final ScanResultBuilder setFrequency(int value) {
                bits |= 0x100;
                frequencyValue = value;
                return this;
            }

            /**
             * Setting radioType along with timestamp, rssi and level is what lets build() succeed.
             */
            public final ScanResultBuilder setRadioType(RadioType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bits |= 0x200;
                radioTypeValue = value;
                return this;
            }
        }

        static {
            // flags stays 0, so all has methods return false and isInitialized() is false here.
            defaultInstance = new ScanResult();
            defaultInstance.timestamp = 0L;
            defaultInstance.rssi = 0L;
            defaultInstance.level = 0;
            defaultInstance.channel = 0;
            defaultInstance.noise = 0;
            defaultInstance.ssid = "";
            defaultInstance.bssid = "";
            defaultInstance.timestampNanos = 0L;
            defaultInstance.frequency = 0;
            defaultInstance.radioType = RadioType.WLAN;
        }
    }

    /**
     * Wire numbers 1 to 3. forNumber returns null for any other number, which Envelope's parser
     * treats as not set.
     */
    public enum EnvelopeType implements Internal.EnumLite {
        DATA (1),
        META_DATA (2),
        PRIORITY_META_DATA (3);

        /**
         * Lookup object that defers to forNumber.
         */
        private static Internal.EnumLiteMap<EnvelopeType> internalValueMap =
                new Internal.EnumLiteMap<EnvelopeType>() {
            public EnvelopeType findValueByNumber(int number) {
                return EnvelopeType.forNumber(number);
            }
        };

        private final int value;

        public final int getNumber() {
            return value;
        }

        public static EnvelopeType forNumber(int value) {
            switch (value) {
                case 1: return DATA;
                case 2: return META_DATA;
                case 3: return PRIORITY_META_DATA;
                default: return null;
            }
        }

        EnvelopeType(int value) {
            this.value = value;
        }
    }

    /**
     * Wire numbers 1 to 6, used for ScanResult field 10.
     */
    public enum RadioType implements Internal.EnumLite {
        WLAN (1),
        GSM (2),
        UKW (3),
        BLUETOOTH (4),
        BLUETOOTH_LE (5),
        IBEACON (6);

        /**
         * Lookup object that defers to forNumber.
         */
        private static Internal.EnumLiteMap<RadioType> internalValueMap =
                new Internal.EnumLiteMap<RadioType>() {
            public RadioType findValueByNumber(int number) {
                return RadioType.forNumber(number);
            }
        };

        private final int value;

        public final int getNumber() {
            return value;
        }

        /**
         * Returns null for 0, for negative numbers and for anything above 6.
         */
        public static RadioType forNumber(int value) {
            switch (value) {
                case 1: return WLAN;
                case 2: return GSM;
                case 3: return UKW;
                case 4: return BLUETOOTH;
                case 5: return BLUETOOTH_LE;
                case 6: return IBEACON;
                default: return null;
            }
        }

        RadioType(int value) {
            this.value = value;
        }
    }
}
