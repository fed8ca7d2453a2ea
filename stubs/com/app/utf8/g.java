package com.app.utf8;

/** Stand-in for the protobuf runtime's Internal helpers. */
public class g {
    /** isValidUtf8, handing on to the project's own validator. */
    public static boolean a(com.a.b.b bytes) {
        return Utf8Validator.isValidUtf8(bytes);
    }

    /** EnumLiteMap */
    public interface a_2<T> {
    }
}
