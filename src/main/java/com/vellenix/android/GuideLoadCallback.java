/*
 * Receives the loaded guide entries for one EpgGuideDialog and updates that dialog's spinner,
 * status text and list. It acts only while the activity is alive and the dialog is still showing
 * and still equal to EpgGuideDialog.currentDialog, so a result for a closed or replaced dialog is
 * dropped.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class GuideLoadCallback extends Lambda implements Function1 {
    final Activity activity;
    final Dialog dialog;
    final ProgressBar progressBar;
    final TextView emptyText;
    final RecyclerView recyclerView;
    final EpgGuideAdapter adapter;

    public final void onEpgLoaded(List items) {
        if (activity.isFinishing() || activity.isDestroyed() || EpgGuideDialog.currentDialog != dialog || !dialog.isShowing()) {
            return;
        }
        try {
            progressBar.setVisibility(View.GONE);
            if (items.isEmpty()) {
                emptyText.setText("Sem programacao disponivel para este canal.");
                emptyText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // At most the first 80 entries reach the adapter; a list of 200 entries shows 80.
                adapter.submit(CollectionsKt.take(items, 80));
                RecyclerView list = recyclerView;
                // Focus is requested in a later pass of the list's message queue, after the
                // adapter has received the items; a failure there is ignored.
                list.post(() -> {
                    try {
                        list.requestFocus();
                    } catch (Exception e) {
                    }
                });
            }
        } catch (Exception e) {
            // An error while updating the views closes the dialog instead of leaving it half
            // filled.
            try {
                dialog.dismiss();
            } catch (Exception e2) {
            }
        }
    }

    @Override
    public Object invoke(Object obj) {
        // The argument is cast to List; a null result fails at isEmpty inside the try and ends
        // with the dialog dismissed.
        onEpgLoaded((List) obj);
        return Unit.INSTANCE;
    }

    GuideLoadCallback(Activity activity, Dialog dialog, ProgressBar progressBar, TextView emptyText, RecyclerView recyclerView, EpgGuideAdapter adapter) {
        super(1);
        this.activity = activity;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.emptyText = emptyText;
        this.recyclerView = recyclerView;
        this.adapter = adapter;
    }
}
