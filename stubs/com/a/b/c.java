package com.a.b;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the protobuf runtime's CodedInputStream, handing on to protobuf-java. The callers
 * parse without checked exceptions, so read errors come out as UncheckedIOException.
 */
public class c {
    private final CodedInputStream in;

    protected c(CodedInputStream in) {
        this.in = in;
    }

    private interface Read<T> {
        T read() throws IOException;
    }

    private static <T> T read(Read<T> read) {
        try {
            return read.read();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** readTag */
    public int a() {
        return read(in::readTag);
    }

    /** skipField */
    public boolean b(int tag) {
        return read(() -> in.skipField(tag));
    }

    /** readFloat */
    public float d() {
        return read(in::readFloat);
    }

    /** pushLimit */
    public int d(int length) {
        return read(() -> in.pushLimit(length));
    }

    /** readInt64 */
    public long e() {
        return read(in::readInt64);
    }

    /** popLimit */
    public void e(int oldLimit) {
        in.popLimit(oldLimit);
    }

    /** readFixed64 */
    public long g() {
        return read(in::readFixed64);
    }

    /** readFixed32 */
    public int h() {
        return read(in::readFixed32);
    }

    /** readBytes */
    public b j() {
        return new b(read(in::readBytes));
    }

    /** readInt32 */
    public int k() {
        return read(in::readInt32);
    }

    /** readEnum */
    public int l() {
        return read(in::readEnum);
    }

    /** readSInt32 */
    public int m() {
        return read(in::readSInt32);
    }

    /** readRawVarint32 */
    public int o() {
        return read(in::readRawVarint32);
    }

    /** getBytesUntilLimit */
    public int s() {
        return in.getBytesUntilLimit();
    }
}
