/*
 * Subclasses Glide's RequestManager so that every builder it returns is an ImageRequestBuilder,
 * and every options object it stores is an ImageRequestOptions. The as override is the single
 * place builders are made, so the casts in asBitmap, asDrawable, asGif, asFile and load hold,
 * because those superclass methods create builders through as. setRequestOptions wraps foreign
 * options so stored defaults keep the custom type.
 */
package com.vellenix.android;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerTreeNode;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;

public class ImageRequestManager extends RequestManager {
    public ImageRequestManager(Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    public ImageRequestBuilder asFile() {
        return (ImageRequestBuilder) super.asFile();
    }

    @Override
    public ImageRequestBuilder asGif() {
        return (ImageRequestBuilder) super.asGif();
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

    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions requestOptions) {
        // Options that are already the custom type are stored directly. Any other type is copied
        // onto a new ImageRequestOptions so the stored type stays uniform.
        if (requestOptions instanceof ImageRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new ImageRequestOptions().apply(requestOptions));
        }
    }

    @Override
    public ImageRequestBuilder as(Class resourceClass) {
        return new ImageRequestBuilder(glide, this, resourceClass, context);
    }

    @Override
    public ImageRequestBuilder asBitmap() {
        return (ImageRequestBuilder) super.asBitmap();
    }

    @Override
    public ImageRequestBuilder asDrawable() {
        return (ImageRequestBuilder) super.asDrawable();
    }
}
