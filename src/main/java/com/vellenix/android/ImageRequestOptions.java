package com.vellenix.android;

import M.b_2;
import M.f_2;
import M.m_2;

import android.graphics.drawable.Drawable;

/**
 * Every override only calls the superclass and casts the result, so chained option calls keep the
 * ImageRequestOptions type. A superclass result of any other type throws ClassCastException here.
 */
public final class ImageRequestOptions extends e0.h_2 implements Cloneable {
    @Override
    public ImageRequestOptions o(Drawable drawable) {
        return (ImageRequestOptions) super.o(drawable);
    }

    @Override
    public ImageRequestOptions p(int i) {
        return (ImageRequestOptions) super.p(i);
    }

    @Override
    public ImageRequestOptions q() {
        return (ImageRequestOptions) super.q();
    }

    @Override
    public ImageRequestOptions r(b_2 decodeFormat) {
        return (ImageRequestOptions) super.r(decodeFormat);
    }

    @Override
    public ImageRequestOptions L() {
        return (ImageRequestOptions) super.L();
    }

    @Override
    public ImageRequestOptions M() {
        return (ImageRequestOptions) super.M();
    }

    @Override
    public ImageRequestOptions N() {
        return (ImageRequestOptions) super.N();
    }

    @Override
    public ImageRequestOptions O() {
        return (ImageRequestOptions) super.O();
    }

    @Override
    public ImageRequestOptions R(int i, int i2) {
        return (ImageRequestOptions) super.R(i, i2);
    }

    @Override
    public ImageRequestOptions S(int i) {
        return (ImageRequestOptions) super.S(i);
    }

    @Override
    public ImageRequestOptions T(Drawable drawable) {
        return (ImageRequestOptions) super.T(drawable);
    }

    @Override
    public ImageRequestOptions U(com.bumptech.glide.h_2 priority) {
        return (ImageRequestOptions) super.U(priority);
    }

    @Override
    public ImageRequestOptions Z(M.h_2 option, Object value) {
        return (ImageRequestOptions) super.Z(option, value);
    }

    @Override
    public ImageRequestOptions a0(f_2 key) {
        return (ImageRequestOptions) super.a0(key);
    }

    @Override
    public ImageRequestOptions b0(float value) {
        return (ImageRequestOptions) super.b0(value);
    }

    @Override
    public ImageRequestOptions c0(boolean flag) {
        return (ImageRequestOptions) super.c0(flag);
    }

    @Override
    public ImageRequestOptions d0(int i) {
        return (ImageRequestOptions) super.d0(i);
    }

    @Override
    public ImageRequestOptions e0(m_2 transformation) {
        return (ImageRequestOptions) super.e0(transformation);
    }

    @Override
    public final ImageRequestOptions i0(m_2... transformations) {
        return (ImageRequestOptions) super.i0(transformations);
    }

    @Override
    public ImageRequestOptions j0(boolean flag) {
        return (ImageRequestOptions) super.j0(flag);
    }

    @Override
    public ImageRequestOptions a(e0.a_2 other) {
        return (ImageRequestOptions) super.a(other);
    }

    @Override
    public ImageRequestOptions c() {
        return (ImageRequestOptions) super.c();
    }

    @Override
    public ImageRequestOptions d() {
        return (ImageRequestOptions) super.d();
    }

    /**
     * Relies on Cloneable being declared on this class; the cast needs the superclass copy to stay
     * an ImageRequestOptions.
     */
    @Override
    public ImageRequestOptions clone() {
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public ImageRequestOptions h(Class resourceClass) {
        return (ImageRequestOptions) super.h(resourceClass);
    }

    @Override
    public ImageRequestOptions i() {
        return (ImageRequestOptions) super.i();
    }

    @Override
    public ImageRequestOptions j(O.j_2 strategy) {
        return (ImageRequestOptions) super.j(strategy);
    }

    @Override
    public ImageRequestOptions k() {
        return (ImageRequestOptions) super.k();
    }

    @Override
    public ImageRequestOptions l() {
        return (ImageRequestOptions) super.l();
    }

    @Override
    public ImageRequestOptions m(V.o_2 downsampleStrategy) {
        return (ImageRequestOptions) super.m(downsampleStrategy);
    }

    @Override
    public ImageRequestOptions n(int i) {
        return (ImageRequestOptions) super.n(i);
    }
}
