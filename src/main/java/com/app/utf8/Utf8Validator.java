/*
 * Checks whether a ByteString holds well-formed UTF-8 by walking it one encoded character at a
 * time and returning false at the first bad lead byte, bad continuation byte, cut-off sequence or
 * out-of-range code point; an empty string is valid.
 */
package com.app.utf8;

import com.google.protobuf.ByteString;

public class Utf8Validator {

    public interface Utf8Callback {
    }

    public static boolean isValidUtf8(ByteString string) {
        int readable = string.size();
        int idx = 0;
        while (idx < readable) {
            int startIdx = idx + 1;
            // The mask maps the signed byte to 0..255, so byte 0xC3 reads as 195 rather than -61.
            int unsignedInt = string.byteAt(idx) & 255;
            if (unsignedInt < 128) {
                idx = startIdx;
            } else if (unsignedInt < 194 || unsignedInt > 244) {
                // Leads 128..193 are continuation bytes or overlong two-byte leads, and leads
                // above 244 would encode past U+10FFFF.
                return false;
            } else {
                if (startIdx >= readable) {
                    return false;
                }
                int idx2 = startIdx + 1;
                int unsignedInt2 = string.byteAt(startIdx) & 255;
                // Every continuation byte must be 10xxxxxx, which is 128..191.
                if (unsignedInt2 < 128 || unsignedInt2 > 191) {
                    return false;
                }
                // Leads 194..223 start two-byte sequences, which are complete here.
                if (unsignedInt <= 223) {
                    idx = idx2;
                } else if (idx2 >= readable) {
                    return false;
                } else {
                    int startIdx2 = idx2 + 1;
                    int unsignedInt3 = string.byteAt(idx2) & 255;
                    if (unsignedInt3 < 128 || unsignedInt3 > 191) {
                        return false;
                    }
                    // Worked case: E2 82 AC has lead 226 and continuation bytes 130 and 172; 226
                    // is at most 239 and neither 224 nor 237, so idx moves on by three.
                    if (unsignedInt <= 239) {
                        // Lead 224 with a second byte below 160 is an overlong form, and lead 237
                        // with one above 159 would encode a surrogate.
                        if (unsignedInt == 224 && unsignedInt2 < 160) {
                            return false;
                        }
                        if (unsignedInt == 237 && unsignedInt2 > 159) {
                            return false;
                        }
                        idx = startIdx2;
                    } else if (startIdx2 >= readable) {
                        return false;
                    } else {
                        idx = startIdx2 + 1;
                        int unsignedInt4 = string.byteAt(startIdx2) & 255;
                        if (unsignedInt4 < 128 || unsignedInt4 > 191) {
                            return false;
                        }
                        // Lead 240 with a second byte below 144 is overlong, and lead 244 with one
                        // above 143 exceeds U+10FFFF.
                        if (unsignedInt == 240 && unsignedInt2 < 144) {
                            return false;
                        }
                        if (unsignedInt == 244 && unsignedInt2 > 143) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
