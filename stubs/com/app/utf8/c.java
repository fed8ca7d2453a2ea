package com.app.utf8;

import com.google.protobuf.CodedInputStream;

import java.io.InputStream;

/** Stand-in for the protobuf runtime's CodedInputStream, as the command server names it. */
public class c extends com.a.b.c {
    private c(CodedInputStream in) {
        super(in);
    }

    /** newInstance */
    public static c a(InputStream input) {
        return new c(CodedInputStream.newInstance(input));
    }
}
