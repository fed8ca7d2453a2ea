/*
 * Defines SensorReading, a protocol buffer lite message with seven fields numbered 1 to 7
 * (timestamp, packed float values, sequence, name, type, duration, count), its SensorKind enum and
 * a builder. Callers fill a SensorReadingBuilder, whose bit flags record which fields were set,
 * and build copies those fields into a message with its own flag layout. getSerializedSize
 * computes and caches the encoded size, and writeTo calls it first because the packed values
 * length is stored there. mergeFrom reads the wire format back into a builder, tag by tag.
 */
package com.norlavik.sensor;

import com.app.utf8.Utf8Validator;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;

public final class SensorProtos {
  public static final class SensorReading extends
      GeneratedMessageLite {
    // Use SensorReading.newBuilder() to construct.
    private SensorReading(SensorReadingBuilder builder) {
      super(builder);
    }
    private SensorReading() {}

    /**
     * Shared message with no has-flags set; the static block gives it the field defaults, and
     * mergeFrom returns at once when given it.
     */
    private static final SensorReading DEFAULT_INSTANCE = new SensorReading();

    // Field defaults of the shared default instance.
    static {
      DEFAULT_INSTANCE.timestamp_ = 0L;
      DEFAULT_INSTANCE.values_ = java.util.Collections.emptyList();
      DEFAULT_INSTANCE.sequence_ = 0;
      DEFAULT_INSTANCE.name_ = "";
      DEFAULT_INSTANCE.type_ = SensorKind.ACCELEROMETER;
      DEFAULT_INSTANCE.duration_ = 0L;
      DEFAULT_INSTANCE.count_ = 0;
    }

    public static SensorReading getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Only these five numbers are known; forNumber returns null for any other, which the parser
     * uses to drop unknown type values.
     */
    public static enum SensorKind implements Internal.EnumLite {
      ACCELEROMETER(1),
      GYROSCOPE(4),
      MAGNETIC_FIELD(5),
      TYPE_PRESSURE(6),
      COMPASS(50);

      private final int value;
      private static Internal.EnumLiteMap<SensorKind> internalValueMap =
          new Internal.EnumLiteMap<SensorKind>() {
            public SensorKind findValueByNumber(int number) {
              return SensorKind.forNumber(number);
            }
          };

      public final int getNumber() {
        return value;
      }

      public static SensorKind forNumber(int value) {
        switch (value) {
          case 1: return ACCELEROMETER;
          case 4: return GYROSCOPE;
          case 5: return MAGNETIC_FIELD;
          case 6: return TYPE_PRESSURE;
          case 50: return COMPASS;
          default: return null;
        }
      }

      SensorKind(int value) {
        this.value = value;
      }
    }

    /**
     * Message has-flags: bit 0 timestamp, 1 sequence, 2 name, 3 type, 4 duration, 5 count. values
     * has no flag; it counts as present when the list is non-empty.
     */
    private int bitField0_;
    private long timestamp_;
    public final boolean hasTimestamp() {
      return ((bitField0_ & (1 << 0)) == 0x00000001);
    }
    public final long getTimestamp() {
      return timestamp_;
    }

    private java.util.List<Float> values_;
    public final java.util.List<Float>
        getValuesList() {
      return values_;
    }
    /**
     * Packed byte length of values, filled by getSerializedSize and read by writeTo; -1 until the
     * size is first computed.
     */
    private int valuesSize_ = -1;

    private int sequence_;
    public final boolean hasSequence() {
      return ((bitField0_ & (1 << 1)) == 0x00000002);
    }
    public final int getSequence() {
      return sequence_;
    }

    /**
     * Holds either a String or a ByteString. Each getter converts on demand and caches the
     * converted form.
     */
    private Object name_;
    public final boolean hasName() {
      return ((bitField0_ & (1 << 2)) == 0x00000004);
    }
    public final String getName() {
      Object ref = name_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;

        String s = bs.toStringUtf8();
        // The decoded string is cached only when Utf8Validator accepts the bytes. Otherwise
        // decoding repeats on every call.
        if (Utf8Validator.isValidUtf8(bs)) {
          name_ = s;
        }
        return s;
      }
    }
    /**
     * Turns a String name into UTF-8 bytes once and keeps the bytes in name_ for later size and
     * write calls.
     */
    private ByteString getNameBytes() {
      Object ref = name_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8((String) ref);
          name_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    private SensorKind type_;
    public final boolean hasType() {
      return ((bitField0_ & (1 << 3)) == 0x00000008);
    }
    public final SensorKind getType() {
      return type_;
    }

    private long duration_;
    public final boolean hasDuration() {
      return ((bitField0_ & (1 << 4)) == 0x00000010);
    }
    public final long getDuration() {
      return duration_;
    }

    private int count_;
    public final boolean hasCount() {
      return ((bitField0_ & (1 << 5)) == 0x00000020);
    }
    public final int getCount() {
      return count_;
    }

    /**
     * -1 means not yet checked, 0 false, 1 true.
     */
    private byte memoizedIsInitialized_ = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized_;
      if (isInitialized != -1) {
        return isInitialized == 1;
      }

      // type is the only field that must be set; a reading without it fails this check and build
      // throws.
      if (!hasType()) {
        memoizedIsInitialized_ = 0;
        return false;
      }
      memoizedIsInitialized_ = 1;
      return true;
    }

    @Override
    public final void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      // Called first so valuesSize_ holds the packed length written below.
      getSerializedSize();
      if (((bitField0_ & (1 << 0)) == 0x00000001)) {
        output.writeFixed64(1, timestamp_);
      }
      if (getValuesList().size() > 0) {
        // Tag 18 is field 2 with wire type 2 (length-delimited), so the floats follow as one block
        // without their own tags; three values are written as length 12 and then 12 bytes.
        output.writeRawVarint32(18);
        output.writeRawVarint32(valuesSize_);
      }
      for (int i = 0; i < values_.size(); i++) {
        output.writeFloatNoTag(values_.get(i));
      }
      if (((bitField0_ & (1 << 1)) == 0x00000002)) {
        output.writeInt32(3, sequence_);
      }
      if (((bitField0_ & (1 << 2)) == 0x00000004)) {
        output.writeBytes(4, getNameBytes());
      }
      if (((bitField0_ & (1 << 3)) == 0x00000008)) {
        output.writeEnum(5, type_.getNumber());
      }
      if (((bitField0_ & (1 << 4)) == 0x00000010)) {
        output.writeFixed64(6, duration_);
      }
      if (((bitField0_ & (1 << 5)) == 0x00000020)) {
        output.writeFixed32(7, count_);
      }
    }

    /**
     * Computed once and reused; fields do not change after build, so the cached size stays valid.
     */
    private int memoizedSerializedSize_ = -1;
    @Override
    public final int getSerializedSize() {
      int size = memoizedSerializedSize_;
      if (size != -1) {
        return size;
      }

      size = 0;
      if (((bitField0_ & (1 << 0)) == 0x00000001)) {
        size += CodedOutputStream.computeFixed64Size(1, timestamp_);
      }
      {
        int dataSize = 0;
        // Each float takes 4 bytes; a non-empty list adds one tag byte and a varint length, so
        // three values cost 12 + 1 + 1 = 14 bytes.
        dataSize = 4 * getValuesList().size();
        size += dataSize;
        if (!getValuesList().isEmpty()) {
          size += 1;
          size += CodedOutputStream.computeRawVarint32Size(dataSize);
        }
        // Kept for writeTo, which writes this as the packed length.
        valuesSize_ = dataSize;
      }
      if (((bitField0_ & (1 << 1)) == 0x00000002)) {
        size += CodedOutputStream.computeInt32Size(3, sequence_);
      }
      if (((bitField0_ & (1 << 2)) == 0x00000004)) {
        size += CodedOutputStream.computeBytesSize(4, getNameBytes());
      }
      if (((bitField0_ & (1 << 3)) == 0x00000008)) {
        size += CodedOutputStream.computeEnumSize(5, type_.getNumber());
      }
      if (((bitField0_ & (1 << 4)) == 0x00000010)) {
        size += CodedOutputStream.computeFixed64Size(6, duration_);
      }
      if (((bitField0_ & (1 << 5)) == 0x00000020)) {
        size += CodedOutputStream.computeFixed32Size(7, count_);
      }
      memoizedSerializedSize_ = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    @Override
    protected final Object writeReplace() throws java.io.ObjectStreamException {
      return super.writeReplace();
    }

    public static SensorReadingBuilder newBuilder() {
      return new SensorReadingBuilder();
    }
    @Override
    public final SensorReading getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }
    @Override
    public final SensorReadingBuilder newBuilderForType() {
      return newBuilder();
    }
    @Override
    public final SensorReadingBuilder toBuilder() {
      // Copies this message's set fields and values into a fresh builder.
      return newBuilder().mergeFrom(this);
    }

    public static final class SensorReadingBuilder extends
        GeneratedMessageLite.Builder<SensorReading, SensorReadingBuilder> {
      /**
       * Builder flags: bit 0 timestamp, 1 values list is a private mutable copy, 2 sequence, 3
       * name, 4 type, 5 duration, 6 count.
       */
      private int bitField0_;

      @Override
      public final SensorReadingBuilder clone() {
        return copy();
      }
      @Override
      public final SensorReading getDefaultInstanceForType() {
        return SensorReading.getDefaultInstance();
      }
      @Override
      public final boolean isInitialized() {
        // Builds a partial message just to run its check, which freezes the values list as
        // buildPartial does.
        return buildPartial().isInitialized();
      }

      private SensorReadingBuilder() {}

      /**
       * Make a copy of this builder.
       *
       * @return a new builder.
       */
      public final SensorReadingBuilder copy() {
        // Goes through buildPartial, so this builder's values list is frozen and shared; either
        // builder copies it on its next add.
        return new SensorReadingBuilder().mergeFrom(buildPartial());
      }

      /**
       * Build the initialized immutable message.
       * @return the immutable message.
       */
      public final SensorReading build() {
        SensorReading result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Build the immutable message with defaults for unset fields.
       * @return the immutable message.
       */
      public final SensorReading buildPartial() {
        SensorReading result = new SensorReading(this);
        int from_bitField0_ = bitField0_;
        // Builder bits above 1 shift down by one for the message, because builder bit 1 tracks
        // list mutability; for example setType sets builder bit 4 (0x10), which becomes message
        // bit 3 (0x08) read by hasType.
        int to_bitField0_ = 0;
        if (((from_bitField0_ & (1 << 0)) == 0x00000001)) {
          to_bitField0_ |= (1 << 0);
        }
        result.timestamp_ = timestamp_;
        if ((bitField0_ & (1 << 1)) == 0x00000002) {
          // Freezes the list and clears the mutable bit so the message can share it; a later
          // addValues on this builder copies it first and leaves the message unchanged.
          values_ = java.util.Collections.unmodifiableList(values_);
          bitField0_ &= ~(1 << 1);
        }
        result.values_ = values_;
        if (((from_bitField0_ & (1 << 2)) == 0x00000004)) {
          to_bitField0_ |= (1 << 1);
        }
        result.sequence_ = sequence_;
        if (((from_bitField0_ & (1 << 3)) == 0x00000008)) {
          to_bitField0_ |= (1 << 2);
        }
        result.name_ = name_;
        if (((from_bitField0_ & (1 << 4)) == 0x00000010)) {
          to_bitField0_ |= (1 << 3);
        }
        result.type_ = type_;
        if (((from_bitField0_ & (1 << 5)) == 0x00000020)) {
          to_bitField0_ |= (1 << 4);
        }
        result.duration_ = duration_;
        if (((from_bitField0_ & (1 << 6)) == 0x00000040)) {
          to_bitField0_ |= (1 << 5);
        }
        result.count_ = count_;
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Merge {@code other} into this message.
       * Set fields of other overwrite those in this builder; values are appended.
       * @param other the message to merge into this message.
       * @return this builder.
       */
      public final SensorReadingBuilder mergeFrom(SensorReading other) {
        // The default instance has nothing set, so merging it changes nothing.
        if (other == SensorReading.getDefaultInstance()) return this;

        if (other.hasTimestamp()) {
          setTimestamp(other.getTimestamp());
        }
        if (!other.values_.isEmpty()) {
          // An empty builder list adopts other's list without copying and marks it as not mutable;
          // a non-empty one is made mutable if needed and extended.
          if (values_.isEmpty()) {
            values_ = other.values_;
        bitField0_ &= ~(1 << 1);
          } else {
            ensureValuesIsMutable();
            values_.addAll(other.values_);
          }
        }
        if (other.hasSequence()) {
          setSequence(other.getSequence());
        }
        if (other.hasName()) {
          setName(other.getName());
        }
        if (other.hasType()) {
          setType(other.getType());
        }
        if (other.hasDuration()) {
          setDuration(other.getDuration());
        }
        if (other.hasCount()) {
          setCount(other.getCount());
        }
        return this;
      }

      /**
       * Parse an entire message from the input
       * and merge its fields into this message.
       * @param input the input stream to parse.
       * @return this builder.
       */
      public final SensorReadingBuilder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry) throws java.io.IOException {
        while (true) {
          // A tag is field number times 8 plus wire type; 0 marks the end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              return this;
            // Unknown tags go to parseUnknownField and a false result ends the parse; the position
            // of default in the switch does not matter, as cases match by value.
            default: {
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                return this;
              }
              break;
            }
            // 9 = field 1, wire type 1 (fixed64).
            case 9: {
              bitField0_ |= (1 << 0);
              timestamp_ = input.readFixed64();
              break;
            }
            // 18 = field 2 packed: reads floats until the pushed length limit is used up, then
            // restores the outer limit.
            case 18: {
              int length = input.readRawVarint32();
              int oldLimit = input.pushLimit(length);
              while(input.getBytesUntilLimit() > 0) {
                addValues(input.readFloat());
              }
              input.popLimit(oldLimit);
              break;
            }
            // 21 = field 2 as one unpacked fixed32 float, so both encodings of values are
            // accepted.
            case 21: {
              ensureValuesIsMutable();
              values_.add(input.readFloat());
              break;
            }
            // 24 = field 3, varint.
            case 24: {
              bitField0_ |= (1 << 2);
              sequence_ = input.readInt32();
              break;
            }
            // 34 = field 4, kept as a ByteString until getName decodes it.
            case 34: {
              bitField0_ |= (1 << 3);
              name_ = input.readBytes();
              break;
            }
            // 40 = field 5, varint; a number SensorKind does not know is dropped and leaves type
            // unset.
            case 40: {
              int rawValue = input.readEnum();
              SensorKind value = SensorKind.forNumber(rawValue);
              if (value != null) {
                bitField0_ |= (1 << 4);
                type_ = value;
              }
              break;
            }
            // 49 = field 6 fixed64; 61 below is field 7 fixed32.
            case 49: {
              bitField0_ |= (1 << 5);
              duration_ = input.readFixed64();
              break;
            }
            case 61: {
              bitField0_ |= (1 << 6);
              count_ = input.readFixed32();
              break;
            }
          }
        }
      }

      private long timestamp_;
      public final SensorReadingBuilder setTimestamp(long value) {
        bitField0_ |= (1 << 0);
        timestamp_ = value;
        return this;
      }

      private java.util.List<Float> values_ =
        java.util.Collections.emptyList();
      /**
       * Copies into an ArrayList on first change, since the current list may be the empty list, a
       * frozen one or one adopted from another message.
       */
      private void ensureValuesIsMutable() {
        if ((bitField0_ & (1 << 1)) != 0x00000002) {
          values_ = new java.util.ArrayList<Float>(values_);
          bitField0_ |= (1 << 1);
         }
      }
      public final SensorReadingBuilder addValues(float value) {
        ensureValuesIsMutable();
        values_.add(value);
        return this;
      }

      private int sequence_;
      public final SensorReadingBuilder setSequence(int value) {
        bitField0_ |= (1 << 2);
        sequence_ = value;
        return this;
      }

      private Object name_ = "";
      public final SensorReadingBuilder setName(
          String value) {
        // Null is rejected here and in setType, so these setters never store null.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= (1 << 3);
        name_ = value;
        return this;
      }

      private SensorKind type_ = SensorKind.ACCELEROMETER;
      public final SensorReadingBuilder setType(SensorKind value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= (1 << 4);
        type_ = value;
        return this;
      }

      private long duration_;
      public final SensorReadingBuilder setDuration(long value) {
        bitField0_ |= (1 << 5);
        duration_ = value;
        return this;
      }

      private int count_;
      public final SensorReadingBuilder setCount(int value) {
        bitField0_ |= (1 << 6);
        count_ = value;
        return this;
      }
    }
  }
}
