package com.vellenix.android;

import M.f_2;
import M.m_2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import e0.g_2;

import java.io.File;

/**
 * Subclass of Glide's RequestBuilder whose overrides only narrow the return type, so chained calls
 * keep this type. Each delegates to super and casts, which holds only while super returns this
 * builder or a clone of it; a different builder type would throw ClassCastException here.
 */
public class ImageRequestBuilder extends RequestBuilder implements Cloneable {
    /**
     * Package-private: instances come from ImageRequestManager.as.
     */
    ImageRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public ImageRequestBuilder k0(g_2 requestListener) {
        return (ImageRequestBuilder) super.k0(requestListener);
    }

    @Override
    public ImageRequestBuilder a(e0.a_2 requestOptions) {
        return (ImageRequestBuilder) super.a(requestOptions);
    }

    @Override
    public ImageRequestBuilder d() {
        return (ImageRequestBuilder) super.d();
    }

    @Override
    public ImageRequestBuilder e() {
        return (ImageRequestBuilder) super.e();
    }

    /**
     * The cast relies on the superclass clone keeping the runtime class, so the copy is still an
     * ImageRequestBuilder.
     */
    @Override
    public ImageRequestBuilder clone() {
        return (ImageRequestBuilder) super.clone();
    }

    @Override
    public ImageRequestBuilder decode(Class resourceClass) {
        return (ImageRequestBuilder) super.decode(resourceClass);
    }

    @Override
    public ImageRequestBuilder j(O.j_2 diskCacheStrategy) {
        return (ImageRequestBuilder) super.j(diskCacheStrategy);
    }

    @Override
    public ImageRequestBuilder k() {
        return (ImageRequestBuilder) super.k();
    }

    @Override
    public ImageRequestBuilder l() {
        return (ImageRequestBuilder) super.l();
    }

    @Override
    public ImageRequestBuilder m(V.o_2 transformation) {
        return (ImageRequestBuilder) super.m(transformation);
    }

    @Override
    public ImageRequestBuilder n(int resourceId) {
        return (ImageRequestBuilder) super.n(resourceId);
    }

    @Override
    public ImageRequestBuilder o(Drawable errorDrawable) {
        return (ImageRequestBuilder) super.o(errorDrawable);
    }

    @Override
    public ImageRequestBuilder q0(RequestBuilder thumbnailRequest) {
        return (ImageRequestBuilder) super.q0(thumbnailRequest);
    }

    @Override
    public ImageRequestBuilder p(int resourceId) {
        return (ImageRequestBuilder) super.p(resourceId);
    }

    @Override
    public ImageRequestBuilder q() {
        return (ImageRequestBuilder) super.q();
    }

    /**
     * Each load overload is needed because Java picks overloads at compile time; dropping one
     * sends those calls to the superclass version and its wider return type.
     */
    @Override
    public ImageRequestBuilder load(File model) {
        return (ImageRequestBuilder) super.load(model);
    }

    @Override
    public ImageRequestBuilder load(Integer model) {
        return (ImageRequestBuilder) super.load(model);
    }

    @Override
    public ImageRequestBuilder load(Object model) {
        return (ImageRequestBuilder) super.load(model);
    }

    @Override
    public ImageRequestBuilder load(String model) {
        return (ImageRequestBuilder) super.load(model);
    }

    @Override
    public ImageRequestBuilder L() {
        return (ImageRequestBuilder) super.L();
    }

    @Override
    public ImageRequestBuilder M() {
        return (ImageRequestBuilder) super.M();
    }

    @Override
    public ImageRequestBuilder N() {
        return (ImageRequestBuilder) super.N();
    }

    @Override
    public ImageRequestBuilder O() {
        return (ImageRequestBuilder) super.O();
    }

    /**
     * Width and height are in pixels and apply to the decoded result.
     */
    @Override
    public ImageRequestBuilder override(int width, int height) {
        return (ImageRequestBuilder) super.override(width, height);
    }

    @Override
    public ImageRequestBuilder S(int resourceId) {
        return (ImageRequestBuilder) super.S(resourceId);
    }

    @Override
    public ImageRequestBuilder T(Drawable placeholderDrawable) {
        return (ImageRequestBuilder) super.T(placeholderDrawable);
    }

    @Override
    public ImageRequestBuilder U(com.bumptech.glide.h_2 priority) {
        return (ImageRequestBuilder) super.U(priority);
    }

    @Override
    public ImageRequestBuilder Z(M.h_2 option, Object value) {
        return (ImageRequestBuilder) super.Z(option, value);
    }

    @Override
    public ImageRequestBuilder a0(f_2 transitionOptions) {
        return (ImageRequestBuilder) super.a0(transitionOptions);
    }

    @Override
    public ImageRequestBuilder b0(float sizeMultiplier) {
        return (ImageRequestBuilder) super.b0(sizeMultiplier);
    }

    @Override
    public ImageRequestBuilder c0(boolean isModelCacheable) {
        return (ImageRequestBuilder) super.c0(isModelCacheable);
    }

    @Override
    public ImageRequestBuilder H0(float sizeMultiplier) {
        return (ImageRequestBuilder) super.H0(sizeMultiplier);
    }

    @Override
    public ImageRequestBuilder e0(m_2 signature) {
        return (ImageRequestBuilder) super.e0(signature);
    }

    @Override
    public ImageRequestBuilder j0(boolean isAllowedToUpdateCache) {
        return (ImageRequestBuilder) super.j0(isAllowedToUpdateCache);
    }
}
