package com.jallatra.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Клиент онлайн-игры: очередь, подтверждение, ходы и комнаты по коду на игровом сервере. */
final class OnlinePlay {
    static final String API = "http://" + System.getProperty("jallatra.server", "203.0.113.1") + "/online";

    /** После «Ещё раз» в онлайн-матче меню сразу снова встаёт в очередь. */
    static volatile boolean requeue;

    private OnlinePlay() {}

    /** Встать в очередь (или узнать свой матч): game, board, you, opp_*, host_*, phase. */
    static JSONObject queue() { return post("queue", me()); }

    static JSONObject accept(String game) { return post("accept", put(new JSONObject(), "game", game)); }

    static JSONObject leave() { return post("leave", new JSONObject()); }

    static JSONObject state(String game) { return post("state", put(new JSONObject(), "game", game)); }

    static JSONObject move(String game, int cell) {
        return post("move", put(put(new JSONObject(), "game", game), "cell", cell));
    }

    static JSONObject roomCreate() { return post("room/create", me()); }

    static JSONObject roomPoll(String code) { return post("room/poll", put(new JSONObject(), "code", code)); }

    static JSONObject roomJoin(String code) { return post("room/join", put(me(), "code", code)); }

    /** Что видит о нас соперник: имя, аватарка, рамка аватарки, выбранные доска и фишки. */
    private static JSONObject me() {
        JSONObject o = new JSONObject();
        put(o, "name", Settings.profileName);
        put(o, "avatar", Settings.vkAvaUrl);
        put(o, "frame", Settings.avaIdx);
        put(o, "board", Settings.boardIdx);
        return put(o, "piece", Settings.pieceIdx);
    }

    private static JSONObject put(JSONObject o, String k, Object v) {
        try { return o.put(k, v); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** POST JSON с токеном VK; ответ сервера или null, если сервер недоступен. */
    private static JSONObject post(String path, JSONObject body) {
        HttpURLConnection c = null;
        try {
            put(body, "token", VkLogin.ensureToken());
            c = (HttpURLConnection) new URL(API + "/" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); }
            InputStream in;
            try { in = c.getInputStream(); } catch (Exception e) { in = c.getErrorStream(); }
            if (in == null) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            return new JSONObject(new String(bo.toByteArray(), "UTF-8"));
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
