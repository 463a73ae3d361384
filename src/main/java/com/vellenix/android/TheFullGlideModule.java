package com.vellenix.android;

import Q.f_2;

import android.content.Context;

import c0.a_2;

import com.bumptech.glide.c_2;
import com.bumptech.glide.d_2;
import com.bumptech.glide.j_2;

public final class TheFullGlideModule extends a_2 {
    @Override
    public boolean c() {
        return false;
    }

    @Override
    public void a(Context context, c_2 glide, j_2 registry) {
        super.a(context, glide, registry);
    }

    @Override
    public void b(Context context, d_2 builder) {
        // 125829120 is 120 × 1024 × 1024, passed together with the "glide_cache" name.
        builder.b(new f_2(context, "glide_cache", 125829120L));
    }
}
