package com.a.b;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

/** Stand-in for the protobuf runtime's CodedOutputStream, handing on to protobuf-java. */
public class d {
    private final CodedOutputStream out;

    protected d(CodedOutputStream out) {
        this.out = out;
    }

    /** flush */
    public void a() throws IOException {
        out.flush();
    }

    /** writeInt64 */
    public void a(int field, long value) throws IOException {
        out.writeInt64(field, value);
    }

    /** writeFixed32 */
    public void a(int field, int value) throws IOException {
        out.writeFixed32(field, value);
    }

    /** writeBytes */
    public void a(int field, b value) throws IOException {
        out.writeBytes(field, value.bytes);
    }

    /** writeBytesNoTag */
    public void a(b value) throws IOException {
        out.writeBytesNoTag(value.bytes);
    }

    /** writeFloatNoTag */
    public void a(float value) throws IOException {
        out.writeFloatNoTag(value);
    }

    /** writeFixed64 */
    public void b(int field, long value) throws IOException {
        out.writeFixed64(field, value);
    }

    /** writeInt32 */
    public void b(int field, int value) throws IOException {
        out.writeInt32(field, value);
    }

    /** writeEnum */
    public void c(int field, int value) throws IOException {
        out.writeEnum(field, value);
    }

    /** writeSInt32 */
    public void d(int field, int value) throws IOException {
        out.writeSInt32(field, value);
    }

    /** writeRawVarint32 */
    public void n(int value) throws IOException {
        out.writeUInt32NoTag(value);
    }

    /** computeBytesSize */
    public static int b(int field, b value) {
        return CodedOutputStream.computeBytesSize(field, value.bytes);
    }

    /** computeInt64Size */
    public static int d(int field, long value) {
        return CodedOutputStream.computeInt64Size(field, value);
    }

    /** computeFixed64Size */
    public static int e(int field, long value) {
        return CodedOutputStream.computeFixed64Size(field, value);
    }

    /** computeFixed32Size */
    public static int e(int field, int value) {
        return CodedOutputStream.computeFixed32Size(field, value);
    }

    /** computeInt32Size */
    public static int f(int field, int value) {
        return CodedOutputStream.computeInt32Size(field, value);
    }

    /** computeEnumSize */
    public static int g(int field, int value) {
        return CodedOutputStream.computeEnumSize(field, value);
    }

    /** computeRawVarint32Size */
    public static int g(int value) {
        return CodedOutputStream.computeUInt32SizeNoTag(value);
    }

    /** computeSInt32Size */
    public static int h(int field, int value) {
        return CodedOutputStream.computeSInt32Size(field, value);
    }
}
