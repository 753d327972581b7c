/*
 * Coin shop client: each call gets a VK token, posts a JSON body to a /shop path through post, and
 * parses the JSON reply. load refreshes prices and the enabled flag, buy returns a payment link,
 * and status returns the coin balance. On failure the calls return null or 0 and keep the current
 * packs.
 */
package com.jallatra.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Клиент магазина: POST-запросы к серверу, покупка возвращает ссылку оплаты. */
final class Shop {
    /**
     * The server host can be overridden through the system property jallatra.server.
     */
    static final String API = "http://" + System.getProperty("jallatra.server", "203.0.113.10") + "/shop";
    /**
     * These defaults serve until load succeeds. load replaces the whole array at once, so readers
     * see either the old or the new list, never a partial one.
     */
    static volatile Pack[] packs = {
            new Pack("p1000", 1000, 99), new Pack("p3000", 3000, 249), new Pack("p7000", 7000, 499)};
    static volatile boolean enabled = false;
    static volatile boolean busy;
    /**
     * Holds "vk", "no pack", "net" or the server's own error text after a failed buy.
     */
    static String err;

    static final class Pack {
        final String id; final int coins, price;
        Pack(String id, int coins, int price) { this.id = id; this.coins = coins; this.price = price; }
    }

    private Shop() {}

    private static String token() {
        // Any exception while getting the token becomes null, which callers treat as not logged
        // in.
        try { return VkLogin.ensureToken(); } catch (Throwable t) { return null; }
    }

    /** Подцепить прайс/флаг enabled с сервера. */
    static void load() {
        try {
            String tk = token(); if (tk == null) return;
            JSONObject r = post(API + "/config", new JSONObject().put("token", tk));
            if (r == null || !r.optBoolean("ok")) return;
            enabled = r.optBoolean("enabled");
            JSONArray ps = r.optJSONArray("packs");
            // An empty or missing list keeps the current packs; a missing coins or price field
            // becomes 0.
            if (ps != null && ps.length() > 0) {
                Pack[] a = new Pack[ps.length()];
                for (int i = 0; i < ps.length(); i++) {
                    JSONObject p = ps.getJSONObject(i);
                    a[i] = new Pack(p.optString("id"), p.optInt("coins", 0), p.optInt("price", 0));
                }
                packs = a;
            }
        } catch (Throwable t) { /* офлайн — остаются дефолты */ }
    }

    /** Купить пакет packIdx → ссылка оплаты (или null + err). */
    static String buy(int packIdx) {
        err = null;
        try {
            String tk = token();
            if (tk == null) { err = "vk"; return null; }
            if (packIdx < 0 || packIdx >= packs.length) { err = "no pack"; return null; }
            JSONObject r = post(API + "/buy", new JSONObject().put("token", tk).put("pack", packs[packIdx].id));
            if (r == null) { err = "net"; return null; }
            // The server's "error" text goes into err, and a missing one becomes "net".
            if (!r.optBoolean("ok")) { err = r.optString("error", "net"); return null; }
            return r.optString("url", null);
        } catch (Throwable t) { err = "net"; return null; }
    }

    /** Новый баланс с сервера (или 0 при ошибке). */
    static int status() {
        try {
            String tk = token(); if (tk == null) return 0;
            JSONObject r = post(API + "/status", new JSONObject().put("token", tk));
            // Negative balances clamp to 0, so a result of 0 can mean an error or an empty
            // balance.
            return (r == null || !r.optBoolean("ok")) ? 0 : Math.max(0, r.optInt("coins", 0));
        } catch (Throwable t) { return 0; }
    }

    static JSONObject post(String url, JSONObject b) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            os.write(b.toString().getBytes("UTF-8"));
            os.close();
            InputStream in;
            // On an HTTP error status getInputStream throws, so the body is read from the error
            // stream instead, and the server's JSON error still reaches the caller.
            try { in = c.getInputStream(); } catch (Exception e) { in = c.getErrorStream(); }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            if (in != null) { int r; while ((r = in.read(buf)) > 0) bo.write(buf, 0, r); in.close(); }
            // An empty or non-JSON body throws here and makes the method return null.
            return new JSONObject(new String(bo.toByteArray(), "UTF-8"));
        } catch (Throwable t) { return null; }
        finally { if (c != null) c.disconnect(); }
    }
}
