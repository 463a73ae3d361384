package com.vellenix.android;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.text.StringsKt;

/**
 * Stateless shared instance that returns the negation of StringsKt.isBlank for the string.
 */
final class NotBlankFunction extends FunctionReferenceImpl implements Function1 {

    public static final NotBlankFunction INSTANCE = new NotBlankFunction();

    NotBlankFunction() {
        super(1, StringsKt.class, "isNotBlank", "isNotBlank(Ljava/lang/CharSequence;)Z", 1);
    }

    @Override
    public final Object invoke(Object str) {
        return !StringsKt.isBlank((String) str);
    }
}
