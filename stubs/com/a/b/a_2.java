package com.a.b;

import com.google.common.io.ByteStreams;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** Stand-in for the protobuf runtime's AbstractMessageLite. */
public abstract class a_2 implements i {
    /** writeTo(OutputStream), without a length prefix */
    public void writeTo(OutputStream output) throws IOException {
        d out = com.app.utf8.d.a(output);
        a(out);
        out.a();
    }

    /** AbstractMessageLite.Builder */
    public abstract static class a_3 implements i.a_2 {
        /** mergeFrom(CodedInputStream, ExtensionRegistryLite) */
        public abstract a_3 b(c input, e extensions);

        /** clone */
        public abstract a_3 e();

        /** newUninitializedMessageException */
        public static k a(com.app.utf8.i message) {
            return new k(message);
        }

        /** mergeDelimitedFrom: false when the input ends before a message starts. */
        public boolean a(InputStream input) throws IOException {
            int first = input.read();
            if (first == -1) {
                return false;
            }
            int size = CodedInputStream.readRawVarint32(first, input);
            try {
                b(com.app.utf8.c.a(ByteStreams.limit(input, size)), null);
            } catch (UncheckedIOException e) {
                throw e.getCause();
            }
            return true;
        }
    }
}
