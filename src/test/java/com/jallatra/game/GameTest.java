/*
 * Plays games on one phone through GameActivity and the menu. Helpers build a GameView from an
 * intent, tap cells by their rectangles and force positions by writing GameLogic.board directly.
 * Cells are numbered 0–8 row by row, holding 0 for empty, 1 for X and 2 for O. endResult is 0
 * while playing, then 1 for an X win, 2 for an O win and 3 for a draw. The tests cover AI levels
 * and payouts, streak multipliers, the tournament cup, two players, the championship, the daily
 * bonus and the challenge. Settings, Champ and Challenge are static, so each test sets the fields
 * it relies on.
 */
package com.jallatra.game;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

/** Games on one phone started from the menu, their payouts, tournament, championship. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * setup() runs the activity to resumed, so the view exists before it is returned.
     */
    static GameView game(Intent it) {
        return Robolectric.buildActivity(GameActivity.class, it).setup().get().gameView;
    }

    /**
     * Touches the centre of cell i's rectangle, as a player's tap would.
     */
    static void tapCell(GameView g, int i) {
        Ui.touch(g, g.cells[i].centerX(), g.cells[i].centerY());
    }

    /** X's move: win, else block, else the centre, else the first free cell. */
    static int pick(int[] b) {
        // p = 1 looks for X's own win first and p = 2 for O's threat to block. In a line of three,
        // n == 2 with an empty cell means that cell completes it. Example: X at 0 and 1 with 2
        // empty returns 2.
        for (int p : new int[]{1, 2})
            for (int[] l : GameLogic.LINES) {
                int n = 0, free = -1;
                for (int c : l) if (b[c] == p) n++; else if (b[c] == 0) free = c;
                if (n == 2 && free >= 0) return free;
            }
        if (b[4] == 0) return 4;
        for (int i = 0; i < 9; i++) if (b[i] == 0) return i;
        // -1 only on a full board.
        return -1;
    }

    static void playToEnd(GameView g) {
        // Each pass taps X's move and then lets 800 ms pass for the computer's reply.
        while (g.endResult == 0) {
            tapCell(g, pick(g.logic.board));
            Ui.advance(800);                 // the computer answers after its pause
        }
        Ui.advance(1200);                    // the result panel slides in
    }

    /** X at 0 and 1, O at 3 and 4: X's tap on 2 wins the top row. */
    static void nearWin(GameView g) {
        // restart clears the board, and the cells are then written directly, without taking turns,
        // before X's winning tap.
        g.restart();
        int[] b = g.logic.board;
        b[0] = b[1] = 1; b[3] = b[4] = 2;
        tapCell(g, 2);
    }

    /** The computer's line: O completes 0-1-2. */
    static void lose(GameView g) {
        g.restart();
        int[] b = g.logic.board;
        // With O at 0 and 1, current set to 2, and place(2) plus afterPlace(2, 0) run, O completes
        // the top row as if the computer had moved.
        b[0] = b[1] = 2; b[3] = b[4] = 1; b[8] = 1; g.logic.current = 2;
        g.logic.place(2); g.afterPlace(2, 0);
    }

    @Test public void againstTheComputer() throws Exception {
        Ui.storeSession("Аня Сладкова");
        MenuActivity m = Ui.menu();
        Ui.tap(m.menuView, "Новая игра");
        Ui.tap(m.menuView, "Против компьютера");
        // The three labels are tapped in order and must start mode "ai" with levels 0, 1 and 2.
        String[] levels = {"Новичок — иногда зевает", "Любитель — крепкий середняк", "Профи — непобедимый"};
        Intent[] it = new Intent[3];
        for (int i = 0; i < 3; i++) {
            Ui.tap(m.menuView, levels[i]);
            it[i] = Ui.nextStarted(m);
            assertEquals("ai", it[i].getStringExtra("mode"));
            assertEquals(i, it[i].getIntExtra("level", -1));
        }
        GameView g = game(it[0]);
        // A fixed seed makes the novice's random replies the same on every run.
        g.ai.rnd.setSeed(3);
        Settings.achMask = -1L;              // no achievement rewards in the sums below
        int coins = Settings.coins;
        tapCell(g, 4);
        Ui.advance(800);
        assertEquals(2, countPieces(g));     // our X and the computer's answer
        playToEnd(g);
        assertTrue(g.endResult == 1 || g.endResult == 2 || g.endResult == 3);
        // A win pays 20, a draw 2 and a loss 0.
        int expect = g.endResult == 1 ? 20 : g.endResult == 3 ? 2 : 0;   // 10 × first win of the day
        assertEquals(expect, g.coinsAward);
        assertEquals(coins + expect + g.challengeBonus, Settings.coins);
        assertEquals(1, Settings.wins + Settings.losses + Settings.draws);
        // "Again" clears the board and endResult before the second game.
        Ui.touch(g, g.btnAgain.rect.centerX(), g.btnAgain.rect.centerY());
        assertEquals(0, g.endResult);
        assertEquals(0, countPieces(g));
        playToEnd(g);
        Ui.touch(g, g.btnMenu.rect.centerX(), g.btnMenu.rect.centerY());
        assertTrue(((GameActivity) g.getContext()).isFinishing());
    }

    static int countPieces(GameView g) {
        int n = 0;
        for (int v : g.logic.board) if (v != 0) n++;
        return n;
    }

    @Test public void payoutsByLevelDayAndStreak() throws Exception {
        Ui.storeSession("Аня Сладкова");
        Ui.menu();
        // Level 2 pays 50 for a win before multipliers, as the 150 and 75 below show.
        Intent pro = new Intent().putExtra("mode", "ai").putExtra("level", 2);
        GameView g = game(pro);
        Settings.winStreak = 2;
        nearWin(g);                          // 50 × 2 (first win today) × 1.5 (3 in a row) = ×3
        assertEquals(150, g.coinsAward);
        assertTrue(Achievements.pending.contains(Achievements.FIRST_WIN));
        nearWin(g);                          // 4 in a row: ×1.5
        assertEquals(75, g.coinsAward);
        Settings.lastWinDay = 0;             // a new day, and 5 in a row: 2 × 2 = 4, capped at ×3
        nearWin(g);
        assertEquals(150, g.coinsAward);
        lose(g);                             // a loss resets the streak
        assertEquals(0, Settings.winStreak);
        nearWin(g);
        // After the loss the streak starts again at 1 and today's double was already paid, so the
        // base 50 is left.
        assertEquals(50, g.coinsAward);
        GameView amateur = game(new Intent().putExtra("mode", "ai").putExtra("level", 1));
        nearWin(amateur);                    // 2 in a row, already paid double today
        assertEquals(25, amateur.coinsAward);
    }

    @Test public void quickPlayRepeatsTheLastModeAndTheTournamentPaysTheCup() throws Exception {
        Ui.storeSession("Аня Сладкова");
        MenuActivity m = Ui.menu();
        Ui.tap(m.menuView, "Новая игра");
        Ui.tap(m.menuView, "Против компьютера");
        Ui.tap(m.menuView, "Профи — непобедимый");
        Ui.nextStarted(m);
        Ui.tap(m.menuView, "Назад");
        // Quick play repeats the last choice, which was the pro level (2).
        Ui.tap(m.menuView, "Играть");
        Intent again = Ui.nextStarted(m);
        assertEquals(2, again.getIntExtra("level", -1));

        // The tournament start is remembered as lastMode, so quick play starts a tournament game
        // afterwards.
        Ui.tap(m.menuView, "Турнир");
        Intent tour = Ui.nextStarted(m);
        assertTrue(tour.getBooleanExtra("tournament", false));
        assertEquals("tournament", Settings.lastMode);
        GameView g = game(tour);
        // tourWins of 4 makes the next win the fifth.
        Settings.tourWins = 4;
        Settings.achMask = -1L;
        int coins = Settings.coins;
        nearWin(g);                          // fifth win in a row: the weekly cup and +150
        assertEquals(1, Settings.tourCups);
        assertEquals(0, Settings.tourWins);
        // The cup's 150 comes on top of the game's award and the challenge bonus.
        assertEquals(coins + g.coinsAward + g.challengeBonus + 150, Settings.coins);
        nearWin(g);
        assertEquals(1, Settings.tourWins);
        lose(g);                             // a loss resets the series
        assertEquals(0, Settings.tourWins);
        Ui.tap(m.menuView, "Играть");
        assertTrue(Ui.nextStarted(m).getBooleanExtra("tournament", false));
    }

    @Test public void twoPlayersOnOnePhone() throws Exception {
        Ui.storeSession("Аня Сладкова");
        MenuActivity m = Ui.menu();
        Ui.tap(m.menuView, "Новая игра");
        Ui.tap(m.menuView, "Вдвоём — один телефон");
        Ui.tap(m.menuView, "Быстрая игра");
        Intent it = Ui.nextStarted(m);
        assertEquals("local", it.getStringExtra("mode"));
        GameView g = game(it);
        // Trace: X 0, O 3, X 1, O 4, X 2 completes the top row for X.
        for (int c : new int[]{0, 3, 1, 4, 2}) tapCell(g, c);   // X, O, X, O, X
        assertArrayEquals(new int[]{1, 1, 1, 2, 2, 0, 0, 0, 0}, g.logic.board);
        assertEquals(1, g.endResult);
        assertEquals(1, Settings.localW1);
        Ui.advance(1200);
        Ui.touch(g, g.btnAgain.rect.centerX(), g.btnAgain.rect.centerY());
        // The rematch starts with X at 4, so O is to move.
        tapCell(g, 4);
        tapCell(g, 4);                       // a taken cell: still O's turn
        assertEquals(2, g.logic.current);
        // O 0, X 1, O 3, X 2, O 6: O completes the column 0-3-6, while X's 4, 1 and 2 form no
        // line.
        for (int c : new int[]{0, 1, 3, 2, 6}) tapCell(g, c);    // O takes the left column
        assertEquals(2, g.endResult);
        assertEquals(1, g.scoreX);
        assertEquals(1, g.scoreO);
        // localW2 is cleared and read back by Settings.load, which shows the O win was saved.
        Settings.localW2 = 0;
        Settings.load(m);
        assertEquals(1, Settings.localW2);
    }

    @Test public void championship() throws Exception {
        Ui.storeSession("Аня Сладкова");
        Settings.champData = "";
        Champ.loaded = false; Champ.active = false;
        // Only slots 0 and 1 are on at first; the right edge of a row toggles that slot.
        Champ.slotOn = new boolean[]{true, true, false, false};
        Champ.names = Champ.DEF_NAMES.clone();
        MenuActivity m = Ui.menu();
        Ui.tap(m.menuView, "Новая игра");
        Ui.tap(m.menuView, "Вдвоём — один телефон");
        Ui.tap(m.menuView, "Чемпионат");
        assertEquals("Аня Сладкова", Champ.names[0]);
        Ui.draw(m.menuView);
        android.graphics.RectF[] rows = (android.graphics.RectF[]) Ui.get(m.menuView, "champRow");
        android.graphics.RectF[] ava = (android.graphics.RectF[]) Ui.get(m.menuView, "champAva");
        android.graphics.RectF[] txt = (android.graphics.RectF[]) Ui.get(m.menuView, "champTxt");
        // Switching on slot 2 gives three players. Slot 0 can then go off, but switching off slot
        // 1 would leave one, so that tap is refused.
        Ui.touch(m.menuView, rows[2].right - 4, rows[2].centerY());    // third player takes part
        assertTrue(Champ.slotOn[2]);
        Ui.touch(m.menuView, rows[0].right - 4, rows[0].centerY());
        Ui.touch(m.menuView, rows[1].right - 4, rows[1].centerY());    // two must stay
        assertArrayEquals(new boolean[]{false, true, true, false}, Champ.slotOn);
        // Slot 0 is switched back on before the avatar and name taps.
        Ui.touch(m.menuView, rows[0].right - 4, rows[0].centerY());
        Ui.touch(m.menuView, ava[1].centerX(), ava[1].centerY());
        // The tap on the avatar moved player 1's avatar to 2.
        assertEquals(2, Champ.avatars[1]);
        Ui.touch(m.menuView, txt[1].centerX(), txt[1].centerY());
        // A name of only spaces is refused and the default stays.
        rename("   ");                       // an empty name is not saved
        assertEquals("Игрок 2", Champ.names[1]);
        Ui.touch(m.menuView, txt[1].centerX(), txt[1].centerY());
        rename("Боря");
        assertEquals("Боря", Champ.names[1]);

        Ui.tap(m.menuView, "Начать чемпионат");
        // Three players give three pairs.
        assertEquals(3, Champ.pairs.length);   // three players, each with each
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        // Once started, both taps are ignored: no new rename dialog opens and the slots are
        // unchanged.
        Ui.touch(m.menuView, txt[1].centerX(), txt[1].centerY());      // the running table: no rename,
        Ui.touch(m.menuView, rows[2].right - 4, rows[2].centerY());    // no one turned off
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertArrayEquals(new boolean[]{true, true, true, false}, Champ.slotOn);
        int[] results = {1, 3, 2};             // X wins, a draw, O wins
        for (int k = 0; k < 3; k++) {
            Ui.tap(m.menuView, "Играть матч");
            GameView g = game(Ui.nextStarted(m));
            assertEquals(Champ.names[Champ.pairs[k][0]], g.champA);
            // The draw sequence leaves X on 0, 2, 3, 7 and 8 and O on 1, 4, 5 and 6, with no line
            // of three. The O-win sequence ends with O on 3, 4 and 5.
            int[] moves = results[k] == 1 ? new int[]{0, 3, 1, 4, 2}
                    : results[k] == 2 ? new int[]{0, 3, 1, 4, 8, 5}
                    : new int[]{0, 4, 8, 1, 7, 6, 2, 5, 3};
            for (int c : moves) tapCell(g, c);
            assertEquals(results[k], g.endResult);
            // Pausing and resuming the menu stands for returning from the match.
            Ui.lastMenu.pause().resume();    // back in the menu
        }
        // Champ.results stores 1 for an X win, 0 for a draw and 2 for an O win, unlike endResult's
        // 3 for a draw.
        assertArrayEquals(new int[]{1, 0, 2}, Champ.results);
        int[] first = Champ.score(0);
        assertEquals(4, first[0]);           // a win and a draw: 3 + 1
        assertEquals(0, Champ.leader());
        // The save and the reset of the loaded state make ensure() read the table back, including
        // a blank name.
        Champ.names[3] = "";                 // a blank last name, saved and read back at the next start
        Champ.save();
        Champ.loaded = false; Champ.active = false; Champ.results = null;
        Champ.ensure();
        assertTrue(Champ.active);
        assertArrayEquals(new int[]{1, 0, 2}, Champ.results);
        // While a championship is active the first label offers a new one, and tapping it ends the
        // current one.
        assertEquals("Новый чемпионат", Ui.labels(m.menuView)[0]);
        Ui.tap(m.menuView, "Новый чемпионат");
        assertFalse(Champ.active);
    }

    static void rename(String name) {
        // The rename dialog's custom view is the EditText. The positive button saves, and 10 ms
        // pass before the name is checked.
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText et = (EditText) ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d)).getView();
        et.setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.advance(10);
    }

    @Test public void dailyBonusAndChallenge() throws Exception {
        Ui.storeSession("Аня Сладкова");
        MenuActivity m = Ui.menu();
        // The first menu of the day pays day 1 of the series, +10; a second menu the same day pays
        // 0.
        assertEquals(10, Settings.coins);    // day 1 of the series: +10
        assertEquals(10, Ui.get(m.menuView, "dailyBonus"));
        MenuActivity again = Ui.menu();      // the same day: no second bonus
        assertEquals(0, Ui.get(again.menuView, "dailyBonus"));
        assertEquals(10, Settings.coins);

        Challenge.ensure();
        // The challenge of the day fixes the AI level, whether a draw or a win is needed, and the
        // first-move condition.
        int i = Challenge.index();
        GameView g = game(new Intent().putExtra("mode", "ai").putExtra("level", Challenge.LVL[i]));
        g.ai.rnd.setSeed(1);
        int[] b = g.logic.board;
        if (Challenge.NEED_DRAW[i]) {        // one move short of a draw, X to move
            // Four X and four O with 8 empty; X at 8 fills the board with no line, which is a
            // draw.
            int[] pre = {1, 2, 1, 1, 2, 2, 2, 1, 0};
            System.arraycopy(pre, 0, b, 0, 9);
            g.firstMoveIdx = 0;
            tapCell(g, 8);
        } else {                             // X wins on the diagonal in five pieces, from the corner
            b[0] = b[4] = 1; b[1] = b[2] = 2;
            // firstMoveIdx is set to meet the day's condition: 1 (an edge) for C_EDGE, 4 for
            // C_CENTER, otherwise 0 (a corner).
            g.firstMoveIdx = Challenge.COND[i] == Challenge.C_EDGE ? 1 : Challenge.COND[i] == Challenge.C_CENTER ? 4 : 0;
            // X at 0 and 4 plus the tap on 8 completes the 0-4-8 diagonal.
            tapCell(g, 8);
        }
        // A completed challenge pays Challenge.reward() and marks the day's challenge done.
        assertEquals(Challenge.reward(), g.challengeBonus);
        assertTrue(Settings.challengeDone);
    }
}
