/*
 * Robolectric tests that drive MenuActivity through the Ui helpers against the Ui test server.
 * They cover VK sign-in at the gate (including a rejected redirect and token renewal), profile
 * achievements and the avatar frame shop, cloud save upload and restore in both directions,
 * sign-out and account deletion with the server down and up, and the crash handler saving and
 * sending a report. Every test starts from the @Before reset. The static helpers frame, profileOut
 * and clickLatest wrap touch and dialog steps used more than once.
 */
package com.jallatra.game;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** VK sign-in, the profile, cloud save, signing out, deleting the account, crash reports. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Prepares the Ui test server. CloudSave's private lastPush is set back to 0 through
     * reflection, so push timing from one test does not carry into the next.
     */
    @Before public void fresh() throws Exception {
        Ui.server();
        java.lang.reflect.Field f = CloudSave.class.getDeclaredField("lastPush");
        f.setAccessible(true);
        f.set(null, 0L);
    }

    @Test public void signInThroughTheGate() throws Exception {
        Ui.server().person = "Вера Ирискина";
        MenuActivity a = Ui.menuController().get();
        // a redirect whose state is not ours signs nobody in
        a.vkTap();
        // vkTap opens the VK page; following that intent at the test server yields the redirect
        // URI the browser would deliver.
        Uri back = Ui.follow(Ui.nextStarted(a).getDataString());
        // Inserting x into the state value makes it mismatch the stored state, so handle drops the
        // redirect and vkUserId stays null.
        Ui.lastMenu.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse(back.toString().replace("state=", "state=x"))));
        Ui.advance(100);
        assertNull(Settings.vkUserId);

        Ui.signInAtGate(a);
        assertEquals("Вера Ирискина", Settings.vkName);
        assertEquals("Вера Ирискина", Settings.profileName);
        assertNotNull(a.vkAvatar());
        Ui.draw(a.menuView);
        Ui.advance(1300);
        Ui.draw(a.menuView);
        assertTrue((Boolean) Ui.get(a.menuView, "splashAnchored"));   // the gate opened
        // An expiry of 0 forces ensureToken onto the refresh path; the new token must differ from
        // the old one and still be accepted by /api/load.
        Settings.vkTokenExp = 0;                                       // an expired token is renewed
        String old = Settings.vkToken;
        String renewed = VkLogin.ensureToken();
        assertNotEquals(old, renewed);
        assertTrue(Ui.post("/api/load", renewed, new JSONObject()).getBoolean("ok"));
    }

    @Test public void withoutAppIdTheToastTellsSo() {
        // clearProperty returns the old value, which finally restores for the other tests. Without
        // an app id, vkTap starts no activity and shows a toast instead.
        String app = System.clearProperty("jallatra.vk.app");
        try {
            MenuActivity a = Ui.menuController().get();
            a.vkTap();
            assertNull(Ui.nextStarted(a));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Создайте приложение"));
        } finally {
            System.setProperty("jallatra.vk.app", app);
        }
    }

    @Test public void profileAchievementsAndAvatarFrames() throws Exception {
        Ui.storeSession("Аня Сладкова");
        MenuActivity a = Ui.menu();
        RectF pill = (RectF) Ui.get(a.menuView, "profPill");
        Ui.touch(a.menuView, pill.centerX(), pill.centerY());
        assertEquals(8, Ui.get(a.menuView, "state"));
        Ui.tap(a.menuView, "Достижения");
        assertEquals(5, Ui.get(a.menuView, "state"));
        long t = android.os.SystemClock.uptimeMillis();
        android.view.View v = a.menuView;
        // Dragging up from y = 600 to y = 300 must scroll the achievements list, making achScroll
        // positive.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 300, 0));
        assertTrue((Float) Ui.get(a.menuView, "achScroll") > 0);
        a.onBackPressed();
        assertEquals(8, Ui.get(a.menuView, "state"));

        Ui.tap(a.menuView, "Рамки");
        Ui.draw(a.menuView);
        // With 600 coins, frame 1 costs 500 and leaves 100. With 100 online wins, frame 12's
        // requirement is met but frame 13's (500 wins) is not.
        Settings.coins = 600;
        Settings.onlineWins = 100;
        frame(a, 1);                         // Карамелька: bought for 500
        assertTrue(AvaFrame.owned(1));
        assertEquals(100, Settings.coins);
        frame(a, 12);                        // Леденец: earned by 100 online wins
        assertTrue(AvaFrame.owned(12));
        assertEquals(12, Settings.avaIdx);
        frame(a, 13);                        // Серебро needs 500
        assertFalse(AvaFrame.owned(13));
        assertEquals("Нужно онлайн-побед: 500 (сейчас 100)", ShadowToast.getTextOfLatestToast());
        // With 100 coins left, frame 2 is refused for lack of coins.
        frame(a, 2);
        assertEquals("Не хватает монет", ShadowToast.getTextOfLatestToast());
        // Tapping a frame the player already owns wears it again without charging.
        frame(a, 1);                         // owned: worn again
        assertEquals(1, Settings.avaIdx);
    }

    static void frame(MenuActivity a, int i) {
        RectF card = ((RectF[]) Ui.get(a.menuView, "frameCard"))[i];
        int h = ((android.view.View) a.menuView).getHeight();
        // Scrolls so the card centre sits at 30% of the view height, then taps with a 24.5% offset
        // minus the scroll. For h = 1000 and a card centre at 800, scroll is 500 and the tap lands
        // at y = 545.
        float scroll = Math.max(0, card.centerY() - h * 0.3f);
        Ui.set(a.menuView, "frameScroll", scroll);
        Ui.touch(a.menuView, card.centerX(), card.centerY() + h * 0.245f - scroll);
    }

    @Test public void cloudSaveUploadsAndRestores() throws Exception {
        Ui.storeSession("Гена Зефиров");
        MenuActivity a = Ui.menu();
        // A fresh install holds 10 coins (asserted below), so adding 500 makes the uploaded save
        // show 510.
        Settings.addCoins(500);
        Settings.claimAvaFrame(AvaFrame.ALL.length);     // the last frame is worn
        Ui.lastMenu.pause();                 // leaving the menu uploads
        Ui.until(() -> String.valueOf(Ui.server().savedData("Гена Зефиров")).contains("\"coins\":510"));

        // a new phone: nothing stored; signing in restores the cloud's progress
        RuntimeEnvironment.getApplication().getSharedPreferences("jallatra", 0).edit().clear().commit();
        Ui.server().person = "Гена Зефиров";
        MenuActivity b = Ui.menuController().get();
        assertEquals(10, Settings.coins);
        Ui.signInAtGate(b);
        // Restoring happens in the background, so the test polls until the coins arrive.
        Ui.until(() -> Settings.coins == 510);
        Ui.until(() -> "Прогресс восстановлен из облака".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AvaFrame.ALL.length, Settings.avaIdx);

        // a phone ahead of the cloud uploads its own progress instead
        String[] t = Ui.vkSession("Дина Пастилова");
        Ui.post("/api/save", t[0], new JSONObject().put("data", new JSONObject().put("coins", 1).put("coinsTotal", 1)));
        RuntimeEnvironment.getApplication().getSharedPreferences("jallatra", 0).edit().clear().commit();
        // The in-memory user id is cleared together with the stored preferences.
        Settings.vkUserId = null;
        MenuActivity c = Ui.menuController().get();
        Settings.addCoins(90);
        Ui.signInAtGate(c);
        Ui.until(() -> String.valueOf(Ui.server().savedData("Дина Пастилова")).contains("\"coins\":100"));
    }

    @Test public void signOutAndDeleteAccount() throws Exception {
        Ui.storeSession("Аня Сладкова");
        MenuActivity a = Ui.menu();
        profileOut(a);
        clickLatest(DialogInterface.BUTTON_POSITIVE);        // «Выйти»
        assertNull(Settings.vkUserId);
        assertFalse((Boolean) Ui.get(a.menuView, "splashAnchored"));
        assertEquals("Вы вышли из ВК", ShadowToast.getTextOfLatestToast());

        String[] t = Ui.storeSession("Боря Мармеладов");
        Ui.post("/api/save", t[0], new JSONObject().put("data", new JSONObject().put("coins", 5)));
        a = Ui.menu();
        // With the server stopped, deletion fails: the toast reports no connection and the session
        // stays.
        Ui.server().stop();                  // out of reach: the session stays
        profileOut(a);
        clickLatest(DialogInterface.BUTTON_NEUTRAL);         // «Удалить аккаунт…»
        clickLatest(DialogInterface.BUTTON_POSITIVE);        // «Удалить»
        Ui.until(() -> "Нет связи — попробуйте позже".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(Settings.vkUserId);

        // The session and save are stored again, and the deletion is retried. This time both the
        // cloud data and the local user id must disappear.
        t = Ui.storeSession("Боря Мармеладов");
        Ui.post("/api/save", t[0], new JSONObject().put("data", new JSONObject().put("coins", 5)));
        a = Ui.menu();
        profileOut(a);
        clickLatest(DialogInterface.BUTTON_NEUTRAL);
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        Ui.until(() -> Settings.vkUserId == null);
        assertNull(Ui.server().savedData("Боря Мармеладов"));
        assertEquals("Аккаунт и облачные данные удалены", ShadowToast.getTextOfLatestToast());
    }

    static void profileOut(MenuActivity a) {
        RectF pill = (RectF) Ui.get(a.menuView, "profPill");
        Ui.touch(a.menuView, pill.centerX(), pill.centerY());
        Ui.draw(a.menuView);
        RectF out = (RectF) Ui.get(a.menuView, "profOutBtn");
        Ui.touch(a.menuView, out.centerX(), out.centerY());
    }

    static void clickLatest(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Ui.advance(10);
    }

    @Test public void crashReportIsKeptAndSent() throws Exception {
        MenuActivity a = Ui.menuController().get();
        Thread.UncaughtExceptionHandler h = Ui.crashHandler;
        SecurityManager old = System.getSecurityManager();
        // The manager allows everything except exit, so the handler's process exit becomes a
        // SecurityException that reports the exit status.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            h.uncaughtException(new Thread("worker"), new IllegalStateException("крендель сломался"));
            fail("the handler ends the process");
        } catch (SecurityException e) {
            assertEquals("exit 2", e.getMessage());
        } finally {
            // The previous manager is restored even if the assertions fail.
            System.setSecurityManager(old);
        }
        // The handler must have written crash.txt starting with "FATAL", the thread name and a
        // newline, and must also have sent the message to the server.
        String kept = new String(Files.readAllBytes(new File(a.getFilesDir(), "crash.txt").toPath()), "UTF-8");
        assertTrue(kept.startsWith("FATAL worker\n"));
        assertTrue(kept.contains("крендель сломался"));
        assertTrue(Ui.server().crashReports.stream().anyMatch(r -> r.contains("крендель сломался")));
    }
}
