/*
 * Shows a dark, centered, custom-built alert about when the subscription expires.
 * checkSubscription compares an expiry time in Unix seconds with the device clock. It calls
 * showDialog only when the subscription has already lapsed or has three or fewer whole days left.
 * In the lapsed case the dialog cannot be cancelled and its button hands control to
 * PanelApi.logoutToLogin. Otherwise the button just dismisses it.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class DialogHelper {
    /**
     * The single shared instance; the private constructor below prevents any other.
     */
    public static final DialogHelper instance = new DialogHelper();

    private DialogHelper() {
    }

    /**
     * For the expired dialog the button never dismisses it, so leaving the screen depends entirely
     * on logoutToLogin.
     */
    private static final void onDialogButtonClick(boolean expired, Activity activity, AlertDialog alertDialog, View view) {
        if (expired) {
            PanelApi.instance.logoutToLogin(activity, "Conta vencida. Faça login novamente após a renovação.", "expired");
        } else {
            alertDialog.dismiss();
        }
    }

    private final void showDialog(Activity activity, String title, String message, boolean expired) {
        LinearLayout linearLayout = new LinearLayout(activity);
        // Orientation 1 is LinearLayout.VERTICAL, so the title, message and button stack top to
        // bottom.
        linearLayout.setOrientation(1);
        linearLayout.setPadding(60, 60, 60, 40);
        linearLayout.setBackgroundColor(Color.parseColor("#1E1E1E"));
        TextView textView = new TextView(activity);
        textView.setText(title);
        textView.setTextSize(20.0f);
        textView.setTextColor(Color.parseColor("#FF2B2B"));
        textView.setPadding(0, 0, 0, 20);
        TextView textView2 = new TextView(activity);
        textView2.setText(message);
        textView2.setTextSize(16.0f);
        textView2.setTextColor(-1);
        textView2.setPadding(0, 0, 0, 40);
        Button button = new Button(activity);
        button.setText(expired ? "Ir para login" : "Entendi");
        button.setTextColor(-1);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(12.0f);
        gradientDrawable.setColor(Color.parseColor("#FF2B2B"));
        button.setBackground(gradientDrawable);
        linearLayout.addView(textView);
        linearLayout.addView(textView2);
        linearLayout.addView(button);
        // With setCancelable(!expired), an expired dialog ignores the back key and outside taps,
        // which leaves the button as the only way out.
        AlertDialog create = new AlertDialog.Builder(activity).setView(linearLayout).setCancelable(!expired).create();
        // The listener is attached after create() because the handler needs the dialog reference
        // to dismiss it.
        button.setOnClickListener(view -> onDialogButtonClick(expired, activity, create, view));
        Window window = create.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(17170445);
        }
        create.show();
        Window window2 = create.getWindow();
        if (window2 != null) {
            // Width is 90% of the screen width, truncated to int, e.g. 972 px on a 1080 px wide
            // display; -2 makes the height wrap the content.
            window2.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9), -2);
        }
        Window window3 = create.getWindow();
        if (window3 != null) {
            window3.setGravity(Gravity.CENTER);
        }
    }

    public final void checkSubscription(Activity activity, long expiresAt) {
        // A zero or negative expiresAt is treated as no known expiry, and no dialog is shown.
        if (expiresAt > 0) {
            // The clock is converted to seconds, so expiresAt must be given in Unix seconds for
            // this difference to make sense.
            long remainingSeconds = expiresAt - (System.currentTimeMillis() / 1000);
            // Integer division truncates: 3 days 23 hours left gives 3, which still warns, while
            // exactly 4 days gives 4, which does not.
            long remainingDays = remainingSeconds / ((long) 86400);
            // This is tested before the day count because a subscription lapsed for less than a
            // day also yields 0 days, e.g. -3600 / 86400 = 0.
            if (remainingSeconds <= 0) {
                showDialog(activity, "Assinatura Vencida", "Sua assinatura está vencida.\nEntre novamente ou fale com seu revendedor para renovar.", true);
            } else if (remainingDays <= 3) {
                showDialog(activity, "Assinatura Próxima do Vencimento", "Sua assinatura vence em " + remainingDays + " dia(s).\nFale com seu revendedor para renovar antes do bloqueio.", false);
            }
        }
    }
}
