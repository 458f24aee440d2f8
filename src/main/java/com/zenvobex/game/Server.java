/*
 * Static helpers over one private SharedPreferences file that stores the server address, a device
 * id and the country name. Getters fall back to defaults when a value is missing or blank. Setters
 * normalise values before saving them with apply(), which updates memory at once and writes to
 * disk in the background.
 */
package com.zenvobex.game;

import android.content.Context;
import android.content.SharedPreferences;

/** Где живёт сервер и что клиент помнит о себе. */
public final class Server {

    /** Адрес сервера по умолчанию. */
    public static final String DEFAULT_RELAY = "https://server.example";

    private static final String PREFS = "cw2";
    private static final String KEY_URL = "baseUrl";

    private Server() {}

    /** Адрес сервера: по умолчанию свой, но его можно переопределить руками. */
    public static String baseUrl(Context ctx) {
        String u = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URL, null);
        // A blank saved value also falls back to the default. Trailing slashes are then removed.
        if (u == null || u.trim().isEmpty()) u = DEFAULT_RELAY;
        return trim(u);
    }

    public static void setBaseUrl(Context ctx, String url) {
        // Blank input stores the default address instead of removing the key.
        String clean = (url == null || url.trim().isEmpty()) ? DEFAULT_RELAY : trim(url);
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_URL, clean).apply();
    }

    /** Стабильный id этого устройства. */
    public static String clientId(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString("clientId", null);
        if (id == null) {
            // The id is created once from a prefix, the current time in hex and a random number of
            // up to 24 bits in hex. It is then saved, so later calls return the same value.
            id = "cw2_" + Long.toHexString(System.currentTimeMillis()) +
                    Integer.toHexString((int) (Math.random() * 0xFFFFFF));
            sp.edit().putString("clientId", id).apply();
        }
        return id;
    }

    public static String country(Context ctx) {
        String c = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("country", "Страна");
        // A stored blank name is read back as the default.
        return c == null || c.trim().isEmpty() ? "Страна" : c;
    }

    public static void setCountry(Context ctx, String c) {
        if (c == null || c.trim().isEmpty()) c = "Страна";
        c = c.trim();
        // The name is trimmed before the 24-character limit is applied.
        if (c.length() > 24) c = c.substring(0, 24);
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("country", c).apply();
    }

    public static String trim(String u) {
        if (u == null) u = "";
        u = u.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /** Адрес без схемы — для показа на экране. */
    public static String host(String url) {
        String u = trim(url);
        int i = u.indexOf("://");
        if (i >= 0) u = u.substring(i + 3);
        return u;
    }
}
