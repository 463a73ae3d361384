/*
 * Kotlin function object that turns a path string into its last name component through
 * File.getName, used when core candidate paths are joined into a message.
 */
package com.vellenix.android;

import java.io.File;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class FileNameMapper extends Lambda<CharSequence> implements Function1<String, CharSequence> {

    static final FileNameMapper INSTANCE = new FileNameMapper();

    FileNameMapper() {
        super(1);
    }

    @Override
    public final CharSequence invoke(String path) {
        return new File(path).getName();
    }
}
