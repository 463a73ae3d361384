/*
 * Polls the server for a message addressed to this device and shows it in a modal dialog.
 * checkForMessages is throttled by a timestamp in the remote_message_mac preferences and by an
 * in-progress flag, then posts the request on a single background thread. A message is shown only
 * when its token differs from the last token stored there, and its dialog is built on the main
 * thread. Closing the dialog by button or by the CountdownTick timer runs acknowledgeAndDismiss,
 * which saves the token and queues an acknowledgement POST on the same executor. Network and
 * parsing errors are swallowed so the app keeps working.
 */
package com.vellenix.android;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class RemoteMessageManager {
    public static final RemoteMessageManager INSTANCE = new RemoteMessageManager();

    private static final String PREFS_NAME = "remote_message_mac";

    private static final String KEY_LAST_TOKEN = "last_message_token";

    private static final String KEY_LAST_CHECK_AT = "last_check_at";

    /**
     * Calls made within 12 s of the last recorded check return without doing anything and schedule
     * nothing.
     */
    private static final long CHECK_INTERVAL_MS = 12000L;

    /**
     * A single worker runs checks and acknowledgements in submission order, so an acknowledgement
     * waits behind a check already running.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set on the calling thread before work is queued and cleared by the worker in finally, so
     * calls arriving while a check runs are dropped; volatile makes the worker's reset visible to
     * the caller's thread.
     */
    private static volatile boolean checkInProgress = false;

    /**
     * Six-second timeouts and no connection retry bound how long one request can occupy the single
     * worker thread.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(6L, TimeUnit.SECONDS).readTimeout(6L, TimeUnit.SECONDS).writeTimeout(6L, TimeUnit.SECONDS).retryOnConnectionFailure(false).build();

    private RemoteMessageManager() {
    }

    public final void checkForMessages(final Activity activity) {
        if (checkInProgress) return;
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, 0);
        long now = System.currentTimeMillis();
        long lastCheck = prefs.getLong(KEY_LAST_CHECK_AT, 0L);
        // On the first run lastCheck is 0, so the difference is large and the check proceeds; a
        // call 5000 ms after the previous check returns here.
        if (now - lastCheck < CHECK_INTERVAL_MS) return;
        final String mac = DeviceIdentifier.getDeviceId(activity);
        // Without a device id nothing is sent, and the in-progress flag is not touched on this
        // path.
        if (StringsKt.isBlank(mac)) return;
        checkInProgress = true;
        // The timestamp is saved before the request runs, so a failed request still counts toward
        // the 12 s wait.
        prefs.edit().putLong(KEY_LAST_CHECK_AT, now).apply();
        executor.execute(() -> {
            try {
                FormBody requestBody = new FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", DeviceTypeDetector.getDeviceType(activity))
                    .build();
                Request request = new Request.Builder()
                    .url(AppConfigKt.RouteUrls.macMessageUrl())
                    .post(requestBody)
                    .build();
                Response response = httpClient.newCall(request).execute();
                try {
                    ResponseBody responseBody = response.body();
                    String body = responseBody != null ? responseBody.string() : null;
                    if (body == null) {
                        body = "";
                    }
                    // Unsuccessful replies and blank bodies are ignored; malformed JSON throws
                    // into the outer catch.
                    if (response.isSuccessful() && !StringsKt.isBlank(body)) {
                        JSONObject json = new JSONObject(body);
                        if (json.optBoolean("show_message", false)) {
                            String messageId = StringsKt.trim(json.optString("message_id", "")).toString();
                            if (!StringsKt.isBlank(messageId)) {
                                String messageToken = StringsKt.trim(json.optString("message_token", "")).toString();
                                // Without a message_token the message id serves as the token, so a
                                // given id is shown until it is acknowledged once.
                                String token = StringsKt.isBlank(messageToken) ? messageId : messageToken;
                                String savedToken = prefs.getString(KEY_LAST_TOKEN, "");
                                // The stored token is written only when a dialog is closed, so a
                                // message already closed on this device is not shown again.
                                if (!Intrinsics.areEqual(savedToken, token)) {
                                    String title = StringsKt.trim(json.optString("title", "Mensagem do servidor")).toString();
                                    String shownTitle = StringsKt.isBlank(title) ? "Mensagem do servidor" : title;
                                    // The message key wins; mensagem is read only when message is
                                    // absent from the JSON.
                                    String message = StringsKt.trim(json.optString("message", json.optString("mensagem", ""))).toString();
                                    String imageUrl = StringsKt.trim(json.optString("image_url", "")).toString();
                                    // A message needs text or an image; with both blank nothing is
                                    // posted to the UI.
                                    if (!StringsKt.isBlank(message) || !StringsKt.isBlank(imageUrl)) {
                                        // Tries auto_close_seconds, then tempo, then 5, clamped to
                                        // 0..3600: 7200 becomes 3600, and -3 becomes 0, which
                                        // means no countdown.
                                        int closeSeconds = RangesKt.coerceIn(json.optInt("auto_close_seconds", json.optInt("tempo", 5)), 0, 3600);
                                        // The dialog must be built on the main thread, so the work
                                        // is posted to the main-looper handler.
                                        mainHandler.post(() -> showMessageIfActive(activity, mac, messageId, token, shownTitle, message, imageUrl, closeSeconds));
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(response, th);
                    throw th;
                }
                CloseableKt.closeFinally(response, null);
            } catch (Exception ignored) {
                // Mensagem remota não deve impedir o uso do app.
            } finally {
                // Runs after errors too, so a later call past the 12 s gap can start a new check.
                checkInProgress = false;
            }
        });
    }

    /**
     * Fire-and-forget: the response is closed unread and errors are ignored, so a lost
     * acknowledgement still leaves the local token blocking a re-show.
     */
    private final void sendAcknowledgement(final Activity activity, final String mac, final String messageId, final String token) {
        executor.execute(() -> {
            try {
                FormBody requestBody = new FormBody.Builder()
                    .add("mac", mac)
                    .add("message_id", messageId)
                    .add("message_token", token)
                    .add("device_type", DeviceTypeDetector.getDeviceType(activity))
                    .build();
                Request request = new Request.Builder()
                    .url(AppConfigKt.RouteUrls.ackMacUrl())
                    .post(requestBody)
                    .build();
                httpClient.newCall(request).execute().close();
            } catch (Exception ignored) {
                // Ignore acknowledgement errors.
            }
        });
    }

    private static final void showMessageIfActive(Activity activity, String mac, String messageId, String token, String title, String message, String imageUrl, int autoCloseSeconds) {
        // The activity may have finished while the request was in flight; no dialog is shown on it
        // then.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        INSTANCE.showMessageDialog(activity, mac, messageId, token, title, message, imageUrl, autoCloseSeconds);
    }

    private final int dpToPx(Context context, int dp) {
        // Truncates toward zero: 30 dp at density 2.75 gives 82 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    private final void showMessageDialog(final Activity activity, final String mac, final String messageId, final String token, String title, String message, String imageUrl, int autoCloseSeconds) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, 0);
        int accent = ViewStyler.instance.getAccentColor(activity);
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(1);
        // Not cancelable, so closing goes through the button or the countdown, both of which
        // acknowledge.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(17170445);
        }
        Window window2 = dialog.getWindow();
        if (window2 != null) {
            window2.setLayout(-1, -2);
        }
        Window window3 = dialog.getWindow();
        if (window3 != null) {
            window3.clearFlags(2);
        }
        // criar carta
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(1);
        card.setPadding(dpToPx(activity, 30), dpToPx(activity, 24), dpToPx(activity, 30), dpToPx(activity, 22));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setShape(0);
        cardBg.setCornerRadius(dpToPx(activity, 26));
        cardBg.setColor(Color.parseColor("#F0141820"));
        cardBg.setStroke(dpToPx(activity, 2), accent);
        card.setBackground(cardBg);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(-1);
        titleView.setTextSize(23.0f);
        titleView.setTypeface(titleView.getTypeface(), 1);

        ImageView imageView = new ImageView(activity);
        imageView.setVisibility(StringsKt.isBlank(imageUrl) ? 8 : 0);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setMinimumHeight(dpToPx(activity, 130));
        if (!StringsKt.isBlank(imageUrl)) {
            RemoteImageLoader.INSTANCE.load(imageView, imageUrl);
        }

        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setVisibility(StringsKt.isBlank(message) ? 8 : 0);
        messageView.setTextColor(Color.parseColor("#F2FFFFFF"));
        messageView.setTextSize(18.0f);
        messageView.setLineSpacing(0.0f, 1.16f);

        TextView hintView = new TextView(activity);
        hintView.setTextColor(Color.parseColor("#B8FFFFFF"));
        hintView.setTextSize(14.0f);

        ProgressBar progressBar = new ProgressBar(activity, null, 16842872);
        // Clamped to at least 1 s so the bar never gets a zero maximum: 0 s gives 1000 for a bar
        // no tick ever updates, 5 s gives 5000.
        int autoCloseMs = RangesKt.coerceAtLeast(autoCloseSeconds, 1) * 1000;
        progressBar.setMax(autoCloseMs);
        progressBar.setProgress(autoCloseMs);
        progressBar.setVisibility(autoCloseSeconds > 0 ? 0 : 8);
        // Each tint call is wrapped so a tinting failure keeps the default colours instead of
        // aborting the dialog.
        try {
            progressBar.setProgressTintList(ColorStateList.valueOf(accent));
        } catch (Throwable th) {
        }
        try {
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#33FFFFFF")));
        } catch (Throwable th2) {
        }
        progressBar.setMinimumHeight(dpToPx(activity, 6));

        TextView timerView = new TextView(activity);
        timerView.setTextColor(accent);
        timerView.setTextSize(16.0f);
        timerView.setGravity(Gravity.END);
        timerView.setTypeface(timerView.getTypeface(), 1);
        timerView.setVisibility(autoCloseSeconds > 0 ? 0 : 8);

        Button closeButton = new Button(activity);
        closeButton.setText(autoCloseSeconds > 0 ? "Fechar agora" : "Fechar mensagem");
        closeButton.setAllCaps(false);
        closeButton.setTextColor(-1);
        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setCornerRadius(dpToPx(activity, 18));
        buttonBg.setColor(accent);
        closeButton.setBackground(buttonBg);

        card.addView(titleView);
        if (!StringsKt.isBlank(imageUrl)) {
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(-1, dpToPx(activity, 190));
            imageParams.topMargin = dpToPx(activity, 14);
            card.addView(imageView, imageParams);
        }
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(-1, -2);
        messageParams.topMargin = dpToPx(activity, 14);
        card.addView(messageView, messageParams);

        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, dpToPx(activity, 6));
        barParams.topMargin = dpToPx(activity, 18);
        card.addView(progressBar, barParams);

        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.topMargin = dpToPx(activity, 12);
        card.addView(hintView, hintParams);

        LinearLayout.LayoutParams timerParams = new LinearLayout.LayoutParams(-1, -2);
        timerParams.topMargin = dpToPx(activity, 6);
        card.addView(timerView, timerParams);

        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, dpToPx(activity, 48));
        actionParams.topMargin = dpToPx(activity, 14);
        card.addView(closeButton, actionParams);

        dialog.setContentView(card);
        // If show() throws, the method returns before the button and countdown are wired, so
        // nothing is acknowledged or stored.
        try {
            dialog.show();
            // Repeats the three window calls made before setContentView, now on the shown window.
            Window window4 = dialog.getWindow();
            if (window4 != null) {
                window4.setBackgroundDrawableResource(17170445);
            }
            Window window5 = dialog.getWindow();
            if (window5 != null) {
                window5.setLayout(-1, -2);
            }
            Window window6 = dialog.getWindow();
            if (window6 != null) {
                window6.clearFlags(2);
            }
        } catch (Throwable th3) {
            return;
        }
        final Handler countdownHandler = new Handler(Looper.getMainLooper());
        closeButton.setOnClickListener(v -> {
            // The button path saves the token and acknowledges exactly like the countdown reaching
            // zero.
            acknowledgeAndDismiss(prefs, token, activity, mac, messageId, dialog);
        });
        if (autoCloseSeconds <= 0) {
            hintView.setText("Mensagem enviada pelo painel");
            timerView.setVisibility(View.GONE);
        } else {
            long startedAt = System.currentTimeMillis();
            // Multiplied as a long; the same duration in ms is the bar maximum that CountdownTick
            // fills with the remaining ms.
            long durationMillis = autoCloseSeconds * 1000L;
            CountdownTick countdownTick = new CountdownTick(startedAt, durationMillis, hintView, timerView, progressBar, countdownHandler, prefs, token, activity, mac, messageId, dialog);
            // Clearing the handler on dismissal stops the tick loop when the button closes the
            // dialog early; this listener exists only for timed dialogs.
            dialog.setOnDismissListener(dialogInterface -> {
                countdownHandler.removeCallbacksAndMessages(null);
            });
            countdownHandler.post(countdownTick);
        }
    }

    private static final void acknowledgeAndDismiss(SharedPreferences prefs, String token, Activity activity, String mac, String messageId, Dialog dialog) {
        // apply() writes to disk asynchronously but updates the in-memory value at once, so the
        // next check already reads the new token.
        prefs.edit().putString(KEY_LAST_TOKEN, token).apply();
        INSTANCE.sendAcknowledgement(activity, mac, messageId, token);
        try {
            // A failing dismiss is ignored; the token is already saved and the acknowledgement
            // queued by then.
            dialog.dismiss();
        } catch (Throwable th) {
        }
    }

    /**
     * Public entry point that CountdownTick calls when its timer reaches zero.
     */
    public static final void acknowledge(SharedPreferences prefs, String token, Activity activity, String mac, String messageId, Dialog dialog) {
        acknowledgeAndDismiss(prefs, token, activity, mac, messageId, dialog);
    }
}
