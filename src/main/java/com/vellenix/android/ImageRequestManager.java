package com.vellenix.android;

import android.content.Context;

import b0.r_2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;

/**
 * Makes every load and as call yield ImageRequestBuilder; the casts in other overrides depend on
 * as below.
 */
public class ImageRequestManager extends RequestManager {
    public ImageRequestManager(Glide glide, b0.l_2 lifecycle, r_2 requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    public ImageRequestBuilder o() {
        return (ImageRequestBuilder) super.o();
    }

    @Override
    public ImageRequestBuilder p() {
        return (ImageRequestBuilder) super.p();
    }

    @Override
    public ImageRequestBuilder load(File file) {
        return (ImageRequestBuilder) super.load(file);
    }

    @Override
    public ImageRequestBuilder load(Integer integer) {
        return (ImageRequestBuilder) super.load(integer);
    }

    @Override
    public ImageRequestBuilder load(Object obj) {
        return (ImageRequestBuilder) super.load(obj);
    }

    @Override
    public ImageRequestBuilder load(String string) {
        return (ImageRequestBuilder) super.load(string);
    }

    /**
     * Plain options are wrapped into ImageRequestOptions so the stored options always have that
     * type; options already of it pass through unchanged.
     */
    @Override
    protected void ae(e0.h_2 requestOptions) {
        if (requestOptions instanceof ImageRequestOptions) {
            super.ae(requestOptions);
        } else {
            super.ae(new ImageRequestOptions().a(requestOptions));
        }
    }

    /**
     * Builds the subclass so every builder this manager hands out can be cast to
     * ImageRequestBuilder.
     */
    @Override
    public ImageRequestBuilder as(Class resourceClass) {
        return new ImageRequestBuilder(glide, this, resourceClass, context);
    }

    @Override
    public ImageRequestBuilder e() {
        return (ImageRequestBuilder) super.e();
    }

    @Override
    public ImageRequestBuilder h() {
        return (ImageRequestBuilder) super.h();
    }
}
