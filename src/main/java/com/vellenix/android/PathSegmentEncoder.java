/*
 * Adapts Uri decode-then-encode to a Kotlin Function1, so joinToString can apply it to each path
 * segment.
 */
package com.vellenix.android;

import android.net.Uri;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PathSegmentEncoder extends Lambda
        implements Function1 {
    public static final PathSegmentEncoder INSTANCE = new PathSegmentEncoder();

    /**
     * Decoding first prevents double encoding: both "a b" and "a%20b" come out as "a%20b", and a
     * "/" in a decoded segment becomes "%2F".
     */
    public final CharSequence encodeSegment(String segment) {
        String decoded = Uri.decode(segment);
        return Uri.encode(decoded);
    }

    @Override
    public Object invoke(Object segment) {
        return encodeSegment((String) segment);
    }

    PathSegmentEncoder() {
        super(1);
    }
}
