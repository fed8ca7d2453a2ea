package com.a.b;

import java.io.Serializable;

/** Stand-in for the protobuf runtime's GeneratedMessageLite. */
public abstract class f extends com.app.utf8.f implements Serializable {
    private static final long serialVersionUID = 1L;

    protected f() {
    }

    protected f(f.a_2 builder) {
    }

    protected Object writeReplace() {
        return this;
    }

    /** GeneratedMessageLite.Builder */
    public abstract static class a_2 extends com.a.b.a_2.a_3 implements i.a_2 {
        /** clone */
        public abstract a_2 d();

        /** parseUnknownField: skips the field; false at an end-group tag. */
        protected boolean a(c input, e extensions, int tag) {
            return input.b(tag);
        }
    }
}
