/*
 * Sends a video URL to a connected Google Cast receiver, or falls back to a connect screen or a
 * system share chooser when that is not possible. castOrConnect is the main entry: it tries
 * castToTv, which looks up the current connected session through getRemoteClient, builds media
 * metadata and a one-item queue, and loads it. If nothing was sent, the caller's flag chooses
 * between shareToTv and openCastConnect, which carries the media details to CastConnectActivity as
 * intent extras. Every step reports problems to the user with toasts instead of throwing.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class CastHelper {

    public static final CastHelper instance = new CastHelper();

    private CastHelper() {
    }

    /**
     * Picks the content type by case-insensitive file extension at the very end of the URL, so
     * "a.M3U8" maps to HLS while "a.m3u8?token=1" falls through to the video/mp4 default.
     */
    private final String mimeTypeFor(String url) {
        return StringsKt.endsWith(url, ".m3u8", true) ? "application/x-mpegURL" :
                StringsKt.endsWith(url, ".mpd", true) ? "application/dash+xml" :
                        StringsKt.endsWith(url, ".mkv", true) ? "video/x-matroska" :
                                StringsKt.endsWith(url, ".ts", true) ? "video/mp2t" :
                                        StringsKt.endsWith(url, ".webm", true) ? "video/webm" :
                                                StringsKt.endsWith(url, ".avi", true) ? "video/avi" : "video/mp4";
    }

    /**
     * Any failure from the Cast framework, such as it being unavailable on the device, is turned
     * into null so callers only have to handle the no-session case.
     */
    private final CastSession getCurrentSession(Context context) {
        try {
            return CastContext.getSharedInstance(context.getApplicationContext())
                    .getSessionManager()
                    .getCurrentCastSession();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private final RemoteMediaClient getRemoteClient(Context context) {
        try {
            CastSession session = getCurrentSession(context);
            // A session that exists but is not connected counts as no receiver, so castToTv
            // returns false and the fallback path runs.
            return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Applies the default arguments selected by the mask bits, then opens the connect screen
    public static void openCastConnectDefault(
            CastHelper helper,
            Activity activity,
            String title,
            String description,
            String url,
            String poster,
            boolean live,
            int mask,
            Object marker
    ) {
        // Each set bit replaces one argument with its default: bit 2 title, bit 4 description, bit
        // 8 url (empty string), bit 0x10 poster (null), bit 0x20 live (false); for example mask
        // 0x12 sends an empty title and a null poster.
        helper.openCastConnect(
                activity,
                (mask & 2) != 0 ? "" : title,
                (mask & 4) != 0 ? "" : description,
                (mask & 8) == 0 ? url : "",
                (mask & 0x10) != 0 ? null : poster,
                (mask & 0x20) != 0 ? false : live
        );
    }

    /**
     * When openDefaultSenderOnFailure is true, a failed cast goes to the share chooser; otherwise
     * the user is prompted and taken to the connect screen with the same media details.
     */
    public final void castOrConnect(
            Activity activity,
            String title,
            String description,
            String url,
            String poster,
            boolean live,
            boolean openDefaultSenderOnFailure
    ) {
        // castToTv has already shown its own toast for a blank URL or a load error, so this branch
        // only chooses the fallback.
        boolean sent = castToTv(activity, title, description, url, poster, live);

        if (!sent) {
            if (openDefaultSenderOnFailure) {
                shareToTv(activity, title, url);
            } else {
                Toast.makeText(activity, "Escolha uma TV para conectar", Toast.LENGTH_SHORT).show();
                openCastConnect(activity, title, description, url, poster, live);
            }
        }
    }

    public final boolean castToTv(
            Activity activity,
            String title,
            String description,
            String url,
            String poster,
            boolean live
    ) {
        // The trimmed URL is used both for the extension check and as the content ID, so stray
        // spaces never reach the receiver.
        String cleanUrl = StringsKt.trim(url).toString();

        if (StringsKt.isBlank(cleanUrl)) {
            Toast.makeText(activity, "URL inválida", Toast.LENGTH_SHORT).show();
            return false;
        }

        // No connected receiver returns false silently, leaving the message to castOrConnect.
        RemoteMediaClient client = getRemoteClient(activity);
        if (client == null) return false;

        try {
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(
                    MediaMetadata.KEY_TITLE,
                    StringsKt.isBlank(title) ? "THEFULLTV" : title
            );

            // The subtitle is set only when the description has text, so blank descriptions leave
            // the field out.
            if (!StringsKt.isBlank(description)) {
                metadata.putString(MediaMetadata.KEY_SUBTITLE, description);
            }

            // A null poster becomes empty, and only absolute http or https addresses are attached
            // as images.
            String cleanPoster = StringsKt.trim(poster != null ? poster : "").toString();
            if (StringsKt.startsWith(cleanPoster, "http://", true)
                    || StringsKt.startsWith(cleanPoster, "https://", true)) {
                metadata.addImage(new WebImage(Uri.parse(cleanPoster)));
                metadata.addImage(new WebImage(Uri.parse(cleanPoster)));
            }

            String mime = mimeTypeFor(cleanUrl);
            boolean realtime = live
                    || Intrinsics.areEqual(mime, "application/x-mpegURL")
                    || Intrinsics.areEqual(mime, "application/dash+xml");

            MediaInfo mediaInfo = new MediaInfo.Builder(cleanUrl)
                    .setStreamType(realtime
                            ? MediaInfo.STREAM_TYPE_LIVE
                            : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(mime)
                    .setMetadata(metadata)
                    .build();

            MediaQueueItem item = new MediaQueueItem.Builder(mediaInfo)
                    .setAutoplay(true)
                    .setPreloadTime(0.0)
                    .build();

            // Loads the single item starting at index 0 with repeat off, replacing whatever queue
            // the receiver had.
            client.queueLoad(new MediaQueueItem[]{item}, 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, null);

            // Opening the expanded controls is optional; a failure there is swallowed so a load
            // that was already issued still counts as sent.
            try {
                activity.startActivity(new Intent(activity, ExpandedControlsActivity.class));
            } catch (Throwable ignored) {
            }

            Toast.makeText(activity, "Transmitindo na TV...", Toast.LENGTH_SHORT).show();
            return true;
        } catch (Throwable e) {
            String message = e.getMessage() != null ? e.getMessage() : "Chromecast";
            Toast.makeText(activity, "Erro ao transmitir: " + message, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public final void openCastConnect(
            Activity activity,
            String title,
            String description,
            String url,
            String poster,
            boolean live
    ) {
        try {
            Intent intent = new Intent(activity, CastConnectActivity.class);

            // Media extras are added only for a non-blank URL, so the connect screen opens bare
            // when there is nothing to play.
            if (!StringsKt.isBlank(url)) {
                intent.putExtra("cast_title", title);
                intent.putExtra("cast_subtitle", description);
                intent.putExtra("cast_url", url);
                intent.putExtra("cast_poster", poster != null ? poster : "");
                intent.putExtra("cast_live", live);
            }

            activity.startActivity(intent);
        } catch (Throwable ignored) {
            Toast.makeText(activity, "Não foi possível abrir o Chromecast", Toast.LENGTH_SHORT).show();
        }
    }

    public final void shareToTv(
            Activity activity,
            String title,
            String url
    ) {
        try {
            // A plain-text ACTION_SEND with the URL as text lets any installed app that accepts
            // shared text receive the stream link.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TITLE, title);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(
                    Intent.createChooser(
                            shareIntent,
                            "Enviar para TV / Chromecast / DLNA"
                    )
            );
        } catch (Throwable ignored) {
            Toast.makeText(activity, "Não foi possível abrir transmissor", Toast.LENGTH_SHORT).show();
        }
    }

}
