/*
 * Kotlin one-argument function that formats a byte as two upper-case hex digits, used as the
 * element formatter when joining byte arrays.
 */
package com.vellenix.android;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class MacByteFormatter extends Lambda implements Function1 {
    public static final MacByteFormatter instance = new MacByteFormatter();

    MacByteFormatter() {
        super(1);
    }

    public final CharSequence formatByte(byte it) {
        // Negative bytes print as unsigned, so -1 gives "FF" and 10 gives "0A".
        String str = String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(it)}, 1));
        Intrinsics.checkNotNullExpressionValue(str, "format(...)");
        return str;
    }

    @Override
    public Object invoke(Object obj) {
        return formatByte(((Number) obj).byteValue());
    }
}
