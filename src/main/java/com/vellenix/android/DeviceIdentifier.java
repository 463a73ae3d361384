/*
 * Produces a device identifier in colon-separated MAC form by trying three sources in turn and
 * keeping the first one that normalizes to a non-blank value. The sources are the "mac" entry of
 * the stored user, the hardware address of wlan0 or eth0, and then the Android ID. Each candidate
 * goes through normalizeMacAddress, and the result can still be blank if every source fails.
 */
package com.vellenix.android;

import android.content.Context;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

// Recurso: DeviceIdentifier - Identificador MAC del dispositivo.
public final class DeviceIdentifier {
    public static final DeviceIdentifier instance = new DeviceIdentifier();

    private DeviceIdentifier() {
    }

    public static final String getDeviceId(Context context) {
        String mac;
        try {
            // Any exception while loading the stored user leaves mac empty, so the next source is
            // tried.
            UserRepository userRepository = new UserRepository(context);
            Map<String, String> user = userRepository.getUser();
            String mac2 = user != null ? user.get("mac") : null;
            mac = StringsKt.trim(mac2 != null ? mac2 : "").toString();
        } catch (Exception e) {
            mac = "";
        }
        String normalizedMac = normalizeMacAddress(mac);
        if (StringsKt.isBlank(normalizedMac)) {
            String runtimeMac = instance.readWifiMacAddress();
            normalizedMac = normalizeMacAddress(runtimeMac);
        }
        if (StringsKt.isBlank(normalizedMac)) {
            // A 16-digit hex Android ID is cut to its first 12 digits by normalizeMacAddress.
            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            normalizedMac = normalizeMacAddress(androidId);
        }
        return normalizedMac;
    }

    /**
     * Strips every non-hex character and upper-cases the rest; with 12 or more digits, the first
     * 12 are grouped in colon-separated pairs. Example: "aa-bb-cc-dd-ee-ff" becomes "AABBCCDDEEFF"
     * and then "AA:BB:CC:DD:EE:FF". "abc" has too few digits and returns "ABC" without colons.
     * Null gives an empty string.
     */
    public static final String normalizeMacAddress(String rawValue) {
        String trimmed = rawValue != null ? StringsKt.trim(rawValue).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        String cleanHex = new Regex("[^A-Fa-f0-9]").replace(trimmed, "").toUpperCase(Locale.US);
        Intrinsics.checkNotNullExpressionValue(cleanHex, "toUpperCase(...)");
        if (cleanHex.length() < 12) {
            return cleanHex;
        }
        String hex12 = StringsKt.take(cleanHex, 12);
        return CollectionsKt.joinToString(StringsKt.chunked(hex12, 2), ":", "", "", -1, "...", null);
    }

    // MAC de wlan0 o eth0, descartando direcciones vacias o de relleno.
    private final String readWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Checks interfaces in enumeration order, and the first usable wlan0 or eth0 address
            // wins; names are compared in lower case.
            for (NetworkInterface item : interfaces) {
                String name = item.getName();
                String renamed = "";
                if (name != null) {
                    String lowerCase = name.toLowerCase(Locale.US);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    renamed = lowerCase;
                }
                boolean isWifi = Intrinsics.areEqual(renamed, "wlan0");
                if (!isWifi) {
                    if (!Intrinsics.areEqual(renamed, "eth0")) {
                        continue;
                    }
                }
                byte[] macBytes = item.getHardwareAddress();
                if (macBytes != null) {
                    if (!(macBytes.length == 0)) {
                        int length = macBytes.length;
                        boolean isZero = false;
                        // isZero becomes true as soon as any byte is non-zero, so all-zero
                        // addresses are skipped.
                        for (int i = 0; i < length; i++) {
                            if (macBytes[i] != 0) {
                                isZero = true;
                                break;
                            }
                        }
                        if (isZero) {
                            // Joins the bytes with colons through MacByteFormatter, giving
                            // upper-case two-digit pairs.
                            String macAddress = ArraysKt.joinToString(macBytes, ":", "", "", -1, "...", MacByteFormatter.instance);
                            if (!Intrinsics.areEqual(macAddress, "02:00:00:00:00:00")) {
                                if (!Intrinsics.areEqual(macAddress, "00:00:00:00:00:00")) {
                                    return macAddress;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached when no interface qualifies or the enumeration throws.
        return "";
    }
}
