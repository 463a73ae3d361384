/*
 * Stores a reseller id and a logo URL in the private "panel_branding" SharedPreferences, always
 * through the application context. saveBrandingFromJson pulls both values from a JSON response and
 * passes them to saveBranding. getLogoUrl reads them back and builds the URL to show, and
 * clearBranding removes both.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import com.vellenix.android.ImageUrls;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class PanelBrandingPrefs {
    public static final PanelBrandingPrefs INSTANCE = new PanelBrandingPrefs();

    private PanelBrandingPrefs() {
    }

    public final void saveBrandingFromJson(Context context, JSONObject json) {
        if (json == null) {
            return;
        }
        // Fields may be wrapped in a "data" object; without one, the top-level object is read
        // directly.
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            data = json;
        }
        // Lookup order: data.revendedor_id, then data.owner_id, then the same two keys on the
        // top-level object, then 0. A non-numeric value counts as absent and falls through to the
        // next key.
        int ownerId = data.optInt("revendedor_id", data.optInt("owner_id", json.optInt("revendedor_id", json.optInt("owner_id", 0))));
        String logoUrl = data.optString("logo_url");
        // Logo keys are tried in the same order. If all are blank, an empty string is saved, and
        // getLogoUrl then falls back to the default URL.
        if (StringsKt.isBlank(logoUrl)) {
            logoUrl = data.optString("revenda_logo_url");
        }
        if (StringsKt.isBlank(logoUrl)) {
            logoUrl = json.optString("logo_url");
        }
        if (StringsKt.isBlank(logoUrl)) {
            logoUrl = json.optString("revenda_logo_url");
        }
        saveBranding(context, ownerId, logoUrl);
    }

    public final void saveBranding(Context context, int revendedorId, String logoUrl) {
        // Negative ids are stored as 0 and the URL is trimmed. apply() writes in the background,
        // so a read right after this call still sees the new values in memory.
        context.getApplicationContext().getSharedPreferences("panel_branding", 0).edit().putInt("revendedor_id", RangesKt.coerceAtLeast(revendedorId, 0)).putString("logo_url", StringsKt.trim(logoUrl).toString()).apply();
    }

    // Prefers the stored logo; otherwise tags the default URL with the stored reseller id.
    public final String getLogoUrl(Context context, String defaultUrl) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("panel_branding", 0);
        String stored = sharedPreferences.getString("logo_url", "");
        String storedLogo = StringsKt.trim(stored != null ? stored : "").toString();
        if (!StringsKt.isBlank(storedLogo)) {
            return storedLogo;
        }
        // Example: with id 12, "logo.png" becomes "logo.png?revendedor_id=12", and "logo.png?s=1"
        // becomes "logo.png?s=1&revendedor_id=12".
        int revendedorId = sharedPreferences.getInt("revendedor_id", 0);
        String url = StringsKt.trim(defaultUrl).toString();
        if (StringsKt.isBlank(url)) {
            url = ImageUrls.logoUrl();
        }
        // The URL is returned unchanged when there is no positive id or it already has owner_id=
        // or revendedor_id= (matched case-sensitively), so the parameter is never added twice.
        if (revendedorId <= 0 || StringsKt.isBlank(url) || StringsKt.contains(url, "owner_id=", false) || StringsKt.contains(url, "revendedor_id=", false)) {
            return url;
        }
        return url + (StringsKt.contains(url, "?", false) ? "&" : "?") + "revendedor_id=" + revendedorId;
    }

    public final void clearBranding(Context context) {
        context.getApplicationContext().getSharedPreferences("panel_branding", 0).edit().clear().apply();
    }
}
