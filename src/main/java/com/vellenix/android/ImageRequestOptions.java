/*
 * A subclass of Glide's RequestOptions in which each override calls the superclass and casts the
 * result back. This lets chained option calls keep the ImageRequestOptions type. The casts hold
 * because the superclass returns either this object or a clone of it, and a clone keeps the
 * runtime class.
 */
package com.vellenix.android;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;

import android.graphics.drawable.Drawable;

public final class ImageRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    @Override
    public ImageRequestOptions error(Drawable drawable) {
        return (ImageRequestOptions) super.error(drawable);
    }

    @Override
    public ImageRequestOptions fallback(int i) {
        return (ImageRequestOptions) super.fallback(i);
    }

    @Override
    public ImageRequestOptions fitCenter() {
        // Scales the image so it fits entirely inside the target, keeping its aspect ratio.
        return (ImageRequestOptions) super.fitCenter();
    }

    @Override
    public ImageRequestOptions format(DecodeFormat decodeFormat) {
        return (ImageRequestOptions) super.format(decodeFormat);
    }

    @Override
    public ImageRequestOptions lock() {
        // After lock, Glide rejects further changes to this object unless a clone is made first.
        return (ImageRequestOptions) super.lock();
    }

    @Override
    public ImageRequestOptions optionalCenterCrop() {
        return (ImageRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public ImageRequestOptions optionalCenterInside() {
        return (ImageRequestOptions) super.optionalCenterInside();
    }

    @Override
    public ImageRequestOptions optionalFitCenter() {
        return (ImageRequestOptions) super.optionalFitCenter();
    }

    @Override
    public ImageRequestOptions override(int i, int i2) {
        // Fixed target width and height in pixels, used in place of the view's measured size.
        return (ImageRequestOptions) super.override(i, i2);
    }

    @Override
    public ImageRequestOptions placeholder(int i) {
        return (ImageRequestOptions) super.placeholder(i);
    }

    @Override
    public ImageRequestOptions placeholder(Drawable drawable) {
        return (ImageRequestOptions) super.placeholder(drawable);
    }

    @Override
    public ImageRequestOptions priority(com.bumptech.glide.Priority priority) {
        return (ImageRequestOptions) super.priority(priority);
    }

    @Override
    public ImageRequestOptions set(com.bumptech.glide.load.Option option, Object value) {
        return (ImageRequestOptions) super.set(option, value);
    }

    @Override
    public ImageRequestOptions signature(Key key) {
        return (ImageRequestOptions) super.signature(key);
    }

    @Override
    public ImageRequestOptions sizeMultiplier(float value) {
        // Glide accepts only values from 0 to 1 here and throws IllegalArgumentException
        // otherwise; for example, 0.5 loads at half the target size.
        return (ImageRequestOptions) super.sizeMultiplier(value);
    }

    @Override
    public ImageRequestOptions skipMemoryCache(boolean flag) {
        // Passing true makes the request bypass Glide's in-memory cache for both reading and
        // writing.
        return (ImageRequestOptions) super.skipMemoryCache(flag);
    }

    @Override
    public ImageRequestOptions timeout(int i) {
        // The timeout value is in milliseconds.
        return (ImageRequestOptions) super.timeout(i);
    }

    @Override
    public ImageRequestOptions transform(Transformation transformation) {
        return (ImageRequestOptions) super.transform(transformation);
    }

    @Override
    public final ImageRequestOptions transform(Transformation... transformations) {
        // The varargs form applies all the given transformations together, in order.
        return (ImageRequestOptions) super.transform(transformations);
    }

    @Override
    public ImageRequestOptions useAnimationPool(boolean flag) {
        return (ImageRequestOptions) super.useAnimationPool(flag);
    }

    @Override
    public ImageRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions other) {
        // Copies the options that were explicitly set on the other object into this one,
        // overwriting any overlapping settings.
        return (ImageRequestOptions) super.apply(other);
    }

    @Override
    public ImageRequestOptions centerCrop() {
        return (ImageRequestOptions) super.centerCrop();
    }

    @Override
    public ImageRequestOptions centerInside() {
        return (ImageRequestOptions) super.centerInside();
    }

    @Override
    public ImageRequestOptions clone() {
        // Returns an unlocked copy that can be changed even when this object is locked.
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public ImageRequestOptions decode(Class resourceClass) {
        return (ImageRequestOptions) super.decode(resourceClass);
    }

    @Override
    public ImageRequestOptions disallowHardwareConfig() {
        return (ImageRequestOptions) super.disallowHardwareConfig();
    }

    @Override
    public ImageRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return (ImageRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public ImageRequestOptions dontAnimate() {
        // Turns off Glide's transition animations for requests using these options.
        return (ImageRequestOptions) super.dontAnimate();
    }

    @Override
    public ImageRequestOptions dontTransform() {
        return (ImageRequestOptions) super.dontTransform();
    }

    @Override
    public ImageRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
        return (ImageRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public ImageRequestOptions error(int i) {
        return (ImageRequestOptions) super.error(i);
    }
}
