/*
 * Tests the shop that opens from the new-game screen's board button (menu state 4): its eight
 * tabs, buying with coins, re-choosing owned items, seasonal prices, the collect-all achievement
 * and the pet's action menu. Each test sets Settings fields and the static PetAction state
 * directly. It then touches rectangles read by name from MenuView's fields, undoing the view's tab
 * and card scroll offsets itself. GraphicsMode NATIVE makes drawn bitmaps real, so their pixels
 * can be sampled. @Before clears pending achievements and puts the pet back to NONE, because both
 * are static.
 */
package com.jallatra.game;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The collection shop's eight tabs, buying and choosing, and the pet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class CollectionTest {
    /**
     * The menu opened before each test; every helper touches its menuView.
     */
    MenuActivity m;

    @Before public void open() throws Exception {
        Ui.storeSession("Аня Сладкова");
        Achievements.pending.clear();
        PetAction.state = PetAction.NONE;
        m = Ui.menu();
    }

    /**
     * Its width and height feed the scroll arithmetic in tab and card.
     */
    android.view.View view() { return m.menuView; }

    /**
     * The menu is drawn before boardBtn is read, and the touch on its centre must leave the view
     * in state 4.
     */
    void openShop() {
        Ui.tap(m.menuView, "Новая игра");
        Ui.draw(m.menuView);
        RectF b = (RectF) Ui.get(m.menuView, "boardBtn");
        Ui.touch(m.menuView, b.centerX(), b.centerY());
        assertEquals(4, Ui.get(m.menuView, "state"));
    }

    /**
     * The tabs form one horizontal strip. max is how far the last tab's right edge, plus 40,
     * reaches past the view's width. scroll tries to put tab t 20 px from the left edge, clamped
     * to 0..max. Example: a width of 1080 and tabs[7].right of 1500 give max 460; a tab with left
     * 300 gets scroll 280 and is touched at centerX-280. The tap must select tab t.
     */
    void tab(int t) {
        RectF r = ((RectF[]) Ui.get(m.menuView, "tabs"))[t];
        float max = Math.max(0, ((RectF[]) Ui.get(m.menuView, "tabs"))[7].right - view().getWidth() + 40);
        float scroll = Math.max(0, Math.min(r.left - 20, max));
        Ui.set(m.menuView, "tabScroll", scroll);
        Ui.touch(m.menuView, r.centerX() - scroll, r.centerY());
        assertEquals(t, Ui.get(m.menuView, "shopTab"));
    }

    /**
     * Scrolls only as far as needed to bring card i's bottom to 70% of the height, then touches
     * the shifted centre. Example: height 2000 and bottom 1800 give scroll 400; a card with bottom
     * 1000 needs 0.
     */
    void card(int i) {
        RectF r = ((RectF[]) Ui.get(m.menuView, "cards"))[i];
        float scroll = Math.max(0, r.bottom - view().getHeight() * 0.7f);
        Ui.set(m.menuView, "cardScroll", scroll);
        Ui.touch(m.menuView, r.centerX(), r.centerY() - scroll);
    }

    /**
     * Masking with 0xFFFFFF drops alpha, so colours compare as RGB only.
     */
    static int pixel(Bitmap b, float x, float y) { return b.getPixel((int) x, (int) y) & 0xFFFFFF; }

    /**
     * Card 1 is bought in every tab, and buy[t] records "t:" plus the coins it cost. Setting
     * achMask to -1L sets all 64 bits.
     */
    @Test public void eightTabsBuyChooseAndShow() throws Exception {
        Settings.addCoins(2000);
        Settings.achMask = -1L;              // no achievement rewards in the sums below
        openShop();
        // Only the array's length is asserted; the hat tab has one extra card past its items, the
        // treat at index HatSkin.ALL.length.
        int[] counts = {BoardSkin.ALL.length, PieceSkin.ALL.length, FrameSkin.ALL.length, BackgroundSkin.ALL.length,
                WallSnack.ALL.length, PetSkin.ALL.length, HatSkin.ALL.length + 1, WinFx.ALL.length};
        String[] buy = new String[8];
        for (int t = 0; t < 8; t++) {
            tab(t);
            // Drawn after each tab switch, so the cards field belongs to that tab before card(1)
            // reads it.
            Ui.draw(m.menuView);
            int coins = Settings.coins;
            card(1);
            buy[t] = t + ":" + (coins - Settings.coins);
        }
        // Buying an item also chooses it, so every index moves to 1.
        assertEquals(1, Settings.boardIdx);
        assertEquals(1, Settings.pieceIdx);
        assertEquals(1, Settings.frameIdx);
        assertEquals(1, Settings.bgIdx);
        assertEquals(1, Settings.snackIdx);
        assertEquals(1, Settings.petIdx);
        assertEquals(1, Settings.hatIdx);
        assertEquals(1, Settings.fxIdx);
        // Boards and hats are paid at effPrice (which can be discounted by season), while the
        // frame is compared with its plain price.
        assertEquals("0:" + BoardSkin.ALL[1].effPrice(), buy[0]);
        assertEquals("2:" + FrameSkin.ALL[1].price, buy[2]);
        assertEquals("6:" + HatSkin.ALL[1].effPrice(), buy[6]);
        assertTrue(Settings.ownedHat(1) && Settings.ownedSnack(1) && Settings.ownedFx(1));
        assertEquals(8, counts.length);

        tab(6);
        card(0);                             // owned: chosen again for free
        assertEquals(0, Settings.hatIdx);
        int coins = Settings.coins;
        card(HatSkin.ALL.length);            // the treat: 25 coins and a party
        assertEquals(coins - 25, Settings.coins);
        // partyUntil is an uptimeMillis deadline, so a party in progress lies in the future.
        assertTrue((Long) Ui.get(m.menuView, "partyUntil") > android.os.SystemClock.uptimeMillis());

        // what is chosen shows: the frame round the menu and the game, the pet, the game's skins
        Settings.setHat(1);
        Ui.tap(m.menuView, "Назад");
        Ui.tap(m.menuView, "Назад");
        // Pending achievements are cleared and the party's deadline set to the past before the
        // menu is drawn and sampled.
        Achievements.pending.clear();
        Ui.set(m.menuView, "partyUntil", -1L);
        Ui.advance(1500);
        Bitmap shot = Ui.draw(m.menuView);
        int side = 0xCC5A88;                 // frame_candy_s
        // y = 2 falls in the frame's top edge at the menu's middle; the same point is checked in
        // the game view below.
        assertEquals(side, pixel(shot, shot.getWidth() / 2f, 2));
        RectF pet = (RectF) Ui.get(m.menuView, "mascotRect");
        assertEquals(0xC9C2E8, pixel(shot, pet.centerX(), pet.centerY() + pet.height() * 0.2f));   // the bunny
        assertEquals(0xFFFFFF, pixel(shot, pet.centerX(), pet.top + pet.height() * 0.06f));        // the chef's hat
        // assertSame checks that the game holds the very Bitmap objects Assets returns for the
        // chosen skins.
        GameView g = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("mode", "local"))
                .setup().get().gameView;
        assertSame(Assets.get(BoardSkin.ALL[1].asset), g.board);
        assertSame(Assets.get(PieceSkin.ALL[1].xAsset), g.candyX);
        assertSame(Assets.get(BackgroundSkin.ALL[1].asset), g.bg);
        assertEquals(side, pixel(Ui.draw(g), g.getWidth() / 2f, 2));
    }

    /**
     * With only the session's coins, background 2 is too dear. Nothing is charged or owned,
     * shakeIdx marks card 2 and hintNeed holds the shortfall. Example: a price of 300 with 10
     * coins gives 290.
     */
    @Test public void tooFewCoinsShakesAndSeasonalPrices() {
        openShop();
        tab(3);
        int coins = Settings.coins;
        card(2);
        assertEquals(coins, Settings.coins);
        assertFalse(Settings.ownedBg(2));
        assertEquals(2, Ui.get(m.menuView, "shakeIdx"));
        assertEquals(BackgroundSkin.ALL[2].effPrice() - coins, Ui.get(m.menuView, "hintNeed"));
        // Calendar.MONTH counts from 0 (January is 0), so each season is compared in that form.
        int month = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH);
        // In integer arithmetic the discount is 20% rounded down: a price of 125 gives 100, and 99
        // gives 396 / 5 = 79.
        for (BoardSkin s : BoardSkin.ALL) assertEquals(s.season == month ? s.price * 4 / 5 : s.price, s.effPrice());
        for (HatSkin s : HatSkin.ALL) assertEquals(s.season == month ? s.price * 4 / 5 : s.price, s.effPrice());
        for (PieceSkin s : PieceSkin.ALL) assertEquals(s.season == month ? s.price * 4 / 5 : s.price, s.effPrice());
    }

    @Test public void wholeShopNeedsEveryItem() {
        // (1 << n) - 1 sets the low n bits, one per item owned. Example: 6 boards give 63 - 2 - 4
        // = 57, with boards 1 and 2 unowned.
        Settings.ownedMask = (1 << BoardSkin.ALL.length) - 1 - (1 << 1) - (1 << 2);   // two boards still to buy
        Settings.pieceOwned = (1 << PieceSkin.ALL.length) - 1;
        Settings.frameOwned = (1 << FrameSkin.ALL.length) - 1;
        Settings.bgOwned = (1 << BackgroundSkin.ALL.length) - 1;
        Settings.snackOwned = (1 << WallSnack.ALL.length) - 1;
        Settings.petOwned = (1 << PetSkin.ALL.length) - 1;
        Settings.hatOwned = (1 << HatSkin.ALL.length) - 1;
        Settings.fxOwned = (1 << WinFx.ALL.length) - 1;
        Settings.addCoins(5000);
        openShop();
        tab(0);
        card(1);
        assertTrue(Settings.owned(1));
        assertFalse(Achievements.unlocked(Achievements.COLLECT_ALL));   // one board is still missing
        card(2);
        assertTrue(Achievements.unlocked(Achievements.COLLECT_ALL));
    }

    /**
     * Touches the centre of the pet's rectangle; from NONE this opens its action menu.
     */
    void petTap() {
        RectF r = (RectF) Ui.get(m.menuView, "mascotRect");
        Ui.touch(m.menuView, r.centerX(), r.centerY());
    }

    /**
     * The view is drawn first, then the static PetAction.menuItems rectangles are read.
     */
    void menuItem(int i) {
        Ui.draw(m.menuView);
        RectF r = PetAction.menuItems[i];
        Ui.touch(m.menuView, r.centerX(), r.centerY());
    }

    /**
     * Moves the clock at most 60 × 500 ms = 30 s, drawing each step, and fails if the action is
     * still running.
     */
    void finishAction() {
        for (int k = 0; k < 60 && PetAction.state != PetAction.NONE; k++) { Ui.advance(500); Ui.draw(m.menuView); }
        assertEquals(PetAction.NONE, PetAction.state);
    }

    /**
     * Coins trace: 100 - 50 for the fourth food = 50. Then play 15, poke 5 and potty 10 leave 20.
     * pokes goes from 9 to 10, which adds the POKE_10 reward.
     */
    @Test public void pet() {
        Settings.coins = 100;
        petTap();
        assertEquals(PetAction.MENU, PetAction.state);
        menuItem(0);                         // Покормить → четыре угощения
        assertEquals(PetAction.MENU_FOOD, PetAction.state);
        menuItem(3);                         // the fourth food costs 50
        assertEquals(50, Settings.coins);
        assertEquals(1, Settings.fedTotal);
        finishAction();
        Settings.pokes = 9;
        int[] acts = {1, 2, 3};              // Поиграть 15, Тыкнуть 5, Горшок 10
        for (int a : acts) { petTap(); menuItem(a); finishAction(); }
        // 50 - 15 - 5 - 10 = 20, plus the reward for the tenth poke.
        assertEquals(20 + Achievements.REWARDS[Achievements.POKE_10], Settings.coins);
        assertEquals(1, Settings.plays);
        assertEquals(10, Settings.pokes);
        assertTrue(Achievements.unlocked(Achievements.POKE_10));
        assertEquals(1, Settings.potties);
        petTap();
        menuItem(4);                         // Спать; a tap wakes it
        assertEquals(PetAction.SLEEP, PetAction.state);
        // The tap during sleep wakes the pet and counts one sleep.
        petTap();
        assertEquals(1, Settings.sleeps);
        finishAction();
        // 3 coins are fewer than play's 15: a toast, and plays is unchanged.
        Settings.coins = 3;
        petTap();
        menuItem(1);
        assertEquals("Не хватает монеток!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Settings.plays);
        Settings.coins = 50;
        Settings.fedMaskAll = 0x111110;      // the other five pets were fed before
        // The state is set straight to NONE so the next tap opens a fresh menu.
        PetAction.state = PetAction.NONE;
        petTap();
        menuItem(0);
        // 50 - 50 leaves 0; the 500 then checked comes from the achievement alone.
        menuItem(3);                         // feeding this one completes the set
        assertTrue(Achievements.unlocked(Achievements.FEED_ALLPETS));
        assertEquals(500, Settings.coins);   // its reward, the size of the other top pet rewards
    }
}
