/*
 * Configures Glide for the app: parsing modules from the manifest is turned off, no extra
 * components are registered, and the disk cache lives in the app's internal cache directory.
 */
package com.vellenix.android;

import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

import android.content.Context;

import com.bumptech.glide.module.AppGlideModule;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

public final class TheFullGlideModule extends AppGlideModule {
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // The cache folder is glide_cache, capped at 125829120 bytes, which is 120 × 1024 × 1024
        // (120 MiB).
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "glide_cache", 125829120L));
    }
}
