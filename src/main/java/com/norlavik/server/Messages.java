/*
 * Hand-written protobuf-lite messages for the command server. Each message keeps its fields as
 * nullable Java values, where null means absent, and its Builder holds a parallel set that
 * buildPartial copies over. Serialization goes through writeTo and getSerializedSize, which test
 * the same fields in the same order. Parsing runs in Builder.mergeFrom(CodedInputStream, ...),
 * which dispatches on the raw tag and hands any other tag to parseUnknownField. Enum wire numbers
 * map back to constants through the shared forNumber lookup.
 */
package com.norlavik.server;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;
import java.util.function.ToIntFunction;

/**
 * The command server's messages, written over the same runtime as ScanMessages: Command, which a
 * test agent sends, and AgentInfo, which describes this agent. A message writes its present
 * fields in ascending field-number order; build() refuses one without its required fields.
 */
public final class Messages {
    private Messages() {
    }

    /** The constant with that wire number, or otherwise. */
    static <E extends Enum<E>> E forNumber(E[] values, ToIntFunction<E> numberOf, int number, E otherwise) {
        // A linear search over the constants. For Type, number 3 returns WIFI_OOB and 7 returns
        // otherwise, which is UNRECOGNIZED for Type and null for Action and AgentType.
        for (E value : values) {
            if (numberOf.applyAsInt(value) == number) {
                return value;
            }
        }
        return otherwise;
    }

    /** A command: its type (required), the action asked of it, and the outgoing peer, if any. */
    public static final class Command extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;

        /** The types of commands; a number this side does not know reads as UNRECOGNIZED. */
        public enum Type {
            /**
             * UNRECOGNIZED is not null, so a command whose type number is unknown still passes
             * isInitialized, and writeTo sends it back as -1.
             */
            NOP(1), AGENT_INFO(2), WIFI_OOB(3), SENSOR_OOB(4), UNRECOGNIZED(-1);

            private final int number;

            Type(int number) {
                this.number = number;
            }

            public int getNumber() {
                return number;
            }

            static Type forNumber(int number) {
                return Messages.forNumber(values(), Type::getNumber, number, UNRECOGNIZED);
            }
        }

        /** What to do with a stream: start it (acknowledged) or stop it. */
        public enum Action {
            WRITE_ACK_RETVAL_START(1), READ_NACK_STOP(2);

            private final int number;

            Action(int number) {
                this.number = number;
            }

            public int getNumber() {
                return number;
            }

            static Action forNumber(int number) {
                // Unknown numbers map to null, so an unrecognized action reads as if the field
                // were absent.
                return Messages.forNumber(values(), Action::getNumber, number, null);
            }
        }

        /**
         * Null means the field was not present; these fields are set only in Builder.buildPartial.
         */
        private Type type;
        private Action action;
        private String outgoing;

        private Command(Builder builder) {
            super(builder);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        @Override
        public Command getDefaultInstanceForType() {
            // A new empty command on each call; it fails isInitialized because it has no type.
            return newBuilder().buildPartial();
        }

        /** A command needs its type. */
        @Override
        public boolean isInitialized() {
            return type != null;
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            // Copies every set field into a fresh builder, so edits made through it leave this
            // command unchanged.
            return newBuilder().mergeFrom(this);
        }

        public Type getType() {
            return type;
        }

        /** Null when not set. */
        public Action getAction() {
            return action;
        }

        /** Null when not set. */
        public String getOutgoing() {
            return outgoing;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            if (type != null) {
                output.writeEnum(1, type.getNumber());
            }
            if (action != null) {
                output.writeEnum(2, action.getNumber());
            }
            if (outgoing != null) {
                // The string is written as UTF-8 bytes with wire type 2; mergeFrom decodes it back
                // with toStringUtf8.
                output.writeBytes(3, ByteString.copyFromUtf8(outgoing));
            }
        }

        @Override
        public int getSerializedSize() {
            int size = 0;
            if (type != null) {
                size += CodedOutputStream.computeEnumSize(1, type.getNumber());
            }
            if (action != null) {
                size += CodedOutputStream.computeEnumSize(2, action.getNumber());
            }
            if (outgoing != null) {
                // Encodes outgoing again just to measure it; the byte count, not the string
                // length, sets the size, so non-ASCII text counts more than one byte per
                // character.
                size += CodedOutputStream.computeBytesSize(3, ByteString.copyFromUtf8(outgoing));
            }
            return size;
        }

        public static final class Builder extends GeneratedMessageLite.Builder<Command, Builder> {
            private Type type;
            private Action action;
            private String outgoing;

            private Builder() {
            }

            public Builder setType(Type value) {
                type = value;
                return this;
            }

            public Builder setAction(Action value) {
                action = value;
                return this;
            }

            public Builder setOutgoing(String value) {
                outgoing = value;
                return this;
            }

            public Command buildPartial() {
                // The command takes the builder's current values, so the builder can keep being
                // changed or reused without affecting commands already built.
                Command result = new Command(this);
                result.type = type;
                result.action = action;
                result.outgoing = outgoing;
                return result;
            }

            /** Refuses a command without a type. */
            public Command build() {
                Command result = buildPartial();
                // Throws UninitializedMessageException when type is null; buildPartial is how a
                // command without one is made.
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /** Reads fields until the end of the input or its limit. */
            public Builder mergeFrom(CodedInputStream r, ExtensionRegistryLite extensions)
                    throws IOException {
                while (true) {
                    // A tag is fieldNumber << 3 | wireType: 8 is field 1 as a varint, 16 is field
                    // 2 as a varint, and 26 (3 << 3 | 2) is field 3 as length-delimited bytes.
                    int tag = r.readTag();
                    switch (tag) {
                        // readTag gives 0 at the end of the input or at a pushed limit, and that
                        // ends the merge.
                        case 0:
                            return this;
                        case 8:
                            // A later occurrence of a field overwrites an earlier one, since each
                            // case simply assigns.
                            type = Type.forNumber(r.readEnum());
                            break;
                        case 16:
                            action = Action.forNumber(r.readEnum());
                            break;
                        case 26:
                            outgoing = r.readBytes().toStringUtf8();
                            break;
                        default:
                            // Any other tag, including a known field number sent with another wire
                            // type, is skipped by parseUnknownField; when it returns false, as for
                            // an end-group tag, the merge ends.
                            if (!parseUnknownField(r, extensions, tag)) {
                                return this;
                            }
                    }
                }
            }

            /** Takes the fields that other has. */
            @Override
            public Builder mergeFrom(Command other) {
                // Only set fields overwrite, so a merge cannot clear a field this builder already
                // holds.
                if (other.type != null) {
                    type = other.type;
                }
                if (other.action != null) {
                    action = other.action;
                }
                if (other.outgoing != null) {
                    outgoing = other.outgoing;
                }
                return this;
            }

            @Override
            public Command getDefaultInstanceForType() {
                return Command.newBuilder().buildPartial();
            }

            @Override
            public boolean isInitialized() {
                // Checks a partial copy, so it answers whether build() would succeed.
                return buildPartial().isInitialized();
            }

            @Override
            public Builder clone() {
                // The setters accept null, so unset fields stay unset in the copy.
                return newBuilder().setType(type).setAction(action).setOutgoing(outgoing);
            }
        }
    }

    /**
     * What this agent is: its id and type (both required), the device's build fields (fields 3 to
     * 16, strings) and its build time (field 17).
     */
    public static final class AgentInfo extends GeneratedMessageLite {
        private static final long serialVersionUID = 0L;

        public enum AgentType {
            PC(1), ANDROID(2);

            private final int number;

            AgentType(int number) {
                this.number = number;
            }

            public int getNumber() {
                return number;
            }

            static AgentType forNumber(int number) {
                return Messages.forNumber(values(), AgentType::getNumber, number, null);
            }
        }

        /**
         * Each constant is both the wire field number and the index into strings. Number 2 is the
         * agent type, which is held in agentType, so the setters never fill strings[2]. FIELDS,
         * 17, is the array length and also the build-time field number.
         */
        private static final int AGENT_ID = 1, BOARD = 3, BRAND = 4, CPU_ABI = 5, DEVICE = 6, DISPLAY = 7,
                FINGERPRINT = 8, HOST = 9, BUILD_ID = 10, MANUFACTURER = 11, MODEL = 12, PRODUCT = 13, TAGS = 14,
                TYPE = 15, USER = 16, FIELDS = 17;

        /** The string fields by field number; null where not set. */
        private final String[] strings = new String[FIELDS];
        private AgentType agentType;
        /**
         * Boxed so that null can mean absent; a build time of 0 is still written.
         */
        private Long buildTime;

        private AgentInfo(Builder builder) {
            super(builder);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        @Override
        public AgentInfo getDefaultInstanceForType() {
            return newBuilder().buildPartial();
        }

        /** An agent needs its id and type. */
        @Override
        public boolean isInitialized() {
            return getAgentId() != null && agentType != null;
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            return newBuilder().mergeFrom(this);
        }

        public String getAgentId() {
            return strings[AGENT_ID];
        }

        public AgentType getAgentType() {
            return agentType;
        }

        public String getBoard() {
            return strings[BOARD];
        }

        public String getBrand() {
            return strings[BRAND];
        }

        public String getDevice() {
            return strings[DEVICE];
        }

        public String getManufacturer() {
            return strings[MANUFACTURER];
        }

        public String getModel() {
            return strings[MODEL];
        }

        public Long getBuildTime() {
            return buildTime;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Walks fields 1 to 16 in order, writing the agent type at 2 and any set string
            // elsewhere, so the output stays ascending with the build time last at 17.
            for (int field = 1; field < FIELDS; field++) {
                if (field == 2 && agentType != null) {
                    output.writeEnum(2, agentType.getNumber());
                } else if (strings[field] != null) {
                    output.writeBytes(field, ByteString.copyFromUtf8(strings[field]));
                }
            }
            if (buildTime != null) {
                output.writeInt64(FIELDS, buildTime);
            }
        }

        @Override
        public int getSerializedSize() {
            int size = 0;
            for (int field = 1; field < FIELDS; field++) {
                if (field == 2 && agentType != null) {
                    size += CodedOutputStream.computeEnumSize(2, agentType.getNumber());
                } else if (strings[field] != null) {
                    // Uses the same conditions as writeTo, field by field, so the computed size
                    // equals the bytes written.
                    size += CodedOutputStream.computeBytesSize(field,
                            ByteString.copyFromUtf8(strings[field]));
                }
            }
            if (buildTime != null) {
                size += CodedOutputStream.computeInt64Size(FIELDS, buildTime);
            }
            return size;
        }

        public static final class Builder extends GeneratedMessageLite.Builder<AgentInfo, Builder> {
            /**
             * Same layout as the message's strings array: indexed by field number.
             */
            private final String[] strings = new String[FIELDS];
            private AgentType agentType;
            private Long buildTime;

            private Builder() {
            }

            private Builder set(int field, String value) {
                // String setters refuse null with a NullPointerException, so only a new builder
                // clears a string. setAgentType takes null and clears the type.
                if (value == null) {
                    throw new NullPointerException();
                }
                strings[field] = value;
                return this;
            }

            public Builder setAgentId(String value) {
                return set(AGENT_ID, value);
            }

            public Builder setAgentType(AgentType value) {
                agentType = value;
                return this;
            }

            public Builder setBoard(String value) {
                return set(BOARD, value);
            }

            public Builder setBrand(String value) {
                return set(BRAND, value);
            }

            public Builder setCpuAbi(String value) {
                return set(CPU_ABI, value);
            }

            public Builder setDevice(String value) {
                return set(DEVICE, value);
            }

            public Builder setDisplay(String value) {
                return set(DISPLAY, value);
            }

            public Builder setFingerprint(String value) {
                return set(FINGERPRINT, value);
            }

            public Builder setHost(String value) {
                return set(HOST, value);
            }

            public Builder setBuildId(String value) {
                return set(BUILD_ID, value);
            }

            public Builder setManufacturer(String value) {
                return set(MANUFACTURER, value);
            }

            public Builder setModel(String value) {
                return set(MODEL, value);
            }

            public Builder setProduct(String value) {
                return set(PRODUCT, value);
            }

            public Builder setTags(String value) {
                return set(TAGS, value);
            }

            /**
             * Sets the build's type string (field 15), not the agent type, which setAgentType sets
             * (field 2).
             */
            public Builder setType(String value) {
                return set(TYPE, value);
            }

            public Builder setUser(String value) {
                return set(USER, value);
            }

            /**
             * Autoboxed into buildTime; once set, this builder offers no way to unset it.
             */
            public Builder setBuildTime(long value) {
                buildTime = value;
                return this;
            }

            public AgentInfo buildPartial() {
                AgentInfo result = new AgentInfo(this);
                // Copies the array rather than sharing it, so later setter calls on the builder
                // cannot change a built message.
                System.arraycopy(strings, 0, result.strings, 0, FIELDS);
                result.agentType = agentType;
                result.buildTime = buildTime;
                return result;
            }

            /** Refuses an agent without an id or a type. */
            public AgentInfo build() {
                AgentInfo result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /** Reads fields until the end of the input or its limit. */
            public Builder mergeFrom(CodedInputStream r, ExtensionRegistryLite extensions)
                    throws IOException {
                while (true) {
                    int tag = r.readTag();
                    // The field number is the tag without its low three wire-type bits; for
                    // example tag 98 is 98 >>> 3 = 12 (MODEL) with wire type 98 & 7 = 2.
                    int field = tag >>> 3;
                    if (tag == 0) {
                        return this;
                    } else if (tag == 16) {
                        // Tag 16 is field 2 as a varint; an unknown number leaves agentType null,
                        // so the agent then fails isInitialized.
                        agentType = AgentType.forNumber(r.readEnum());
                    } else if (tag == FIELDS << 3) {
                        // Tag 136 = 17 << 3 with wire type 0: the build time as a varint int64.
                        buildTime = r.readInt64();
                    } else if (field < FIELDS && field != 2 && (tag & 7) == 2) {
                        // The same field numbers sent with another wire type fall through to
                        // parseUnknownField, which skips them or, by returning false, ends the
                        // merge.
                        strings[field] = r.readBytes().toStringUtf8();
                    } else if (!parseUnknownField(r, extensions, tag)) {
                        return this;
                    }
                }
            }

            /** Takes the fields that other has. */
            @Override
            public Builder mergeFrom(AgentInfo other) {
                for (int field = 1; field < FIELDS; field++) {
                    // Null slots in other are skipped, so merging only adds or overwrites.
                    if (other.strings[field] != null) {
                        strings[field] = other.strings[field];
                    }
                }
                if (other.agentType != null) {
                    agentType = other.agentType;
                }
                if (other.buildTime != null) {
                    buildTime = other.buildTime;
                }
                return this;
            }

            @Override
            public AgentInfo getDefaultInstanceForType() {
                return AgentInfo.newBuilder().buildPartial();
            }

            @Override
            public boolean isInitialized() {
                // The same check as the message's, run on a partial copy.
                return buildPartial().isInitialized();
            }

            @Override
            public Builder clone() {
                Builder copy = new Builder();
                // The array is copied, not shared, so the two builders change independently.
                System.arraycopy(strings, 0, copy.strings, 0, FIELDS);
                copy.agentType = agentType;
                copy.buildTime = buildTime;
                return copy;
            }
        }
    }
}
