package com.app.utf8;

import com.google.protobuf.CodedOutputStream;

import java.io.OutputStream;

/** Stand-in for the protobuf runtime's CodedOutputStream, as the command server names it. */
public class d extends com.a.b.d {
    private d(CodedOutputStream out) {
        super(out);
    }

    /** newInstance */
    public static d a(OutputStream output) {
        return new d(CodedOutputStream.newInstance(output));
    }
}
