package com.jallatra.game;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Облачное сохранение прогресса.
 *
 * Идентификация идёт по access_token VK: POST с JSON token + data.
 */
final class CloudSave {
    /**
     * The host comes from the jallatra.server system property. The address here is only the
     * default.
     */
    static final String API = "http://" + System.getProperty("jallatra.server", "203.0.113.1") + "/api";

    private CloudSave() {}

    // Главный поток для тостов из фонового
    private static final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    // Момент последней попытки выгрузки. Плановые выгрузки пропускаются, если не прошло
    // 90 сек; flush() это окно игнорирует.
    private static volatile long lastPush = 0;

    /** Выгрузить в облако сразу, без ожидания окна 90 сек, если есть несохранённые изменения. */
    static void flush(final Context ctx) {
        if (Settings.vkUserId == null) return;
        if (!Settings.cloudDirty) return;
        // A gap of 0 passes the window check. It still updates lastPush, so it restarts the 90 s
        // window for pushSoon.
        start(ctx, 0);
    }

    /** Выгрузить в облако (в фоне, не блокируя игру) не чаще раза в 90 сек. */
    static void pushSoon(final Context ctx) {
        if (Settings.vkUserId == null) return;
        if (!Settings.cloudDirty) return; // ничего не поменялось с прошлой выгрузки — не дёргаем сеть
        start(ctx, 90000);
    }

    /** Проверить интервал с прошлой выгрузки и запустить push() в отдельном потоке. */
    private static void start(final Context ctx, long minGap) {
        long now = System.currentTimeMillis();
        // Checking and setting together under the lock keeps two callers from both starting a
        // thread in the same window. The time is recorded before the push, so a failed push still
        // uses up the window.
        synchronized (CloudSave.class) {
            if (now - lastPush < minGap) return;
            lastPush = now;
        }
        // The application context is used so that the background thread does not hold on to an
        // Activity.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            public void run() { push(app); }
        }, "cloud-push").start();
    }

    /** Выгрузить текущий прогресс в облако. */
    static void push(Context ctx) {
        try {
            // This runs the network calls on the caller's thread. Android rejects network calls on
            // the main thread, so call it only from a background thread.
            String tok = VkLogin.ensureToken();
            if (tok == null) return;
            // Если URL аватарки ещё неизвестен — дозапрашиваем его
            if (Settings.vkAvaUrl.isEmpty()) backfillAvaUrl(tok);
            JSONObject req = new JSONObject();
            req.put("token", tok);
            req.put("data", Settings.exportAll());
            JSONObject resp = post(API + "/save", req);
            // cloudSaved is called only when the server answers ok:true. Any other answer or an
            // exception leaves local state as it is.
            if (resp.optBoolean("ok")) Settings.cloudSaved();
        } catch (Throwable e) {
            android.util.Log.w("JallaTra", "cloud push: " + e);
        }
    }

    /** Дозаполнить avaUrl через VK id.vk.ru/oauth2/user_info. */
    private static void backfillAvaUrl(final String tok) {
        try {
            JSONObject r = new JSONObject(VkLogin.post(
                System.getProperty("jallatra.vk", "https://id.vk.ru") + "/oauth2/user_info",
                "client_id", System.getProperty("jallatra.vk.app", "YOUR_VK_APP_ID"),
                "access_token", tok));
            // The answer may be wrapped in "user" or be flat. "avatar" is tried first, then
            // "photo".
            JSONObject user = r.has("user") ? r.getJSONObject("user") : r;
            String url = user.optString("avatar", "");
            if (url.isEmpty()) url = user.optString("photo", "");
            if (!url.isEmpty()) Settings.setVkAvaUrl(url);
        } catch (Throwable e) { /* без аватарки не страшно */ }
    }

    /**
     * Подтянуть прогресс из облака. Если в облаке прогресс больше локального,
     * восстанавливаем его, иначе выгружаем локальный.
     */
    static void pull(final Context ctx) {
        try {
            String tok = VkLogin.ensureToken();
            if (tok == null) return;
            JSONObject req = new JSONObject();
            req.put("token", tok);
            // Like push, this blocks the calling thread on the network.
            JSONObject resp = post(API + "/load", req);
            if (!resp.optBoolean("ok") || !resp.has("data")) return;
            JSONObject cloud = resp.getJSONObject("data");
            // Облако применяем, только если там реально «лучше» — чтобы не затереть
            // свежий локальный прогресс старым
            if (score(cloud) > Settings.score() && Settings.importAll(ctx, cloud)) {
                Settings.cloudSaved();
                toast(ctx, "Прогресс восстановлен из облака");
            } else {
                // Иначе отдаём локальный прогресс серверу
                push(ctx);
            }
        } catch (Throwable e) {
            android.util.Log.w("JallaTra", "cloud pull: " + e);
        }
    }

    /** Удалить облачный профиль. Возвращает true при успехе. */
    static boolean delete() {
        try {
            String tok = VkLogin.ensureToken();
            // With no login there is no cloud profile, so this counts as success.
            if (tok == null) return true; // входа не было — удалять нечего
            JSONObject req = new JSONObject();
            req.put("token", tok);
            return post(API + "/delete", req).optBoolean("ok");
        } catch (Throwable e) {
            android.util.Log.w("JallaTra", "cloud delete: " + e);
            return false;
        }
    }

    // --- прогресс как одно число, чтобы выбрать более свежий ---
    private static long score(JSONObject d) {
        // Example: coinsTotal 2, wins 5, three bits in achMask2, fedn 4, boards 0b101, pieces
        // absent gives 2000+50+300+20+100+50 = 2520. A missing boards or pieces value counts as 1,
        // i.e. one bit. Only their low 32 bits count.
        return d.optLong("coinsTotal") * 1000L
            + d.optLong("wins") * 10L
            + Long.bitCount(d.optLong("achMask2")) * 100L
            + d.optLong("fedn") * 5L
            + Integer.bitCount((int) d.optLong("boards", 1)) * 50L
            + Integer.bitCount((int) d.optLong("pieces", 1)) * 50L;
    }

    /** Показать тост в главном потоке. */
    private static void toast(final Context ctx, final String msg) {
        handler.post(new Runnable() {
            public void run() {
                android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_LONG).show();
                // The menu is refreshed only when the toast was shown for MenuActivity.
                if (ctx instanceof MenuActivity) ((MenuActivity) ctx).refreshMenu();
            }
        });
    }

    // --- HTTP: при ошибке читаем тело из потока ошибки ---

    private static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            // На ответ 4xx/5xx getInputStream кидает исключение — тогда тело берём из getErrorStream
            java.io.InputStream in;
            // getErrorStream can return null. The body is then empty, and new JSONObject("")
            // throws to the caller's catch.
            try { in = c.getInputStream(); } catch (Exception e) { in = c.getErrorStream(); }
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            if (in != null) {
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                in.close();
            }
            return new JSONObject(new String(bos.toByteArray(), "UTF-8"));
        } finally {
            c.disconnect();   // also on a network error or timeout: the streams and connection go
        }
    }
}
