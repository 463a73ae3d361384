/*
 * Maps a string to its trimmed, root-locale lowercase form. GameCache.dedupeKey uses it as the
 * joinToString transform, so " Team A" and "team a" give the same key part.
 */
package com.vellenix.android;

import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class LowercaseMapper extends Lambda implements Function1 {
    public static final LowercaseMapper INSTANCE = new LowercaseMapper();

    LowercaseMapper() {
        super(1);
    }

    public final CharSequence invoke(String str) {
        String lowerCase = StringsKt.trim(str).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return lowerCase;
    }

    @Override
    public Object invoke(Object value) {
        // The generic entry point casts its argument to String, so any other argument type throws
        // ClassCastException.
        return invoke((String) value);
    }
}
