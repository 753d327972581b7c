package com.jallatra.game;

import org.json.JSONObject;

/** Клиент онлайн-игры: очередь, подтверждение, ходы и комнаты по коду на игровом сервере. */
final class OnlinePlay {
    /**
     * The host comes from the jallatra.server property and is read once, when the class loads.
     */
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
        // A setting that is null leaves its key out of the body.
        put(o, "name", Settings.profileName);
        put(o, "avatar", Settings.vkAvaUrl);
        put(o, "frame", Settings.avaIdx);
        put(o, "board", Settings.boardIdx);
        return put(o, "piece", Settings.pieceIdx);
    }

    private static JSONObject put(JSONObject o, String k, Object v) {
        // JSONException becomes unchecked, so the helpers can be chained.
        try { return o.put(k, v); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** POST JSON с токеном VK; ответ сервера или null, если сервер недоступен. */
    private static JSONObject post(String path, JSONObject body) {
        // The token may be refreshed over the network first, so this blocks; call it off the UI
        // thread. With no sign-in, the token is null and the key is left out.
        return Shop.post(API + "/" + path, put(body, "token", VkLogin.ensureToken()));
    }
}
