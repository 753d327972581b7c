/*
 * Tests online matchmaking, play and rooms by code, with the second player driven by HTTP posts
 * under another VK token. signIn stops and resets the static OnlineSearch state and clears
 * OnlinePlay.requeue before each test, so flags from an earlier test cannot carry over. A match
 * runs in a fixed order: the menu starts a search or room, bob queues or joins, waitFoundAndAccept
 * presses «Принять», then opened has bob accept, picks up the GameActivity intent and builds that
 * activity. Moves alternate between GameTest.tapCell on this side and bob's move posts, with
 * polling until each shows.
 */
package com.jallatra.game;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.RectF;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Online play; the second player is another token's requests to the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")           // a phone: the keypad clears «Назад»
public class OnlineTest {
    /**
     * The menu activity built for the signed-in player on this device; every tap and draw goes to
     * its menuView.
     */
    MenuActivity a;
    String bob;                              // the other player's token

    @Before public void signIn() throws Exception {
        OnlineSearch.stop();
        OnlineSearch.reset();
        // A requeue flag left set would make a resumed menu open a new online game, which several
        // tests check for explicitly.
        OnlinePlay.requeue = false;
        Ui.storeSession("Аня Сладкова");
        // Only the token is kept: bob never gets a session on this device, he acts purely through
        // posts.
        bob = Ui.vkSession("Боря Мармеладов")[0];
        a = Ui.menu();
    }

    /**
     * Ui.post puts bob's token into the given body, so the JSONObject passed in is changed.
     */
    JSONObject bob(String what, JSONObject body) throws Exception { return Ui.post("/online/" + what, bob, body); }

    /**
     * Frame 3 is what waitFoundAndAccept expects as oppFrame; board 2 and piece 1 are what
     * roomsByCode expects when bob hosts. The avatar URL points at the same server so the opponent
     * bitmap can load.
     */
    JSONObject bobProfile() throws Exception {
        return new JSONObject().put("name", "Боря Мармеладов").put("frame", 3).put("board", 2).put("piece", 1)
                .put("avatar", "http://" + System.getProperty("jallatra.server") + "/avatar/bob.png");
    }

    void waitFoundAndAccept() throws Exception {
        // Waiting for oppBmp as well as found means the opponent's profile has been read before
        // its fields are checked.
        Ui.until(() -> OnlineSearch.found && OnlineSearch.oppBmp != null);
        assertEquals("Боря Мармеладов", OnlineSearch.oppName);
        assertEquals(3, OnlineSearch.oppFrame);
        Ui.draw(a.menuView);                  // «Игра найдена!» with «Принять» / «Отклонить»
        // accBtn gets its rectangle only in drawing, hence the draw just before.
        UiButton acc = (UiButton) Ui.get(a.menuView, "accBtn");
        Ui.touch(a.menuView, acc.rect.centerX(), acc.rect.centerY());
        assertTrue(OnlineSearch.accepted);
    }

    /** Bob accepts; the menu opens the game. */
    GameView opened() throws Exception {
        // bob's queue call answers with the id of the match already found, which his accept needs.
        JSONObject g = bob("queue", bobProfile());
        assertTrue(bob("accept", new JSONObject().put("game", g.getString("game"))).getBoolean("ok"));
        // The menu is redrawn on each pass; nextStartedGame drops intents for other activities and
        // leaves the game intent in Ui.lastStarted.
        Ui.until(() -> { Ui.draw(a.menuView); return Ui.nextStartedGame(a) != null; });
        Intent it = Ui.lastStarted;
        assertEquals("online", it.getStringExtra("mode"));
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, it).setup();
        GameView v = c.get().gameView;
        // searching goes false once the game view has picked up the match, so the test can start
        // moving.
        Ui.until(() -> !v.searching);
        return v;
    }

    @Test public void matchFoundAcceptedPlayedAndQueuedAgain() throws Exception {
        Ui.tap(a.menuView, "Мультиплеер");
        Ui.tap(a.menuView, "Онлайн");
        assertTrue(OnlineSearch.running);
        Ui.draw(a.menuView);
        assertFalse(((RectF) Ui.get(a.menuView, "clockRect")).isEmpty());   // the clock by the coins
        // Real time lets the search thread send its queue request before bob's, making this side
        // first in the queue.
        Thread.sleep(300);
        bob("queue", bobProfile());          // Bob comes second: Anya is the host, X
        waitFoundAndAccept();
        GameView v = opened();
        // Piece 1 is X, the host's piece.
        assertEquals(1, v.myPiece);
        assertEquals(Settings.boardIdx, v.matchBoard);   // the host's own board: Anya hosts
        String game = v.onlineGame;
        GameTest.tapCell(v, 4);
        // bob's view of the board shows this side's piece 1 at cell 4.
        assertEquals(1, bob("state", new JSONObject().put("game", game)).getJSONArray("board").getInt(4));
        // X takes 4, then 2 and 6 while bob takes 0 and 1, so the third X completes the 2-4-6
        // diagonal and ends the game.
        int[] bobs = {0, 1};
        int[] mine = {2, 6};
        for (int k = 0; k < 2; k++) {
            assertTrue(bob("move", new JSONObject().put("game", game).put("cell", bobs[k])).getBoolean("ok"));
            final int cell = bobs[k];
            // Each local tap waits until bob's piece 2 is on the local board.
            Ui.until(() -> v.logic.board[cell] == 2);    // Bob's move shows here
            GameTest.tapCell(v, mine[k]);
        }
        assertEquals(1, v.endResult);
        assertEquals(1, Settings.onlineWins);
        // When firstWinX2 is set the award is doubled, so halving it gives the base online win of
        // 30 either way.
        assertEquals(30, v.coinsAward / (v.firstWinX2 ? 2 : 1));
        JSONObject end = bob("state", new JSONObject().put("game", game));
        assertTrue(end.getBoolean("over"));
        assertEquals(1, end.getInt("result"));

        Ui.advance(1200);                    // «Ещё раз»: back to the menu, which queues again
        Ui.touch(v, v.btnAgain.rect.centerX(), v.btnAgain.rect.centerY());
        assertTrue(((GameActivity) v.getContext()).isFinishing());
        // Pausing and resuming the menu after «Ещё раз» makes it start an online GameActivity at
        // once and clear OnlinePlay.requeue.
        Ui.lastMenu.pause().resume();
        assertEquals("online", Ui.nextStarted(a).getStringExtra("mode"));
        assertFalse(OnlinePlay.requeue);
    }

    @Test public void declinedTimedOutAndCancelled() throws Exception {
        Ui.tap(a.menuView, "Мультиплеер");
        Ui.tap(a.menuView, "Онлайн");
        Thread.sleep(300);
        JSONObject g = bob("queue", bobProfile());
        Ui.until(() -> OnlineSearch.found);
        Ui.draw(a.menuView);
        UiButton dec = (UiButton) Ui.get(a.menuView, "decBtn");
        Ui.touch(a.menuView, dec.rect.centerX(), dec.rect.centerY());        // «Отклонить»
        // Declining ends the search entirely: neither found nor running stays set.
        assertFalse(OnlineSearch.found || OnlineSearch.running);
        assertFalse(bob("queue", bobProfile()).has("game"));                 // Bob is told: no game
        // bob leaves the queue so the next round starts without his earlier entry.
        bob("leave", new JSONObject());

        Ui.tap(a.menuView, "Онлайн");        // this time Bob declines
        Thread.sleep(300);
        bob("queue", bobProfile());
        Ui.until(() -> OnlineSearch.found);
        // bob leaving after the match is found is what this side shows as the opponent not
        // accepting.
        bob("leave", new JSONObject());
        Ui.until(() -> { Ui.draw(a.menuView); return "Соперник не принял игру".equals(ShadowToast.getTextOfLatestToast()); });

        Ui.tap(a.menuView, "Онлайн");        // nobody comes in 30 s
        // 31 s of looper time passes the 30 s search limit; the toast then shows on a later
        // redraw.
        Ui.advance(31_000);
        Ui.until(() -> { Ui.draw(a.menuView); return "Никого не нашлось — попробуйте ещё раз".equals(ShadowToast.getTextOfLatestToast()); });

        Ui.tap(a.menuView, "Онлайн");        // tapping the clock cancels
        Ui.draw(a.menuView);
        RectF clock = (RectF) Ui.get(a.menuView, "clockRect");
        Ui.touch(a.menuView, clock.centerX(), clock.centerY());
        assertFalse(OnlineSearch.running);
        assertEquals("Поиск отменён", ShadowToast.getTextOfLatestToast());
    }

    @Test public void cancelledWhileTheQueueRequestIsOut() throws Exception {
        // bob leaves first so only the queue entry made next is on the server.
        bob("leave", new JSONObject());
        bob("queue", bobProfile());          // Bob waits; Anya's request will bring the match
        Object server = Ui.server();
        // The thread sleeps 1.5 s inside synchronized(server), so any request handling that locks
        // the same object has to wait.
        Thread busy = new Thread(() -> { synchronized (server) { try { Thread.sleep(1500); } catch (InterruptedException e) { } } });
        busy.start();                        // the server holds every request for a while
        // The short pause lets the busy thread take the lock before the search sends its request.
        Thread.sleep(100);
        Ui.tap(a.menuView, "Мультиплеер");
        Ui.tap(a.menuView, "Онлайн");
        Thread.sleep(300);
        Ui.draw(a.menuView);
        RectF clock = (RectF) Ui.get(a.menuView, "clockRect");
        Ui.touch(a.menuView, clock.centerX(), clock.centerY());   // cancelled before the answer comes
        // Once no thread named online-search is left, the held request has come back; found
        // staying false shows its late answer was ignored after the cancel.
        Ui.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("online-search")));
        assertFalse(OnlineSearch.found);
        Ui.tap(a.menuView, "Онлайн");        // a new search starts
        assertTrue(OnlineSearch.running);
    }

    void key(int k) throws Exception {
        Object v = a.menuView;
        // keyRect is private on the view, so it is called by reflection and its rectangle's centre
        // is tapped.
        java.lang.reflect.Method m = v.getClass().getDeclaredMethod("keyRect", int.class);
        m.setAccessible(true);
        RectF r = (RectF) m.invoke(v, k);
        Ui.touch(a.menuView, r.centerX(), r.centerY());
    }

    void type(String code) throws Exception {
        Ui.draw(a.menuView);                  // the keypad as it shows
        // Digits 1 to 9 map to keys 0 to 8 and 0 maps to key 10; for "2024" the taps are keys 1,
        // 10, 1, 3.
        for (char ch : code.toCharArray()) key(ch == '0' ? 10 : ch - '1');
    }

    @Test public void roomsByCode() throws Exception {
        Ui.tap(a.menuView, "Мультиплеер");
        Ui.tap(a.menuView, "По коду");
        Ui.tap(a.menuView, "Создать комнату");
        Ui.until(() -> OnlineSearch.roomCode != null);
        String code = OnlineSearch.roomCode;
        // Room codes are exactly four digits.
        assertTrue(code.matches("\\d{4}"));
        JSONObject joined = bob("room/join", bobProfile().put("code", code));
        // The player who joins a room is player 2, and learns the creator's name at once.
        assertEquals(2, joined.getInt("you"));
        assertEquals("Аня Сладкова", joined.getString("opp_name"));
        // The room creator still goes through the same found-and-accept dialog as a queue match.
        waitFoundAndAccept();
        GameView v = opened();
        assertEquals(1, v.myPiece);
        ((GameActivity) v.getContext()).onBackPressed();                   // «назад» = «В меню»: leaves
        // Backing out of the game marks it left on the server, which bob's state call reports.
        assertTrue(bob("state", new JSONObject().put("game", v.onlineGame)).getBoolean("left"));
        bob("leave", new JSONObject());

        // joining Bob's room with the keypad
        Ui.lastMenu.pause().resume();
        // bob creates the room this time, so he hosts and this side joins.
        String bobs = bob("room/create", bobProfile()).getString("code");
        Ui.tap(a.menuView, "Войти по коду");
        type(bobs);
        waitFoundAndAccept();
        // Polling his room shows bob the joiner's name.
        JSONObject host = bob("room/poll", new JSONObject().put("code", bobs));
        assertEquals("Аня Сладкова", host.getString("opp_name"));
        v = opened();
        assertEquals(2, v.myPiece);
        assertEquals(2, v.matchBoard);       // Bob hosts: his board and pieces
        assertEquals(1, v.matchPiece);
        final GameView g = v;                // Bob's last move ends it: the piece and line show here
        // Counters are read first because Settings keeps totals from earlier games.
        int losses = Settings.losses, games = Settings.onlineGames;
        // bob plays 0, 1 and 2 with piece 1 while this side taps 3 and 4, so bob completes the top
        // row on his third move.
        for (int cell : new int[]{0, 3, 1, 4, 2}) {
            if (cell == 3 || cell == 4) { GameTest.tapCell(g, cell); continue; }
            assertTrue(bob("move", new JSONObject().put("game", g.onlineGame).put("cell", cell)).getBoolean("ok"));
            Ui.until(() -> g.logic.board[cell] == 1);
        }
        // endResult is 1 although this side lost: it records the winning piece, and the loss is
        // counted in Settings.losses.
        assertEquals(1, g.endResult);
        assertArrayEquals(new int[]{0, 1, 2}, g.winLine);
        assertEquals(losses + 1, Settings.losses);
        assertEquals(games + 1, Settings.onlineGames);
        ((GameActivity) v.getContext()).onBackPressed();
        bob("leave", new JSONObject());

        // a code with no room says so and clears the entry
        Ui.lastMenu.pause().resume();
        Ui.tap(a.menuView, "Войти по коду");
        type("0000");
        Ui.until(() -> { Ui.draw(a.menuView); return "Комната не найдена — проверьте код".equals(ShadowToast.getTextOfLatestToast()); });
        // After the not-found answer the typed code is cleared to an empty entry.
        assertEquals("", Ui.get(a.menuView, "roomEntry"));
    }
}
