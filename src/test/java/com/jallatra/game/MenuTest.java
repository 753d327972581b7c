/*
 * Checks the menu screen under Robolectric by tapping its labelled buttons and reading the view's
 * private fields (state, btns, rectangles) by reflection through Ui. The first test stores no VK
 * session, so the sign-in gate must keep the menu locked. The other two store a session with
 * Ui.storeSession before Ui.menu builds the activity, so the splash leaves and the buttons
 * respond. Settings is shared static state, so the settings test checks both the live labels and
 * what a second activity reads back from preferences.
 */
package com.jallatra.game;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start with its VK gate, menu navigation with the back key, settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Ui.server() starts the local server before the activity is built so the load can finish;
     * with no stored session the gate must stay up.
     */
    @Test public void startLoadsEverythingAndHoldsTheVkGate() {
        Ui.server();
        MenuActivity a = Ui.menuController().get();
        assertTrue(Assets.loaded());
        assertNotNull(Assets.font);
        assertNotNull(Assets.get("act_pet_owl_potty_f4"));
        Ui.draw(a.menuView);
        // Five seconds of looper time is far past the 1300 ms Ui.menu waits for the splash, so a
        // splash still anchored here stays for lack of a user, not for timing.
        Ui.advance(5000);
        Ui.draw(a.menuView);
        // no VK user: the splash stays, with the sign-in button, and menu buttons do nothing
        assertFalse((Boolean) Ui.get(a.menuView, "splashAnchored"));
        assertFalse(((RectF) Ui.get(a.menuView, "vkGateBtn")).isEmpty());
        // State 0 is the main menu; a gated tap on «Настройки» must leave it at 0.
        Ui.tap(a.menuView, "Настройки");
        assertEquals(0, Ui.get(a.menuView, "state"));
    }

    @Test public void navigationAndBackKey() throws Exception {
        Ui.storeSession("Аня Сладкова");
        MenuActivity a = Ui.menu();
        // btns always has five slots; empty slots are null and labels reports them as null, so the
        // main menu fills only the first three.
        assertArrayEquals(new String[]{"Новая игра", "Мультиплеер", "Настройки", null, null}, Ui.labels(a.menuView));
        Ui.tap(a.menuView, "Новая игра");
        assertArrayEquals(new String[]{"Играть", "Турнир", "Вдвоём — один телефон", "Против компьютера", "Назад"},
                Ui.labels(a.menuView));
        Ui.tap(a.menuView, "Против компьютера");
        // Picking the computer opponent swaps the buttons for levels, so slot 2 now holds a level
        // label.
        assertEquals("Профи — непобедимый", Ui.labels(a.menuView)[2]);
        a.onBackPressed();                  // уровни → выбор игры
        assertEquals("Турнир", Ui.labels(a.menuView)[1]);
        Ui.tap(a.menuView, "Назад");
        Ui.tap(a.menuView, "Мультиплеер");
        assertArrayEquals(new String[]{"Онлайн", "По коду", "По Bluetooth", "Назад", null}, Ui.labels(a.menuView));
        Ui.tap(a.menuView, "По Bluetooth");
        // This option only starts BluetoothActivity; the intent is read from Robolectric's record
        // of started activities.
        assertEquals(BluetoothActivity.class.getName(), Ui.nextStarted(a).getComponent().getClassName());
        a.onBackPressed();                  // мультиплеер → главное
        assertEquals(0, Ui.get(a.menuView, "state"));
        // Back from a submenu returns to state 0 without finishing; only a back press while
        // already in state 0 finishes the activity.
        assertFalse(a.isFinishing());
        a.onBackPressed();                  // из главного — выход
        assertTrue(a.isFinishing());
    }

    @Test public void settingsToggleSurviveRestartAndOpenPrivacy() throws Exception {
        Ui.storeSession("Аня Сладкова");
        MenuActivity a = Ui.menu();
        Ui.tap(a.menuView, "Настройки");
        assertArrayEquals(new String[]{"Звук: вкл", "Вибрация: вкл", "Живые обои: вкл", "Пополнить", "Назад"},
                Ui.labels(a.menuView));
        // Each tap flips one setting and relabels that same slot, so all three read «выкл»
        // afterwards.
        Ui.tap(a.menuView, "Звук: вкл");
        Ui.tap(a.menuView, "Вибрация: вкл");
        Ui.tap(a.menuView, "Живые обои: вкл");
        assertArrayEquals(new String[]{"Звук: выкл", "Вибрация: выкл", "Живые обои: выкл", "Пополнить", "Назад"},
                Ui.labels(a.menuView));
        // privRect gets its bounds while drawing, so the view is drawn before the rectangle is
        // read.
        Ui.draw(a.menuView);
        RectF priv = (RectF) Ui.get(a.menuView, "privRect");
        Ui.touch(a.menuView, priv.centerX(), priv.centerY());
        Intent web = Ui.nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().endsWith("/privacy.html"));

        Settings.sound = true;              // forget the memory copy: the prefs must hold it
        MenuActivity b = Ui.menu();
        Ui.tap(b.menuView, "Настройки");
        assertEquals("Звук: выкл", Ui.labels(b.menuView)[0]);
        assertEquals("Живые обои: выкл", Ui.labels(b.menuView)[2]);
    }
}
