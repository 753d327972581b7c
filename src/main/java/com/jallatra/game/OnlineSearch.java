/*
 * Runs online duel matchmaking on a background thread, along three paths: the random queue
 * (start), hosting a room by code (hostRoom), and joining a room by code (joinRoom). Each path
 * starts a worker whose first phase polls the server every 1.5 s until a reply names a game and
 * carries a board. applyFound then records the opponent, and phase2 keeps polling until the duel
 * starts, is declined or the network fails. Callers read only the volatile static fields (running,
 * found, launch, fail, roomCode, opponent data) and steer the search with accept, decline, stop
 * and reset. The worker field ties all writes to the current thread, so a stopped or replaced
 * search exits through mine() without touching newer state.
 */
package com.jallatra.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import org.json.JSONObject;

/** Поиск случайного соперника в фоновом потоке. */
final class OnlineSearch {
    /**
     * running means a worker is active and found means an opponent is recorded. launch is set only
     * by phase2, when the server reports the game started, and hosting is true while hostLoop
     * waits in its room.
     */
    static volatile boolean running, found, accepted, launch, hosting;
    /**
     * fail holds one of "timeout", "net", "declined", "gone" or "nocode" once a search ends badly,
     * and is null otherwise.
     */
    static volatile String game, fail, roomCode;
    /**
     * After applyFound, role is 2 only when the server's "you" equals 2, and 1 in every other
     * case.
     */
    static volatile int role, oppFrame;
    static volatile String oppName = "Игрок";
    static volatile Bitmap oppBmp;
    private static volatile String oppAvatar = "";
    /**
     * Taken from elapsedRealtime, which ignores wall-clock changes; the queue gives up 30 s after
     * it, hosting 300 s after it.
     */
    static volatile long t0;
    /** The thread of the search under way; stop and reset clear it, so an older thread quits. */
    private static volatile Thread worker;

    private OnlineSearch() {}

    /**
     * The guard keeps a second call from starting a second worker. Result fields are cleared
     * before the thread starts so the UI never sees the previous search's outcome.
     */
    static void start() {
        if (running || found) return;
        running = true; accepted = false; launch = false; fail = null; game = null;
        oppName = "Игрок"; oppBmp = null; oppAvatar = ""; oppFrame = 0;
        t0 = SystemClock.elapsedRealtime();
        (worker = new Thread(new Runnable() { @Override public void run() { loop(); } }, "online-search")).start();
    }

    static void stop() {
        // Nulling worker makes mine() false in the old thread, so it returns at its next check,
        // including the check right after a pending request.
        running = false; found = false; hosting = false; roomCode = null; worker = null;
        OnlinePlay.leave();
    }

    static void reset() {
        // Unlike stop, this clears local state only and sends no leave request.
        launch = false; accepted = false; found = false; running = false; hosting = false; roomCode = null; worker = null;
        fail = null; game = null;
        oppBmp = null; oppName = "Игрок"; oppAvatar = ""; oppFrame = 0;
    }

    static void accept() {
        // accepted is set even when game is null, and in that case no request goes out.
        if (!found) return;
        accepted = true;
        // Reads the volatile game once so that the null check and the call use the same value.
        String g = game;
        if (g != null) OnlinePlay.accept(g);
    }

    static void decline() {
        found = false; accepted = false; running = false;
        OnlinePlay.leave();
        // reset also nulls worker, so a phase2 loop still running returns at its next mine()
        // check.
        reset();
    }

    private static void loop() {
        int fails = 0;
        while (running && !found && mine()) {
            long waitedMs = SystemClock.elapsedRealtime() - t0;
            // Example: t0 at 1,000 ms and now at 31,500 ms gives 30,500 > 30,000, so the search
            // ends with "timeout".
            if (waitedMs > 30000L) { running = false; fail = "timeout"; OnlinePlay.leave(); return; }
            JSONObject res = OnlinePlay.queue();
            if (!mine()) return;   // stopped while the request was out
            if (res == null || !res.optBoolean("ok")) {
                // Five bad replies in a row end with "net"; an ok reply resets the count, so
                // scattered errors never add up.
                if (++fails >= 5) { running = false; fail = "net"; OnlinePlay.leave(); return; }
            } else {
                fails = 0;
                if (!res.optString("game", "").isEmpty() && res.has("board")) {
                    applyFound(res);
                    break;
                }
            }
            sleep();
        }
        // Also reached when the loop ends without a match; phase2's condition then fails at once
        // because found is false or the worker has changed.
        phase2();
    }

    /** Подтверждение дуэли (и для живого поиска, и для приглашения по коду). role уже назначен. */
    private static void phase2() {
        int fails = 0;
        while (running && found && mine()) {
            JSONObject res = OnlinePlay.queue();
            if (!mine()) return;
            if (res == null || !res.optBoolean("ok")) {
                if (++fails >= 5) { found = false; running = false; fail = "net"; OnlinePlay.leave(); return; }
            } else {
                fails = 0;
                // A reply that has lost its game or board counts as "declined".
                if (res.optString("game", "").isEmpty() || !res.has("board")) {
                    found = false; running = false; fail = "declined";
                    OnlinePlay.leave(); return;
                }
                // A reply without "phase" counts as started, so it launches at once.
                if ("started".equals(res.optString("phase", "started"))) {
                    // found is cleared so a later start or hostRoom passes its guard.
                    found = false; running = false; launch = true; return;
                }
            }
            sleep();
        }
    }

    /** Общее: запомнить найденного соперника, ждать подтверждения обоих. */
    private static void applyFound(JSONObject res) {
        game = res.optString("game", "");
        role = res.optInt("you", 1) == 2 ? 2 : 1;
        oppName = res.optString("opp_name", "Игрок");
        oppAvatar = res.optString("opp_avatar", "");
        oppFrame = res.optInt("opp_frame", 0);
        found = true;
        // The avatar is fetched on the worker after found is set, so the match can show before
        // oppBmp arrives.
        loadAvatar();
    }
    // --- Приглашение по коду ---

    static void hostRoom() {
        if (running || found) return;
        running = true; hosting = true; accepted = false; launch = false; fail = null; game = null;
        oppName = "Игрок"; oppBmp = null; oppAvatar = ""; oppFrame = 0; roomCode = null;
        t0 = SystemClock.elapsedRealtime();
        (worker = new Thread(new Runnable() { @Override public void run() { hostLoop(); } }, "room-host")).start();
    }

    private static void hostLoop() {
        // Room creation is one request with no retry; a failed reply or an empty code ends with
        // "net".
        JSONObject c = OnlinePlay.roomCreate();
        if (!mine()) return;
        String code = (c != null && c.optBoolean("ok")) ? c.optString("code", "") : "";
        if (code.isEmpty()) { running = false; hosting = false; fail = "net"; return; }
        roomCode = code;
        int fails = 0;
        while (running && !found && mine()) {
            if (SystemClock.elapsedRealtime() - t0 > 300000L) {
                running = false; hosting = false; fail = "timeout"; OnlinePlay.leave(); return;
            }
            JSONObject res = OnlinePlay.roomPoll(code);
            if (!mine()) return;
            if (res == null || !res.optBoolean("ok")) {
                // "no room" ends at once with "gone", without using up the fail count and without
                // a leave request.
                if (res != null && "no room".equals(res.optString("error", ""))) {
                    running = false; hosting = false; fail = "gone"; return;
                }
                if (++fails >= 5) { running = false; hosting = false; fail = "net"; OnlinePlay.leave(); return; }
            } else {
                fails = 0;
                // A missing status counts as "room", meaning still waiting; any other status means
                // a guest joined.
                if (!"room".equals(res.optString("status", "room"))) { // кто-то зашёл → дуэль
                    applyFound(res);
                    break;
                }
            }
            sleep();
        }
        // Cleared before confirmation, so the UI stops showing the code wait.
        hosting = false;
        phase2(); // дуэль сформирована — общее подтверждение, как в живом поиске
    }

    /** Войти по коду к комнате. */
    static void joinRoom(final String code) {
        if (running || found) return;
        running = true; hosting = false; accepted = false; launch = false; fail = null; game = null;
        oppName = "Игрок"; oppBmp = null; oppAvatar = ""; oppFrame = 0;
        t0 = SystemClock.elapsedRealtime();
        (worker = new Thread(new Runnable() { @Override public void run() {
            // Joining is one attempt, and its reply must already carry game and board.
            JSONObject res = OnlinePlay.roomJoin(code);
            if (!mine()) return;
            if (res == null || !res.optBoolean("ok") || res.optString("game", "").isEmpty() || !res.has("board")) {
                running = false;
                // Only the "no room" error maps to "nocode"; every other failure maps to "net".
                fail = (res != null && "no room".equals(res.optString("error", ""))) ? "nocode" : "net";
                return;
            }
            applyFound(res);
            phase2();
        }}, "room-join")).start();
    }

    /**
     * An identity check: stop and reset null worker, and each new search replaces it.
     */
    private static boolean mine() { return worker == Thread.currentThread(); }

    private static void sleep() {
        // Restores the interrupt flag; the loops do not check it and keep running on their own
        // conditions.
        try { Thread.sleep(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private static void loadAvatar() {
        String url = oppAvatar;
        if (url == null || url.isEmpty()) return;
        try {
            byte[] d = Net.getBytes(url, 8000);
            // decodeByteArray gives null for undecodable bytes, and every exception is swallowed,
            // so a bad avatar only leaves oppBmp null and never fails the search.
            if (d != null && d.length > 0) oppBmp = BitmapFactory.decodeByteArray(d, 0, d.length);
        } catch (Throwable t) { }
    }
}
