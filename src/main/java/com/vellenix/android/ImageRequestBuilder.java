/*
 * Subclasses Glide's RequestBuilder so that every chained option call keeps the
 * ImageRequestBuilder type. Each override delegates to the superclass and casts its result. The
 * cast holds because Glide's option methods return the same builder, and clone keeps the runtime
 * class. Instances are created by ImageRequestManager.as, which makes every builder that manager
 * hands out one of these.
 */
package com.vellenix.android;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.request.RequestListener;

import java.io.File;

public class ImageRequestBuilder extends RequestBuilder implements Cloneable {
    /**
     * Package-private, and reached only through ImageRequestManager.as in the shown code.
     */
    ImageRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public ImageRequestBuilder addListener(RequestListener requestListener) {
        return (ImageRequestBuilder) super.addListener(requestListener);
    }

    @Override
    public ImageRequestBuilder apply(com.bumptech.glide.request.BaseRequestOptions requestOptions) {
        return (ImageRequestBuilder) super.apply(requestOptions);
    }

    @Override
    public ImageRequestBuilder centerInside() {
        return (ImageRequestBuilder) super.centerInside();
    }

    @Override
    public ImageRequestBuilder circleCrop() {
        return (ImageRequestBuilder) super.circleCrop();
    }

    @Override
    public ImageRequestBuilder clone() {
        return (ImageRequestBuilder) super.clone();
    }

    @Override
    public ImageRequestBuilder decode(Class resourceClass) {
        return (ImageRequestBuilder) super.decode(resourceClass);
    }

    @Override
    public ImageRequestBuilder diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (ImageRequestBuilder) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public ImageRequestBuilder dontAnimate() {
        return (ImageRequestBuilder) super.dontAnimate();
    }

    @Override
    public ImageRequestBuilder dontTransform() {
        return (ImageRequestBuilder) super.dontTransform();
    }

    @Override
    public ImageRequestBuilder downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy transformation) {
        return (ImageRequestBuilder) super.downsample(transformation);
    }

    /**
     * The error image is shown when the load fails, while placeholder covers the time while
     * loading.
     */
    @Override
    public ImageRequestBuilder error(int resourceId) {
        return (ImageRequestBuilder) super.error(resourceId);
    }

    @Override
    public ImageRequestBuilder error(Drawable errorDrawable) {
        return (ImageRequestBuilder) super.error(errorDrawable);
    }

    /**
     * Runs the given request in place of this one when this request fails.
     */
    @Override
    public ImageRequestBuilder error(RequestBuilder thumbnailRequest) {
        return (ImageRequestBuilder) super.error(thumbnailRequest);
    }

    /**
     * Shown when the model passed to load is null, instead of starting a load.
     */
    @Override
    public ImageRequestBuilder fallback(int resourceId) {
        return (ImageRequestBuilder) super.fallback(resourceId);
    }

    @Override
    public ImageRequestBuilder fitCenter() {
        return (ImageRequestBuilder) super.fitCenter();
    }

    @Override
    public ImageRequestBuilder load(File model) {
        return (ImageRequestBuilder) super.load(model);
    }

    @Override
    public ImageRequestBuilder load(Integer model) {
        return (ImageRequestBuilder) super.load(model);
    }

    /**
     * Catch-all model overload: Glide picks a loader by the model's runtime type.
     */
    @Override
    public ImageRequestBuilder load(Object model) {
        return (ImageRequestBuilder) super.load(model);
    }

    @Override
    public ImageRequestBuilder load(String model) {
        return (ImageRequestBuilder) super.load(model);
    }

    @Override
    public ImageRequestBuilder lock() {
        return (ImageRequestBuilder) super.lock();
    }

    @Override
    public ImageRequestBuilder optionalCenterCrop() {
        return (ImageRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    public ImageRequestBuilder optionalCenterInside() {
        return (ImageRequestBuilder) super.optionalCenterInside();
    }

    @Override
    public ImageRequestBuilder optionalFitCenter() {
        return (ImageRequestBuilder) super.optionalFitCenter();
    }

    @Override
    public ImageRequestBuilder override(int width, int height) {
        return (ImageRequestBuilder) super.override(width, height);
    }

    @Override
    public ImageRequestBuilder placeholder(int resourceId) {
        return (ImageRequestBuilder) super.placeholder(resourceId);
    }

    @Override
    public ImageRequestBuilder placeholder(Drawable placeholderDrawable) {
        return (ImageRequestBuilder) super.placeholder(placeholderDrawable);
    }

    @Override
    public ImageRequestBuilder priority(com.bumptech.glide.Priority priority) {
        return (ImageRequestBuilder) super.priority(priority);
    }

    /**
     * Sets a single typed option, and the value must match the option's declared type.
     */
    @Override
    public ImageRequestBuilder set(com.bumptech.glide.load.Option option, Object value) {
        return (ImageRequestBuilder) super.set(option, value);
    }

    @Override
    public ImageRequestBuilder signature(Key transitionOptions) {
        return (ImageRequestBuilder) super.signature(transitionOptions);
    }

    @Override
    public ImageRequestBuilder sizeMultiplier(float sizeMultiplier) {
        return (ImageRequestBuilder) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public ImageRequestBuilder skipMemoryCache(boolean isModelCacheable) {
        return (ImageRequestBuilder) super.skipMemoryCache(isModelCacheable);
    }

    @Override
    public ImageRequestBuilder thumbnail(float sizeMultiplier) {
        return (ImageRequestBuilder) super.thumbnail(sizeMultiplier);
    }

    @Override
    public ImageRequestBuilder transform(Transformation signature) {
        return (ImageRequestBuilder) super.transform(signature);
    }

    @Override
    public ImageRequestBuilder useAnimationPool(boolean isAllowedToUpdateCache) {
        return (ImageRequestBuilder) super.useAnimationPool(isAllowedToUpdateCache);
    }
}
