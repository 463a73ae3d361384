package com.vellenix.android;

import G1.n_2;

import android.content.Context;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import l1.g_2;
import l1.m_2;

// Recurso: DeviceIdentifier - Identificador MAC del dispositivo.
public final class DeviceIdentifier {
    public static final DeviceIdentifier instance = new DeviceIdentifier();

    private DeviceIdentifier() {
    }

    /**
     * Sources are tried in turn: the "mac" stored with the user, then the wlan0/eth0 hardware
     * address, then ANDROID_ID. Each is normalized the same way before the check.
     */
    public static final String getDeviceId(Context context) {
        String mac;
        try {
            UserRepository userRepository = new UserRepository(context);
            Map<String, String> user = userRepository.getUser();
            String mac2 = user != null ? user.get("mac") : null;
            mac = n_2.G0(mac2 != null ? mac2 : "").toString();
        } catch (Exception e) {
            mac = "";
        }
        String normalizedMac = normalizeMacAddress(mac);
        if (n_2.u(normalizedMac)) {
            String runtimeMac = instance.readWifiMacAddress();
            normalizedMac = normalizeMacAddress(runtimeMac);
        }
        if (n_2.u(normalizedMac)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            normalizedMac = normalizeMacAddress(androidId);
        }
        return normalizedMac;
    }

    public static final String normalizeMacAddress(String rawValue) {
        String trimmed = rawValue != null ? n_2.G0(rawValue).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        String cleanHex = new G1.j_2("[^A-Fa-f0-9]").g(trimmed, "").toUpperCase(Locale.US);
        z1.k_2.d(cleanHex, "toUpperCase(...)");
        // Values under 12 characters are returned as they are, without colons.
        if (cleanHex.length() < 12) {
            return cleanHex;
        }
        // From 12 characters on, only 12 are used, grouped in pairs joined by ":", e.g.
        // "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
        String hex12 = n_2.O0(cleanHex, 12);
        return m_2.O(n_2.L0(hex12, 2), ":", null, null, 0, null, null, 62, null);
    }

    // MAC de wlan0 o eth0, descartando direcciones vacias o de relleno.
    private final String readWifiMacAddress() {
        try {
            // getNetworkInterfaces can return null; Collections.list then throws, and the catch
            // turns that into "".
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Only wlan0 and eth0 are considered, in enumeration order; the first usable address
            // wins.
            for (NetworkInterface item : interfaces) {
                String name = item.getName();
                String renamed = "";
                if (name != null) {
                    String lowerCase = name.toLowerCase(Locale.US);
                    z1.k_2.d(lowerCase, "toLowerCase(...)");
                    renamed = lowerCase;
                }
                boolean isWifi = z1.k_2.a(renamed, "wlan0");
                if (!isWifi) {
                    if (!z1.k_2.a(renamed, "eth0")) {
                        continue;
                    }
                }
                byte[] macBytes = item.getHardwareAddress();
                if (macBytes != null) {
                    if (!(macBytes.length == 0)) {
                        int length = macBytes.length;
                        // isZero becomes true on the first non-zero byte, so true here means the
                        // address is not all zeros.
                        boolean isZero = false;
                        for (int i = 0; i < length; i++) {
                            if (macBytes[i] != 0) {
                                isZero = true;
                                break;
                            }
                        }
                        if (isZero) {
                            String macAddress = g_2.D(macBytes, ":", null, null, 0, null, MacByteFormatter.instance, 30, null);
                            // Android reports 02:00:00:00:00:00 to apps instead of the real MAC,
                            // so it is skipped like the all-zero form.
                            if (!z1.k_2.a(macAddress, "02:00:00:00:00:00")) {
                                if (!z1.k_2.a(macAddress, "00:00:00:00:00:00")) {
                                    return macAddress;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }
}
