/*
 * Keeps a per-device profile (name, WhatsApp digits, image URL, update time) in shared
 * preferences, caches its image as a JPEG named by the normalized MAC, and syncs both with a
 * remote panel over HTTP. updateProfile first records an edit as pending state (preference flags
 * plus a copy of the image in the cache directory) and then uploads it as a multipart form.
 * fetchProfile resends any pending edit before it falls back to a plain GET. Every successful
 * panel response passes through executeRequest into storeProfile, which moves the pending image
 * into place or downloads the remote one, and records local_version. Image writes go through
 * validation and a temp-file replacement that keeps a .bak for rollback, and the static lock
 * serializes the methods that touch pending state.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * A singleton reached through INSTANCE; it has no instance fields, so all state lives in shared
 * preferences and in files.
 */
public final class ProfileImageCache {

    public static final ProfileImageCache INSTANCE = new ProfileImageCache();
    /**
     * 5 MiB is 5,242,880 bytes. The size checks are written as length < MAX_IMAGE_BYTES + 1, so a
     * file of exactly 5,242,880 bytes is accepted. uploadPending writes the same bound as the
     * literal 5242881.
     */
    private static final long MAX_IMAGE_BYTES = 5 * 1024 * 1024;
    private static final String PENDING_PREFIX = "profile_pending_";
    private static final String DOWNLOAD_PREFIX = "profile_download_";
    private static final String UPLOAD_PREFIX = "profile_upload_";
    /**
     * Guards the sequence of pending-state writes, upload and storeProfile in updateProfile,
     * cacheProfile and fetchProfile. It only coordinates threads inside this process.
     */
    private static final Object lock = new Object();

    /**
     * The client is built by ProfileImageClientFactory on the first getClient call; kotlin's
     * default lazy mode is synchronized, so concurrent first calls still build one client.
     */
    private static final Lazy client = LazyKt.lazy(ProfileImageClientFactory.INSTANCE);

    private ProfileImageCache() {
    }

    private final OkHttpClient getClient() {
        return (OkHttpClient) client.getValue();
    }

    /**
     * An immutable value returned to callers and passed to storeProfile. equals tolerates null
     * fields, but hashCode dereferences each string, so it expects non-null name, whatsapp and
     * imageUrl.
     */
    public static final class Profile {
        private final String name;
        private final String whatsapp;
        private final String imageUrl;
        private final long updatedAt;

        public Profile(String name, String whatsapp, String imageUrl, long updatedAt) {
            this.name = name;
            this.whatsapp = whatsapp;
            this.imageUrl = imageUrl;
            this.updatedAt = updatedAt;
        }

        public final String getImageUrl() {
            return this.imageUrl;
        }

        public final String getName() {
            return this.name;
        }

        public final long getUpdatedAt() {
            return this.updatedAt;
        }

        public final String getWhatsapp() {
            return this.whatsapp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Profile other)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.name, other.name)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.whatsapp, other.whatsapp)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.imageUrl, other.imageUrl)) {
                return false;
            }
            return this.updatedAt == other.updatedAt;
        }

        @Override
        public int hashCode() {
            int hash = this.name.hashCode();
            int iHashCode = ((hash * 31) + this.whatsapp.hashCode()) * 31;
            return ((iHashCode + this.imageUrl.hashCode()) * 31) + Long.hashCode(this.updatedAt);
        }

        public String toString() {
            return "Profile(name=" + this.name + ", whatsapp=" + this.whatsapp + ", imageUrl=" + this.imageUrl + ", updatedAt=" + this.updatedAt + ")";
        }
    }

    private final SharedPreferences preferences(Context context) {
        // Every key in this file is made per device by prefKey, except last_mac. Mode 0 is
        // MODE_PRIVATE.
        SharedPreferences sharedPreferences = context.getSharedPreferences("panel_profile_sync_v3", 0);
        return sharedPreferences;
    }

    /**
     * For example, if cleanMac returns "AA:BB:CC:DD:EE:FF", then prefKey("pending", mac) gives
     * "pending_aabbccddeeff". Callers may pass a raw or an already cleaned MAC, because
     * normalization runs again here.
     */
    private final String prefKey(String name, String mac) {
        return name + "_" + normalizeMac(mac);
    }

    private final String cleanMac(String mac) {
        return DeviceIdentifier.normalizeMacAddress(mac);
    }

    private final String normalizeMac(String mac) {
        String cleanMac = cleanMac(mac);
        // Removing colons and lowercasing with Locale.ROOT gives the same key and file name for
        // any formatting of the MAC, whatever the device locale.
        String strReplace$default = StringsKt.replace(cleanMac, ":", "", false);
        String strToLowerCase = strReplace$default.toLowerCase(Locale.ROOT);
        return strToLowerCase;
    }

    private final File profileFile(Context context, String mac) {
        // The persistent per-device image lives in filesDir. The pending copy below lives in
        // cacheDir, which the system may clear, so uploadPending rechecks that the pending file
        // exists before using it.
        return new File(context.getFilesDir(), "profile_" + normalizeMac(mac) + ".jpg");
    }

    private final File pendingFile(Context context, String mac) {
        return new File(context.getCacheDir(), PENDING_PREFIX + normalizeMac(mac) + ".jpg");
    }

    private final File getSharedProfileFile(Context context) {
        // A device-independent image. getProfileImage copies it into the per-device file when that
        // file is missing, and clearCache deletes it.
        return new File(context.getFilesDir(), "profile.jpg");
    }

    private final void saveError(Context context, String mac, String message) {
        SharedPreferences.Editor editorEdit = preferences(context).edit();
        String strPrefKey = prefKey("last_error", mac);
        // The message is cut to 180 characters. getLastError reads it back, and it is removed by
        // storeProfile and clearPending.
        String strTruncate = StringsKt.take(message, 180);
        editorEdit.putString(strPrefKey, strTruncate).apply();
    }

    private final boolean hasPendingUpdate(Context context, String mac) {
        // Set by updateProfile and cleared only by clearPending after a successful upload. While
        // it is set, cacheProfile refuses to overwrite local data.
        return preferences(context).getBoolean(prefKey("pending", mac), false);
    }

    // Checks size and decoded dimensions without loading the bitmap.
    private final boolean isValidImage(File file) {
        Object objBox;
        boolean z = false;
        if (file.isFile()) {
            long length = file.length();
            // The same 1 to 5,242,880 byte range as the other checks, tested before any decoding.
            if (1 <= length && length < MAX_IMAGE_BYTES + 1) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight
                    // and allocates no pixels. A file that can't be decoded leaves them below 16
                    // and is rejected.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    int i = options.outWidth;
                    if (16 <= i) {
                        int i2 = options.outHeight;
                        // Each side must be 16 to 12000 pixels and the area at most 40,000,000
                        // pixels. For example, 8000 x 6000 = 48,000,000 is rejected even though
                        // each side fits.
                        if (16 <= i2 && i <= 12000 && i2 <= 12000 && (long) i * i2 <= 40000000L) {
                            z = true;
                        }
                    }
                    objBox = Boolean.valueOf(z);
                } catch (Throwable th) {
                    objBox = ResultKt.createFailure(th);
                }
                Boolean bool = Boolean.FALSE;
                if (objBox instanceof Result.Failure) {
                    // Any throwable during decoding turns into false instead of propagating.
                    objBox = bool;
                }
                return ((Boolean) objBox).booleanValue();
            }
        }
        return false;
    }

    private static final boolean isProfileImage(File file) {
        // Matches the per-device "profile_<mac>.jpg" files for clearCache. The shared
        // "profile.jpg" doesn't start with "profile_", which is why clearCache deletes it
        // separately.
        return StringsKt.startsWith(file.getName(), "profile_", false) && StringsKt.endsWith(file.getName(), ".jpg", false);
    }

    private static final boolean isTempProfileFile(File file) {
        // Covers the pending upload copy, the download ".part" file and the upload prefix, all of
        // which live in cacheDir.
        return StringsKt.startsWith(file.getName(), PENDING_PREFIX, false)
                || StringsKt.startsWith(file.getName(), DOWNLOAD_PREFIX, false)
                || StringsKt.startsWith(file.getName(), UPLOAD_PREFIX, false);
    }

    /**
     * Copies into "<target>.tmp" beside the target, validates the copy, then hands it to
     * replaceCacheFile. The target is therefore only ever replaced by a complete, valid image. An
     * invalid copy is deleted and reported as IOException.
     */
    private final void copyAtomically(File source, File target) throws IOException {
        File parentFile = target.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        File tempFile = new File(target.getParentFile(), target.getName() + ".tmp");
        FileInputStream fileInputStream = new FileInputStream(source);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            try {
                // Copies through a 16 KiB buffer.
                ByteStreamsKt.copyTo(fileInputStream, fileOutputStream, 16384);
                fileOutputStream.flush();
            } catch (Throwable th) {
                // closeFinally reproduces Kotlin's use{} block. The output stream is closed before
                // the input stream, and a close failure is added to an exception already in
                // flight.
                CloseableKt.closeFinally(fileOutputStream, th);
                throw th;
            }
            CloseableKt.closeFinally(fileOutputStream, null);
        } catch (Throwable th) {
            CloseableKt.closeFinally(fileInputStream, th);
            throw th;
        }
        CloseableKt.closeFinally(fileInputStream, null);
        if (isValidImage(tempFile)) {
            long length = tempFile.length();
            if (1 <= length && length < MAX_IMAGE_BYTES + 1) {
                replaceCacheFile(tempFile, target);
                return;
            }
        }
        tempFile.delete();
        throw new IOException("Imagem temporária inválida");
    }

    // Keeps a .bak copy of the previous file and restores it if the replacement fails.
    private final void replaceCacheFile(File source, File target) throws IOException {
        File parentFile = target.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        // The previous target is moved to "<target>.bak". Any leftover .bak from an earlier run is
        // removed first, so the rename can't collide with it.
        File file = new File(target.getParentFile(), target.getName() + ".bak");
        if (file.exists()) {
            file.delete();
        }
        boolean zExists = target.exists();
        // When an existing target can't be moved aside, nothing is changed and the IOException at
        // the end is thrown.
        if (!zExists || target.renameTo(file)) {
            try {
                // A rename can fail, for example when the source is in cacheDir and the target in
                // filesDir on another filesystem. In that case the file is copied with overwrite
                // and the source is deleted.
                if (!source.renameTo(target)) {
                    FilesKt.copyTo(source, target, true, 8192);
                    source.delete();
                }
                // A missing or zero-length result counts as a failure, so it goes through the
                // rollback below.
                if (!target.isFile() || target.length() <= 0) {
                    throw new IOException("Cache novo inválido");
                }
                file.delete();
                return;
            } catch (Exception e) {
                target.delete();
                if (zExists && file.exists()) {
                    file.renameTo(target);
                }
                throw e;
            }
        }
        throw new IOException("Não foi possível proteger o cache anterior");
    }

    /**
     * Writes the metadata first, then makes sure the local image matches the profile. The pending
     * flag and the local_version value j are both read before any step here changes them.
     */
    private final void storeProfile(Context context, String mac, Profile profile) {
        SharedPreferences sharedPreferencesPreferences = preferences(context);
        // last_mac is stored without a device suffix. The getters fall back to it when called with
        // a blank MAC. A successful store also clears last_error.
        sharedPreferencesPreferences.edit().putString("last_mac", mac).putString(prefKey("image_url", mac), profile.getImageUrl()).putLong(prefKey("updated_at", mac), profile.getUpdatedAt()).remove(prefKey("last_error", mac)).apply();
        File fileProfileFile = profileFile(context, mac);
        File file = pendingFile(context, mac);
        boolean z = sharedPreferencesPreferences.getBoolean(prefKey("pending_image", mac), false);
        long j = sharedPreferencesPreferences.getLong(prefKey("local_version", mac), 0);
        // When an image upload was pending, the uploaded copy becomes the local image and is
        // stamped with the server's updatedAt. A failure is ignored, which leaves the previous
        // image in place.
        if (z && file.isFile() && isValidImage(file)) {
            try {
                copyAtomically(file, fileProfileFile);
                sharedPreferencesPreferences.edit().putLong(prefKey("local_version", mac), profile.getUpdatedAt()).apply();
            } catch (Throwable th) {
            }
        }
        // A blank URL means the panel holds no image. The local file is deleted only when no image
        // was just uploaded, so a freshly sent image survives a response that has no URL yet.
        if (StringsKt.isBlank(profile.getImageUrl())) {
            if (!z) {
                fileProfileFile.delete();
                sharedPreferencesPreferences.edit().remove(prefKey("local_version", mac)).apply();
            }
        } else if ((!isValidImage(fileProfileFile) || j != profile.getUpdatedAt()) && downloadImage(context, mac, profile.getImageUrl())) {
            sharedPreferencesPreferences.edit().putLong(prefKey("local_version", mac), profile.getUpdatedAt()).apply();
        }
    }

    /**
     * Returns true only when a validated image has replaced the per-device file. Any exception,
     * non-2xx status or oversize body gives false, and the current file is left untouched.
     */
    private final boolean downloadImage(Context context, String mac, String url) {
        Object objBox;
        try {
            Response responseExecute = getClient().newCall(new Request.Builder().url(url).get().build()).execute();
            boolean z = false;
            try {
                if (responseExecute.isSuccessful()) {
                    ResponseBody body = responseExecute.body();
                    // contentLength is -1 when the server sends no length, which passes this
                    // check. In that case only the byte count in the loop below enforces the
                    // limit.
                    if (body != null && body.contentLength() <= MAX_IMAGE_BYTES) {
                        // Downloads into a per-device ".part" file in cacheDir, so two devices'
                        // downloads don't share a file.
                        File file = new File(context.getCacheDir(), DOWNLOAD_PREFIX + normalizeMac(mac) + ".part");
                        InputStream inputStreamByteStream = body.byteStream();
                        // Set when the download grows beyond the size limit.
                        boolean z3 = false;
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            try {
                                byte[] bArr = new byte[16384];
                                long length = 0;
                                while (true) {
                                    int i = inputStreamByteStream.read(bArr);
                                    if (i < 0) {
                                        break;
                                    }
                                    length += i;
                                    // For example, with 16 KiB reads the read that first takes the
                                    // total past 5,242,880 bytes is not written. The loop stops
                                    // and the partial file is deleted afterwards.
                                    if (length <= MAX_IMAGE_BYTES) {
                                        fileOutputStream.write(bArr, 0, i);
                                    } else {
                                        z3 = true;
                                        break;
                                    }
                                }
                                fileOutputStream.flush();
                            } catch (Throwable th) {
                                CloseableKt.closeFinally(fileOutputStream, th);
                                throw th;
                            }
                            CloseableKt.closeFinally(fileOutputStream, null);
                        } catch (Throwable th3) {
                            CloseableKt.closeFinally(inputStreamByteStream, th3);
                            throw th3;
                        }
                        CloseableKt.closeFinally(inputStreamByteStream, null);
                        if (z3) {
                            file.delete();
                        } else if (file.isFile() && file.length() >= 1 && file.length() < MAX_IMAGE_BYTES + 1 && isValidImage(file)) {
                            // The validated download replaces the per-device file, with the .bak
                            // rollback if the replacement fails.
                            replaceCacheFile(file, profileFile(context, mac));
                            z = true;
                        } else {
                            file.delete();
                        }
                    }
                }
            } catch (Throwable th5) {
                CloseableKt.closeFinally(responseExecute, th5);
                throw th5;
            }
            CloseableKt.closeFinally(responseExecute, null);
            objBox = Boolean.valueOf(z);
        } catch (Throwable th7) {
            objBox = ResultKt.createFailure(th7);
        }
        Boolean bool = Boolean.FALSE;
        if (objBox instanceof Result.Failure) {
            objBox = bool;
        }
        return ((Boolean) objBox).booleanValue();
    }

    private final Profile uploadProfile(Context context, String mac, String name, String whatsapp, File image, boolean deleteImage) {
        // Builds the multipart form once. executeRequest reuses the same Request for every
        // attempt, so all retries carry the same request_id.
        MultipartBody.Builder contentType = new MultipartBody.Builder().setType(MultipartBody.FORM);
        contentType.addFormDataPart("mac", mac);
        contentType.addFormDataPart("request_id", UUID.randomUUID().toString());
        if (name != null) {
            // A null name or whatsapp leaves the field out of the form entirely, rather than
            // sending it empty.
            contentType.addFormDataPart("nome_cliente", StringsKt.trim(name).toString());
        }
        if (whatsapp != null) {
            StringBuilder sb = new StringBuilder();
            int length = whatsapp.length();
            // Only digits are kept. For example, "+1 (555) 010-0199" becomes "15550100199".
            for (int i = 0; i < length; i++) {
                char cCharAt = whatsapp.charAt(i);
                if (Character.isDigit(cCharAt)) {
                    sb.append(cCharAt);
                }
            }
            String string = sb.toString();
            contentType.addFormDataPart("whatsapp", string);
        }
        if (deleteImage) {
            contentType.addFormDataPart("delete_profile_image", "1");
        }
        if (image != null) {
            // The file is sent as image/jpeg under the form name profile_image, with the file name
            // "profile.jpg".
            contentType.addFormDataPart("profile_image", "profile.jpg", RequestBody.create(image, MediaType.get("image/jpeg")));
        }
        MultipartBody multipartBodyBuild = contentType.build();
        String updateProfileUrl = AppConfigKt.routeUrls.updateProfileUrl();
        // A blank endpoint stores an error and returns null without making any request.
        if (!StringsKt.isBlank(updateProfileUrl)) {
            return executeRequest(context, mac, new Request.Builder().url(updateProfileUrl).post(multipartBodyBuild).header("Cache-Control", "no-cache, no-store").build());
        }
        saveError(context, mac, "Endpoint de atualização não configurado");
        return null;
    }

    // Up to three attempts; only network errors, 5xx, 408 and 429 are retried.
    private final Profile executeRequest(Context context, String mac, Request request) {
        // Holds the latest failure message; each failed attempt overwrites it, and the last one is
        // saved when the loop ends.
        Ref.ObjectRef objectRef = new Ref.ObjectRef();
        objectRef.element = "Falha de comunicação com o painel";
        // Makes at most three attempts. Waits are 350 ms after the first failure and 700 ms after
        // the second; the third failure ends the loop without a wait.
        for (int i = 0; i < 3; i++) {
            boolean retry;
            try {
                Response responseExecute = getClient().newCall(request).execute();
                Profile profile = null;
                try {
                    ResponseBody body = responseExecute.body();
                    // The whole body is read as text; a missing body becomes an empty string,
                    // which then fails JSON parsing.
                    String bodyText = body != null ? body.string() : null;
                    if (bodyText == null) {
                        bodyText = "";
                    }
                    String strTrim = StringsKt.trim(bodyText).toString();
                    boolean zIsSuccessful = responseExecute.isSuccessful();
                    // A 2xx response with unparsable JSON, or with status other than "ok", is a
                    // final failure and is not retried.
                    if (zIsSuccessful) {
                        Object objBox;
                        try {
                            objBox = new JSONObject(strTrim);
                        } catch (Throwable th) {
                            objBox = ResultKt.createFailure(th);
                        }
                        if (objBox instanceof Result.Failure) {
                            objBox = null;
                        }
                        JSONObject jSONObject3 = (JSONObject) objBox;
                        // The status match ignores case. Fields are read from the "data" object
                        // when present, otherwise from the top level. A missing profile_updated_at
                        // becomes 0.
                        if (jSONObject3 != null && StringsKt.equals(jSONObject3.optString("status"), "ok", true)) {
                            JSONObject jSONObjectOptJSONObject = jSONObject3.optJSONObject("data");
                            if (jSONObjectOptJSONObject != null) {
                                jSONObject3 = jSONObjectOptJSONObject;
                            }
                            profile = new Profile(jSONObject3.optString("nome_cliente"), jSONObject3.optString("whatsapp"), jSONObject3.optString("profile_image_url"), jSONObject3.optLong("profile_updated_at", 0L));
                            // storeProfile runs before the profile is returned, so a failed image
                            // download still returns the profile.
                            INSTANCE.storeProfile(context, mac, profile);
                            retry = false;
                        } else {
                            String str = jSONObject3 != null ? jSONObject3.optString("msg") : null;
                            String str4 = str != null ? str : "";
                            if (StringsKt.isBlank(str4)) {
                                str4 = "Resposta inválida do painel";
                            }
                            objectRef.element = str4;
                            retry = false;
                        }
                    } else {
                        String message = "";
                        Object objBox;
                        try {
                            // The error text comes from the body's "msg" field. When the body
                            // isn't JSON or msg is blank, it falls back to "HTTP <code>".
                            objBox = new JSONObject(strTrim).optString("msg");
                        } catch (Throwable th2) {
                            objBox = ResultKt.createFailure(th2);
                        }
                        if (objBox instanceof Result.Failure) {
                            objBox = null;
                        }
                        String str2 = (String) objBox;
                        if (str2 != null) {
                            message = str2;
                        }
                        if (StringsKt.isBlank(message)) {
                            message = "HTTP " + responseExecute.code();
                        }
                        objectRef.element = message;
                        // Only 5xx, 408 and 429 are retried; for example a 404 ends at once, while
                        // a 503 tries again.
                        if (responseExecute.code() < 500 && responseExecute.code() != 408 && responseExecute.code() != 429) {
                            retry = false;
                        } else {
                            retry = true;
                        }
                    }
                } catch (Throwable th4) {
                    CloseableKt.closeFinally(responseExecute, th4);
                    throw th4;
                }
                CloseableKt.closeFinally(responseExecute, null);
                // A profile is set only on the ok path, so every other outcome falls through to
                // the retry decision.
                if (profile != null) {
                    return profile;
                }
            } catch (Exception e) {
                // An IOException covers network errors, timeouts and failures while reading the
                // body, and is retried. Any other exception stops at once.
                if (e instanceof IOException) {
                    String str6 = e.getMessage();
                    if (str6 == null) {
                        str6 = "Falha de rede";
                    }
                    objectRef.element = str6;
                    retry = true;
                } else {
                    String str7 = e.getMessage();
                    if (str7 == null) {
                        str7 = "Falha ao sincronizar perfil";
                    }
                    objectRef.element = str7;
                    retry = false;
                }
            }
            // Stops when the attempt isn't retryable or when it was the third attempt (i == 2).
            if (!retry || i == 2) {
                break;
            }
            try {
                Thread.sleep((i + 1) * 350L);
            } catch (InterruptedException e3) {
                // Restores the interrupt flag so the caller can see it, and gives up without
                // further attempts.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Every failed exit stores the last message as last_error and returns null.
        saveError(context, mac, (String) objectRef.element);
        return null;
    }

    /**
     * Rebuilds an edit from the pending preferences and resends it. Only an image still present
     * and valid is attached.
     */
    private final Profile uploadPending(Context context, String mac) {
        SharedPreferences sharedPreferencesPreferences = preferences(context);
        boolean z = sharedPreferencesPreferences.getBoolean(prefKey("pending_delete", mac), false);
        boolean z2 = sharedPreferencesPreferences.getBoolean(prefKey("pending_image", mac), false);
        File fileZ = pendingFile(context, mac);
        File file = (z2 && fileZ.isFile() && 1 <= fileZ.length() && fileZ.length() < 5242881 && isValidImage(fileZ)) ? fileZ : null;
        // When the pending image has vanished or gone invalid, pending_image is cleared, so
        // storeProfile won't try to promote it. The name, whatsapp and delete fields are still
        // resent.
        if (z2 && file == null) {
            sharedPreferencesPreferences.edit().putBoolean(prefKey("pending_image", mac), false).apply();
        }
        Profile profileUploadProfile = uploadProfile(context, mac, sharedPreferencesPreferences.getString(prefKey("pending_name", mac), null), sharedPreferencesPreferences.getString(prefKey("pending_whatsapp", mac), null), file, z);
        if (profileUploadProfile != null) {
            // Pending state is cleared only after a successful upload. A failed upload keeps it
            // for the next fetchProfile.
            clearPending(context, mac, z);
        }
        return profileUploadProfile;
    }

    /**
     * Runs after executeRequest, whose storeProfile has already promoted the pending image.
     * Deleting the pending copy here therefore doesn't lose the new image.
     */
    private final void clearPending(Context context, String mac, boolean deleteProfileImage) {
        SharedPreferences.Editor editorEdit = preferences(context).edit();
        editorEdit.putBoolean(prefKey("pending", mac), false).putBoolean(prefKey("pending_delete", mac), false).putBoolean(prefKey("pending_image", mac), false).remove(prefKey("pending_name", mac)).remove(prefKey("pending_whatsapp", mac)).remove(prefKey("last_error", mac)).apply();
        pendingFile(context, mac).delete();
        if (deleteProfileImage) {
            // A confirmed image deletion also removes the per-device cached image.
            profileFile(context, mac).delete();
        }
    }

    public final Profile updateProfile(Context context, String mac, String name, String whatsapp, File image, boolean deleteImage) {
        File file;
        String cleanMac = cleanMac(mac);
        // A blank MAC returns null without recording an error, because there is no key to store
        // one under.
        if (StringsKt.isBlank(cleanMac)) {
            return null;
        }
        if (image != null) {
            // The caller's image is validated outside the lock. A file that is missing, empty,
            // over 5,242,880 bytes or not decodable within the size limits is refused before any
            // pending state is written.
            if (!image.isFile() || 1 > image.length() || image.length() >= MAX_IMAGE_BYTES + 1 || !isValidImage(image)) {
                saveError(context, cleanMac, "Imagem inválida ou maior que 5 MB");
                return null;
            }
        }
        // The pending file and state are written under the lock, so a fetchProfile resending an
        // older edit cannot clear them between this write and this upload.
        synchronized (lock) {
            if (image != null) {
                Object objBox = null;
                try {
                    file = pendingFile(context, cleanMac);
                    // The image is copied into the pending file, so the upload and any later retry
                    // read this copy rather than the caller's file.
                    copyAtomically(image, file);
                    objBox = file;
                } catch (Throwable th) {
                    objBox = ResultKt.createFailure(th);
                }
                Throwable thExceptionOrNull = objBox instanceof Result.Failure ? ((Result.Failure) objBox).exception : null;
                // When the copy fails, an error is stored and null is returned before any pending
                // flag is set.
                if (thExceptionOrNull != null) {
                    saveError(context, cleanMac, "Não foi possível preparar a imagem para envio");
                    return null;
                }
                file = (File) objBox;
            } else {
                file = null;
            }
            // pending_image is true only when a copy was made. pending_delete takes the caller's
            // flag, and last_mac is updated here too.
            SharedPreferences.Editor editorPutBoolean = preferences(context).edit().putString("last_mac", cleanMac).putBoolean(prefKey("pending", cleanMac), true).putBoolean(prefKey("pending_delete", cleanMac), deleteImage).putBoolean(prefKey("pending_image", cleanMac), file != null);
            // A null name or whatsapp writes nothing, so a value left by an earlier failed edit
            // stays pending and uploadPending would resend it. The direct upload below omits that
            // field.
            if (name != null) {
                editorPutBoolean.putString(prefKey("pending_name", cleanMac), StringsKt.trim(name).toString());
            }
            if (whatsapp != null) {
                String strPrefKey = prefKey("pending_whatsapp", cleanMac);
                StringBuilder sb = new StringBuilder();
                int length = whatsapp.length();
                for (int i = 0; i < length; i++) {
                    char cCharAt = whatsapp.charAt(i);
                    if (Character.isDigit(cCharAt)) {
                        sb.append(cCharAt);
                    }
                }
                String string = sb.toString();
                editorPutBoolean.putString(strPrefKey, string);
            }
            editorPutBoolean.apply();
            ProfileImageCache profileImageCache = INSTANCE;
            // The upload receives the raw name and whatsapp; uploadProfile trims and filters them
            // again, in the same way as the pending copies.
            Profile profileUploadProfile = profileImageCache.uploadProfile(context, cleanMac, name, whatsapp, file, deleteImage);
            if (profileUploadProfile != null) {
                profileImageCache.clearPending(context, cleanMac, deleteImage);
            }
            return profileUploadProfile;
        }
    }

    public final Profile cacheProfile(Context context, String mac, String name, String whatsapp, String imageUrl, long updatedAt) throws IOException {
        String strTrim;
        StringBuilder sb;
        String cleanMac = cleanMac(mac);
        // Refuses to apply outside data while a local edit is pending, so it can't overwrite that
        // edit. The pending check is made before taking the lock.
        if (StringsKt.isBlank(cleanMac) || hasPendingUpdate(context, cleanMac)) {
            return null;
        }
        // name, whatsapp and imageUrl are dereferenced here, so they must be non-null.
        strTrim = StringsKt.trim(name).toString();
        sb = new StringBuilder();
        int length = whatsapp.length();
        for (int i = 0; i < length; i++) {
            char cCharAt = whatsapp.charAt(i);
            if (Character.isDigit(cCharAt)) {
                sb.append(cCharAt);
            }
        }
        String string = sb.toString();
        // Values are normalized as in an upload, and a negative updatedAt is raised to 0. For
        // example, -5 is stored as 0.
        Profile profile = new Profile(strTrim, string, StringsKt.trim(imageUrl).toString(), RangesKt.coerceAtLeast(updatedAt, 0L));
        synchronized (lock) {
            // The application context is used for all preference and file access done by
            // storeProfile.
            INSTANCE.storeProfile(context.getApplicationContext(), cleanMac, profile);
        }
        return profile;
    }

    public final String getImageUrl(Context context, String mac) {
        SharedPreferences sharedPreferencesPreferences = preferences(context);
        String cleanMac2 = cleanMac(mac);
        // A blank MAC falls back to the last stored last_mac, and then to "" when none exists.
        if (StringsKt.isBlank(cleanMac2)) {
            String string = sharedPreferencesPreferences.getString("last_mac", "");
            if (string == null) {
                string = "";
            }
            cleanMac2 = string;
        }
        // A pending image deletion hides the URL at once, before the panel confirms it.
        String imageUrl = (StringsKt.isBlank(cleanMac2) || sharedPreferencesPreferences.getBoolean(prefKey("pending_delete", cleanMac2), false)) ? "" : sharedPreferencesPreferences.getString(prefKey("image_url", cleanMac2), "");
        return imageUrl == null ? "" : imageUrl;
    }

    public final File getProfileImage(Context context, String mac) {
        SharedPreferences sharedPreferencesPreferences = preferences(context);
        String strCleanMac = cleanMac(mac);
        if (StringsKt.isBlank(strCleanMac)) {
            String string = sharedPreferencesPreferences.getString("last_mac", "");
            if (string == null) {
                string = "";
            }
            strCleanMac = string;
        }
        // A pending deletion hides the image, just as getImageUrl hides the URL.
        if (StringsKt.isBlank(strCleanMac) || sharedPreferencesPreferences.getBoolean(prefKey("pending_delete", strCleanMac), false)) {
            return null;
        }
        File macFile = profileFile(context, strCleanMac);
        // When the per-device file is missing, a valid shared profile.jpg is copied in as a
        // starting image. A copy failure is ignored, and the file is then simply not found below.
        if (!macFile.exists()) {
            File sharedFile = getSharedProfileFile(context);
            if (sharedFile.isFile() && 1 <= sharedFile.length() && sharedFile.length() < MAX_IMAGE_BYTES + 1 && isValidImage(sharedFile)) {
                try {
                    copyAtomically(sharedFile, macFile);
                } catch (Throwable th) {
                }
            }
        }
        // Only a file that passes the size and decode checks is returned; anything else gives
        // null.
        if (macFile.isFile() && 1 <= macFile.length() && macFile.length() < MAX_IMAGE_BYTES + 1 && INSTANCE.isValidImage(macFile)) {
            return macFile;
        }
        return null;
    }

    public static void clearCache$default(ProfileImageCache profileImageCache, Context context, String mac, int mask, Object marker) {
        // The bridge for Kotlin default arguments: mask bit value 2 marks mac as omitted. The MAC
        // then becomes "", and clearCache falls back to last_mac.
        profileImageCache.clearCache(context, (mask & 2) != 0 ? "" : mac);
    }

    public final void clearCache(Context context, String mac) {
        SharedPreferences sharedPreferencesPreferences = preferences(context);
        String cleanMac = cleanMac(mac);
        if (StringsKt.isBlank(cleanMac)) {
            String string = sharedPreferencesPreferences.getString("last_mac", "");
            if (string == null) {
                string = "";
            }
            cleanMac = string;
        }
        // The device's image and pending file are deleted first, because last_mac is only
        // available until the clear below.
        if (!StringsKt.isBlank(cleanMac)) {
            profileFile(context, cleanMac).delete();
            pendingFile(context, cleanMac).delete();
        }
        // This clears the whole preferences file: every device's metadata, pending edits and
        // errors, and last_mac.
        sharedPreferencesPreferences.edit().clear().apply();
        // Then every per-device image in filesDir and every temp file in cacheDir is deleted,
        // whichever device it belongs to. A failed delete is skipped.
        File[] fileArrListFiles = context.getFilesDir().listFiles(file -> isProfileImage(file));
        if (fileArrListFiles != null) {
            for (File file : fileArrListFiles) {
                try {
                    file.delete();
                } catch (Throwable th) {
                }
            }
        }
        File[] fileArrListFiles2 = context.getCacheDir().listFiles(file -> isTempProfileFile(file));
        if (fileArrListFiles2 != null) {
            for (File file2 : fileArrListFiles2) {
                try {
                    file2.delete();
                } catch (Throwable th2) {
                }
            }
        }
        getSharedProfileFile(context).delete();
    }

    public final void removeProfile(Context context, String mac) {
        SharedPreferences sharedPreferencesPreferences = preferences(context);
        String strCleanMac = cleanMac(mac);
        if (StringsKt.isBlank(strCleanMac)) {
            String string = sharedPreferencesPreferences.getString("last_mac", "");
            if (string == null) {
                string = "";
            }
            strCleanMac = string;
        }
        if (StringsKt.isBlank(strCleanMac)) {
            return;
        }
        // Only the cached image metadata and file are removed. Pending edits, last_error and
        // last_mac stay.
        sharedPreferencesPreferences.edit().remove(prefKey("image_url", strCleanMac)).remove(prefKey("updated_at", strCleanMac)).remove(prefKey("local_version", strCleanMac)).apply();
        profileFile(context, strCleanMac).delete();
    }

    public final Profile fetchProfile(Context context, String mac) throws IOException {
        String strCleanMac = cleanMac(mac);
        if (StringsKt.isBlank(strCleanMac)) {
            return null;
        }
        // The whole fetch runs under the lock, so it can't interleave with an updateProfile that
        // is writing and uploading pending state.
        synchronized (lock) {
            ProfileImageCache profileImageCache = INSTANCE;
            Profile profileUploadPending;
            // A pending local change is sent first; if that fails the profile is fetched instead.
            if (profileImageCache.hasPendingUpdate(context, strCleanMac) && (profileUploadPending = profileImageCache.uploadPending(context, strCleanMac)) != null) {
                return profileUploadPending;
            }
            // The GET carries the cleaned MAC as the "mac" parameter. A blank route stores an
            // error and returns null.
            String urlBuildRouteUrl = AppConfigKt.buildRouteUrl("get_profile", MapsKt.mapOf(TuplesKt.to("mac", strCleanMac)));
            if (StringsKt.isBlank(urlBuildRouteUrl)) {
                profileImageCache.saveError(context, strCleanMac, "Endpoint de perfil não configurado");
                return null;
            }
            // A successful response is stored through storeProfile before it is returned, just as
            // in an upload.
            return profileImageCache.executeRequest(context, strCleanMac, new Request.Builder().url(urlBuildRouteUrl).get().header("Cache-Control", "no-cache, no-store").build());
        }
    }

    public final String getLastError(Context context, String mac) {
        // Unlike the getters above, a blank MAC doesn't fall back to last_mac here.
        String string = preferences(context).getString(prefKey("last_error", mac), "");
        return string == null ? "" : string;
    }
}
