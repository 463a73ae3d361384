/*
 * Shows one program-guide dialog for a channel over the given activity, then asks EpgManager to
 * fetch the guide and passes the dialog's views to a GuideLoadCallback that fills them in. The
 * static currentDialog field holds the dialog this class created last. Any predecessor that is
 * still showing is dismissed first. The dismiss listener clears the field only if it still points
 * at its own dialog. The callback reads the field to ignore results meant for a dialog that has
 * since been replaced. Most setup failures end in a silent return that the caller cannot detect.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class EpgGuideDialog {
    public static final EpgGuideDialog INSTANCE = new EpgGuideDialog();
    /**
     * Set to each newly created dialog and cleared by its dismiss listener or by a failed setup
     * step; GuideLoadCallback compares against it to detect a replaced dialog.
     */
    static Dialog currentDialog;

    private EpgGuideDialog() {
    }

    public final void show(Activity activity, String channelName, int streamId, String username, String password, String host) {
        // A dying activity or any invalid argument makes the call do nothing: no dialog is
        // created, and a guide dialog that is already showing stays up.
        if (activity.isFinishing() || activity.isDestroyed() || streamId <= 0 || StringsKt.isBlank(username) || StringsKt.isBlank(password) || StringsKt.isBlank(host)) {
            return;
        }
        try {
            // Keeps a single guide dialog on screen; if dismissing the old one throws, the error
            // is ignored and the new dialog is still built.
            Dialog previous = currentDialog;
            if (previous != null) {
                Dialog showingDialog = previous.isShowing() ? previous : null;
                if (showingDialog != null) {
                    showingDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
        Dialog dialog;
        try {
            dialog = new Dialog(activity);
        } catch (Exception e) {
            return;
        }
        // The field is set before the listener is attached, so the identity checks in the listener
        // and in GuideLoadCallback refer to this dialog.
        currentDialog = dialog;
        try {
            dialog.setContentView(R.layout.epg_guide_dialog);
            // The identity check stops a late dismissal of an older dialog from clearing the
            // reference to a newer one.
            dialog.setOnDismissListener((DialogInterface d) -> {
                if (currentDialog == dialog) {
                    currentDialog = null;
                }
            });
        } catch (Exception e2) {
            currentDialog = null;
            return;
        }
        View findViewById = dialog.findViewById(R.id.guideTitle);
        View findViewById2 = dialog.findViewById(R.id.guideSubtitle);
        View findViewById3 = dialog.findViewById(R.id.guideStatusText);
        View findViewById4 = dialog.findViewById(R.id.guideProgress);
        View findViewById5 = dialog.findViewById(R.id.guideRecyclerView);
        View findViewById6 = dialog.findViewById(R.id.guideCloseButton);
        // If the layout lacks any of these six views, setup ends and the dialog is never shown.
        if (findViewById == null) {
            return;
        }
        if (findViewById2 == null) {
            return;
        }
        if (findViewById3 == null) {
            return;
        }
        if (findViewById4 == null) {
            return;
        }
        if (findViewById5 == null) {
            return;
        }
        if (findViewById6 == null) {
            return;
        }
        TextView title = (TextView) findViewById;
        TextView subtitle = (TextView) findViewById2;
        TextView statusText = (TextView) findViewById3;
        ProgressBar progress = (ProgressBar) findViewById4;
        RecyclerView recyclerView = (RecyclerView) findViewById5;
        ImageView closeButton = (ImageView) findViewById6;
        Dialog dialog2 = dialog;
        EpgGuideAdapter adapter = new EpgGuideAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);
        recyclerView.setFocusable(false);
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.setOverScrollMode(2);
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // The list height is 54% of the screen height with a floor of 220 px: a 1920 px screen
        // gives 1036, while a 300 px screen gives 162, which is raised to 220.
        int maxRecyclerHeight = (int) (screenHeight * 0.54f);
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        layoutParams.height = RangesKt.coerceAtLeast(maxRecyclerHeight, 220);
        recyclerView.setLayoutParams(layoutParams);
        title.setText(StringsKt.isBlank(channelName) ? "Guia EPG" : channelName);
        subtitle.setText("Programacao via Xtream");
        statusText.setText("Carregando programacao...");
        statusText.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the list's space reserved while the spinner and status
        // text show; GuideLoadCallback later sets it to VISIBLE or GONE.
        recyclerView.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(v -> {
            try {
                dialog2.dismiss();
            } catch (Exception e3) {
            }
        });
        try {
            // The window is adjusted only after show(): the zero color gives it a transparent
            // background, and its width becomes 92% of the screen width (1080 px gives 993) with
            // wrap-content height.
            dialog2.show();
            Window window = dialog2.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
            Window window2 = dialog2.getWindow();
            if (window2 != null) {
                int width = activity.getResources().getDisplayMetrics().widthPixels;
                window2.setLayout((int) (width * 0.92f), -2);
            }
            Window window3 = dialog2.getWindow();
            if (window3 != null) {
                window3.setSoftInputMode(48);
            }
        } catch (Exception e3) {
            // A failure while showing clears the reference and skips the fetch, so no callback is
            // ever created for this dialog.
            currentDialog = null;
            return;
        }
        // The callback gets the views and the adapter directly and checks currentDialog itself
        // before it touches them.
        EpgManager.INSTANCE.fetchGuideAsync(streamId, username, password, host, new GuideLoadCallback(activity, dialog2, progress, statusText, recyclerView, adapter));
    }
}
