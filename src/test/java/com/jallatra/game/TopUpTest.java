/*
 * Tests the coin top-up screen: Shop loads packs from the server, a purchase opens a payment URL
 * in the browser, and coins are credited only once the server has marked that URL paid and the
 * screen's polling sees it. The first test also covers buying with no VK token, which fails with
 * err "vk" and a sign-in toast. The second checks that the shop deep link opens the screen only
 * when a session has been loaded into Settings.
 */
package com.jallatra.game;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The coin top-up screen against the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    /**
     * packRect is private on the view, so it is called by reflection to find where pack i is
     * drawn.
     */
    static RectF pack(MenuActivity a, int i) throws Exception {
        Object v = a.menuView;
        java.lang.reflect.Method m = v.getClass().getDeclaredMethod("packRect", int.class);
        m.setAccessible(true);
        return (RectF) m.invoke(v, i);
    }

    @Test public void buyOpensPaymentAndCreditsOnlyOncePaid() throws Exception {
        Ui.storeSession("Аня Сладкова");
        // Switching the flag off first lets the wait below show that the packs were freshly loaded
        // from the server.
        Shop.enabled = false;
        MenuActivity a = Ui.menu();
        Ui.tap(a.menuView, "Настройки");
        Ui.tap(a.menuView, "Пополнить");
        assertEquals(12, Ui.get(a.menuView, "state"));
        Ui.until(() -> Shop.enabled);        // the packs the server sends
        // Pack 1 holds 3000 coins; pack 0, bought below, credits 1000.
        assertEquals(3000, Shop.packs[1].coins);
        int coins = Settings.coins;
        RectF r = pack(a, 0);
        Ui.touch(a.menuView, r.centerX(), r.centerY());
        Ui.until(() -> !Shop.busy);
        Intent pay = Ui.nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("Открываю оплату…", ShadowToast.getTextOfLatestToast());
        // Polling runs on real time, hence the sleep; the 10 ms advance then runs anything it
        // posted to the UI thread before coins are compared.
        Thread.sleep(3500);                  // a poll passes while unpaid
        Ui.advance(10);
        assertEquals(coins, Settings.coins);
        // Payment is marked by the exact URL that was opened, so the next poll finds it paid.
        Ui.server().markPaid(pay.getDataString());
        Ui.until(() -> Settings.coins == coins + 1000);
        assertEquals("+1000 монеток! Спасибо!", ShadowToast.getTextOfLatestToast());
        a.onBackPressed();                   // leaving the screen stops the polling
        // Back from the top-up screen (state 12) returns to settings, state 3, where «Пополнить»
        // was tapped.
        assertEquals(3, Ui.get(a.menuView, "state"));

        Settings.vkToken = null;             // no token: buying asks to sign in
        // With no token Shop.buy returns null and leaves "vk" in Shop.err, which the screen turns
        // into the sign-in toast.
        assertNull(Shop.buy(0));
        assertEquals("vk", Shop.err);
        Ui.tap(a.menuView, "Пополнить");
        Ui.touch(a.menuView, r.centerX(), r.centerY());
        Ui.until(() -> "Сначала войдите через ВК".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void deepLinkOpensTheShopOnlyWhenSignedIn() throws Exception {
        MenuActivity a = Ui.menu();
        Ui.lastMenu.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jallatra://shop")));
        assertEquals(0, Ui.get(a.menuView, "state"));
        Ui.storeSession("Аня Сладкова");
        // Storing the session only writes preferences; Settings.load reads it into the running app
        // before the link is tried again.
        Settings.load(a);
        Ui.lastMenu.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jallatra://shop")));
        assertEquals(12, Ui.get(a.menuView, "state"));
        // The test ends on the shop screen without a back press, so shopPolling is cleared here
        // instead.
        Ui.set(a.menuView, "shopPolling", false);
    }
}
