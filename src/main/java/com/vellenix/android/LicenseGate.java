/*
 * Keeps a locally stored license record and checks it against the running app. saveLicense
 * normalizes the host and hashes the trimmed license code. It reads the SHA-256 of the first
 * signing certificate, then stores these values with the package name, a timestamp and a salted
 * SHA-256 digest over all of them. isLicensed reloads the record, and LicenseState.isValidFor
 * rebuilds the digest through the same buildSignature. The field order and the '|' separators must
 * therefore match on both sides, or every stored record stops validating.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class LicenseGate {
    public static final LicenseGate INSTANCE = new LicenseGate();
    /**
     * The three Base64 parts are joined before decoding, so their order is part of the salt.
     */
    private static final String saltPartA = "VGhFRnVsbA==";
    private static final String saltPartB = "X0xpY2Vuc2VHYXRl";
    private static final String saltPartC = "XzIwMjY=";

    private LicenseGate() {
    }

    /**
     * These static bridges let the nested LicenseState call the private instance methods.
     */
    public static final String signatureFor(LicenseGate gate, Context context) {
        return gate.readSignature(context);
    }

    public static final String normalizeHostFor(LicenseGate gate, String host) {
        return gate.normalizeHost(host);
    }

    public static final String digestFor(LicenseGate gate, String host, String licenseHash, String pkg, String signing, long ts) {
        return gate.buildSignature(host, licenseHash, pkg, signing, ts);
    }

    public static final void clearGate(Context context) {
        // Mode 0 is MODE_PRIVATE. apply writes to disk in the background, but reads in this
        // process see the cleared values at once.
        context.getSharedPreferences("license_runtime_gate", 0)
                .edit()
                .clear()
                .apply();
    }

    // SHA-256 of the first signing certificate, or an empty string when it cannot be read.
    private final String readSignature(Context context) {
        byte[] digest;
        try {
            PackageManager packageManager = context.getPackageManager();
            // Newer platforms read SigningInfo; older ones fall back to the signatures array on
            // PackageInfo.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pkgInfo = packageManager.getPackageInfo(context.getPackageName(), 134217728);
                SigningInfo signingInfo = pkgInfo.signingInfo;
                Signature[] apkContentsSigners = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
                // Only the first signer is hashed, so an app with several signers is identified by
                // that one alone.
                Signature sig = apkContentsSigners != null ? (Signature) ArraysKt.firstOrNull(apkContentsSigners) : null;
                if (sig == null || (digest = sig.toByteArray()) == null) {
                    return "";
                }
                return sha256HexOfBytes(digest);
            }
            PackageInfo pkgInfo2 = packageManager.getPackageInfo(context.getPackageName(), 64);
            Signature[] signatures = pkgInfo2.signatures;
            Signature sig2 = signatures != null ? (Signature) ArraysKt.firstOrNull(signatures) : null;
            if (sig2 == null || (digest = sig2.toByteArray()) == null) {
                return "";
            }
            return sha256HexOfBytes(digest);
        } catch (Exception unused) {
            return "";
        }
    }

    public static final boolean isLicensed(Context context, String host) {
        LicenseGate gate = INSTANCE;
        LicenseState stateRead = gate.loadState(context);
        // A missing record, or one with a blank stored host, means the app is not licensed.
        return stateRead != null && stateRead.isValidFor(context, gate.normalizeHost(host));
    }

    public static final void saveLicense(Context context, String host, String licenseCode) {
        LicenseGate gate = INSTANCE;
        String normalizedHost = gate.normalizeHost(host);
        // When either normalized value fails the StringsKt.isBlank test, any earlier license is cleared as
        // well.
        String normalizedLicense = StringsKt.trim(licenseCode).toString();
        if (StringsKt.isBlank(normalizedHost) || StringsKt.isBlank(normalizedLicense)) {
            clearGate(context);
            return;
        }
        String pkg = context.getPackageName();
        // If the signature cannot be read, signing is stored as "" and this record never
        // validates, because isValidFor rejects a blank signing field.
        String signing = gate.readSignature(context);
        String licenseHash = gate.sha256Hex(normalizedLicense);
        // This timestamp starts the 12-hour window checked in isValidFor.
        long ts = System.currentTimeMillis();
        String sig = gate.buildSignature(normalizedHost, licenseHash, pkg, signing, ts);
        // Only the SHA-256 hex of the license code is stored, never the code itself.
        context.getSharedPreferences("license_runtime_gate", 0)
                .edit()
                .putString("host", normalizedHost)
                .putString("license_hash", licenseHash)
                .putString("pkg", pkg)
                .putString("signing", signing)
                .putString("sig", sig)
                .putLong("ts", ts)
                .apply();
    }

    // Reduces a URL or host to a lower-case host name without "www.".
    private final String normalizeHost(String rawHost) {
        String trimmed = rawHost != null ? StringsKt.trim(rawHost).toString() : null;
        // Trailing slashes are removed before parsing, so "example.com/" and "example.com"
        // normalize the same way.
        String cleanHost = StringsKt.trimEnd(trimmed == null ? "" : trimmed, '/');
        Locale locale = Locale.US;
        String str = cleanHost.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(str, "toLowerCase(...)");
        if (StringsKt.isBlank(str)) {
            return "";
        }
        try {
            String lower = StringsKt.contains(str, "://", false) ? str : "https://" + str;
            URI uri = new URI(lower);
            String host = uri.getHost();
            String lowerCase = null;
            if (host != null) {
                lowerCase = StringsKt.trim(host).toString().toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            }
            // If URI parses but reports no host, the result is "".
            return StringsKt.removePrefix(lowerCase != null ? lowerCase : "", "www.");
        } catch (Exception unused) {
            // Without a parsable URI, cut the path and the port by hand.
            String bare = StringsKt.removePrefix(str, "www.");
            // For example, "bad host/x" fails URI parsing because of the space, and comes out as
            // "bad host".
            String beforePath = StringsKt.substringBefore(bare, '/', bare);
            return StringsKt.substringBefore(beforePath, ':', beforePath);
        }
    }

    private final LicenseState loadState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("license_runtime_gate", 0);
        // Missing keys read as "" and 0, so a partly written record fails the blank and ts checks
        // in isValidFor.
        LicenseState state = new LicenseState(
                prefs.getString("host", "") == null ? "" : prefs.getString("host", ""),
                prefs.getString("license_hash", "") == null ? "" : prefs.getString("license_hash", ""),
                prefs.getString("pkg", "") == null ? "" : prefs.getString("pkg", ""),
                prefs.getString("signing", "") == null ? "" : prefs.getString("signing", ""),
                prefs.getString("sig", "") == null ? "" : prefs.getString("sig", ""),
                prefs.getLong("ts", 0L));
        // A blank host means nothing was saved, which is reported as null.
        return StringsKt.isBlank(state.getHost2()) ? null : state;
    }

    // Decodes the salt that is appended before hashing the stored state.
    private final String secretSuffix() {
        String encoded = saltPartA + saltPartB + saltPartC;
        byte[] decode = Base64.decode(encoded, 0);
        return new String(decode, Charsets.UTF_8);
    }

    private final String sha256Hex(String value) {
        Throwable th;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = value.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] digest = md.digest(bytes);
            // A limit of -1 joins every byte with no separator, giving 64 hex characters for the
            // 32-byte digest.
            return ArraysKt.joinToString(digest, "", "", "", -1, "...", HexByteFormatter.INSTANCE);
        } catch (Throwable th3) {
            th = th3;
            // Any throwable from hashing, including checked ones, propagates unchanged.
            throw rethrowUnchecked(th);
        }
    }

    private final String sha256HexOfBytes(byte[] bytes) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(bytes);
        return ArraysKt.joinToString(digest, "", "", "", -1, "...", HexByteFormatterAlt.INSTANCE);
    }

    private final String buildSignature(String host, String licenseHash, String pkg, String signing, long ts) {
        // ts is written in decimal, and the decoded salt follows it directly with no separator.
        String payload = host + '|' + licenseHash + '|' + pkg + '|' + signing + '|' + ts + secretSuffix();
        return sha256Hex(payload);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as is and the
        // method never returns normally.
        throw (T) thrown;
    }

    /**
     * Holds a snapshot of the six stored preference values; equals, hashCode and toString cover
     * all of them.
     */
    private static final class LicenseState {
        private final String host;
        private final String licenseHash;
        private final String pkg;
        private final String signing;
        private final String sig;
        private final long ts;

        public LicenseState(String host, String licenseHash, String pkg, String signing, String sig, long ts) {
            this.host = host;
            this.licenseHash = licenseHash;
            this.pkg = pkg;
            this.signing = signing;
            this.sig = sig;
            this.ts = ts;
        }

        public final String getHost2() {
            return this.host;
        }

        // The stored state is trusted for at most 12 hours and only for this package and signer.
        public final boolean isValidFor(Context context, String normalizedHost) {
            if (StringsKt.isBlank(this.host) || StringsKt.isBlank(this.licenseHash) || StringsKt.isBlank(this.pkg) || StringsKt.isBlank(this.signing) || StringsKt.isBlank(this.sig) || this.ts <= 0) {
                return false;
            }
            // Despite its name, this is the time elapsed since saving. 43200000 ms is 12 hours, so
            // a record saved 13 hours ago is rejected. A negative difference is not rejected by
            // this test.
            long timeLeft = System.currentTimeMillis() - this.ts;
            if (timeLeft > 43200000) {
                return false;
            }
            String pkgName = context.getPackageName();
            if (!Intrinsics.areEqual(this.pkg, pkgName)) {
                return false;
            }
            LicenseGate gate = LicenseGate.INSTANCE;
            String currentSig = LicenseGate.signatureFor(gate, context);
            // The stored and current signer hashes are compared without regard to case.
            if (StringsKt.isBlank(currentSig) || !StringsKt.equals(currentSig, this.signing, true)) {
                return false;
            }
            // The host is normalized a second time. If it comes out blank, the host comparison is
            // skipped and only the digest decides.
            String hostRead = LicenseGate.normalizeHostFor(gate, normalizedHost);
            if (!StringsKt.isBlank(hostRead) && !Intrinsics.areEqual(hostRead, this.host)) {
                return false;
            }
            String expectedSignature = LicenseGate.digestFor(gate, this.host, this.licenseHash, this.pkg, this.signing, this.ts);
            // If any stored field differs from the values hashed at save time, the recomputed
            // digest changes and this comparison fails.
            return Intrinsics.areEqual(expectedSignature, this.sig);
        }

        @Override // java.lang.Object
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof LicenseState)) {
                return false;
            }
            LicenseState that = (LicenseState) other;
            return Intrinsics.areEqual(this.host, that.host) && Intrinsics.areEqual(this.licenseHash, that.licenseHash) && Intrinsics.areEqual(this.pkg, that.pkg) && Intrinsics.areEqual(this.signing, that.signing) && Intrinsics.areEqual(this.sig, that.sig) && this.ts == that.ts;
        }

        @Override // java.lang.Object
        public int hashCode() {
            return (((((((((this.host.hashCode() * 31) + this.licenseHash.hashCode()) * 31) + this.pkg.hashCode()) * 31) + this.signing.hashCode()) * 31) + this.sig.hashCode()) * 31) + Long.hashCode(this.ts);
        }

        @Override // java.lang.Object
        public String toString() {
            return "State(host=" + this.host + ", licenseHash=" + this.licenseHash + ", pkg=" + this.pkg + ", signing=" + this.signing + ", sig=" + this.sig + ", ts=" + this.ts + ")";
        }
    }
}
