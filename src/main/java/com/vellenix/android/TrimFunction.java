/*
 * Shared function object that trims a string, used as the map step in HomeImagePreloader.preload.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.StringsKt;

final class TrimFunction extends FunctionReferenceImpl implements Function1 {

    public static final TrimFunction INSTANCE = new TrimFunction();

    TrimFunction() {
        super(1, StringsKt.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);
    }

    @Override
    public final Object invoke(Object str) {
        // A non-String element fails the cast with ClassCastException.
        return StringsKt.trim((String) str).toString();
    }
}
