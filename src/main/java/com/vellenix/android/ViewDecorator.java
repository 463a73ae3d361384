package com.vellenix.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * TV focus decoration: a decorated view is focusable and grows a little while it has focus, so
 * the D-pad position shows. A view that already has a focus listener keeps it, which also makes
 * a second decoration of the same view or screen change nothing.
 */
public final class ViewDecorator {
    public static final ViewDecorator INSTANCE = new ViewDecorator();
    public static final ViewDecorator instance = INSTANCE;

    private ViewDecorator() {
    }

    public static void decorate(View view) {
        if (view == null || view.getOnFocusChangeListener() != null) {
            return;
        }
        view.setFocusable(true);
        view.setOnFocusChangeListener((v, hasFocus) -> {
            float scale = hasFocus ? 1.05f : 1f;
            v.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
        });
    }

    /**
     * Decorates the clickable views of the activity's window. Before the window has its views
     * there is nothing to do, and the window is not created here.
     */
    public void decorate(Activity activity) {
        View root = activity.getWindow().peekDecorView();
        if (root != null) {
            decorateClickable(root);
        }
    }

    private static void decorateClickable(View view) {
        if (view.isClickable()) {
            decorate(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                decorateClickable(group.getChildAt(i));
            }
        }
    }
}
