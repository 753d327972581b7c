/*
 * Drives the app under Robolectric as a person and a second phone would: signing in through VK ID,
 * posting as another player, tapping buttons and reading private view fields. Main-looper time
 * moves only when advance, until or touch run it, while network threads run in real time; until
 * bridges the two by idling the looper between real sleeps. lastMenu, lastStarted and crashHandler
 * are static and shared across tests, set by menuController and nextStartedGame. get and set reach
 * private fields through field, which also searches superclasses.
 */
package com.jallatra.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jallatra.stubs.StandIn;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: drives the app's screens as a person would, against the stand-in server. */
final class Ui {
    private Ui() {}

    static StandIn server() {
        // StandIn.get's checked exception is wrapped so callers inside lambdas and methods without
        // throws can use it.
        try { return StandIn.get(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Signs person in at the stand-in as another phone would: {access, refresh, user id}. */
    static String[] vkSession(String person) throws Exception {
        // The server signs in whoever is set as person, so this must be set before the authorize
        // request.
        server().person = person;
        // The verifier varies with the person's hash; the S256 challenge is the unpadded base64url
        // SHA-256 of its ASCII bytes.
        String verifier = "v" + person.hashCode() + "-verifier-0123456789abcdefghijklmnopq";
        String challenge = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                java.security.MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII")));
        // The authorize redirect is read, not followed; the code and device_id come from its
        // query.
        Uri back = follow(VkLogin.id() + "/authorize?response_type=code&client_id=" + VkLogin.app()
                + "&redirect_uri=x-test://cb&state=s&code_challenge=" + challenge + "&code_challenge_method=S256");
        // The code, verifier and device_id are exchanged for tokens at the token endpoint.
        JSONObject t = new JSONObject(VkLogin.post(VkLogin.id() + "/oauth2/auth", "grant_type", "authorization_code",
                "code", back.getQueryParameter("code"), "code_verifier", verifier, "client_id", VkLogin.app(),
                "device_id", back.getQueryParameter("device_id"), "redirect_uri", "x-test://cb"));
        return new String[]{t.getString("access_token"), t.getString("refresh_token"), t.getString("user_id")};
    }

    /** A VK session stored on this phone, as after an earlier sign-in. */
    static String[] storeSession(String person) throws Exception {
        String[] t = vkSession(person);
        // These keys are what the app reads on start; vkexp is far off, and commit writes
        // synchronously so the next activity sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("jallatra", 0).edit()
                .putString("vkuid", t[2]).putString("vkname", person).putString("vktoken", t[0])
                .putString("vkrefr", t[1]).putLong("vkexp", Long.MAX_VALUE / 4).commit();
        return t;
    }

    /** The browser's part: the URL's redirect, not followed. */
    static Uri follow(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With redirects off, getResponseCode returns the redirect itself and its Location header
        // stays readable.
        c.setInstanceFollowRedirects(false);
        c.getResponseCode();
        return Uri.parse(c.getHeaderField("Location"));
    }

    /** JSON POST with a token, as another player's phone. */
    static JSONObject post(String path, String token, JSONObject body) throws Exception {
        // The server's address comes from the jallatra.server system property.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("jallatra.server") + path)
                .openConnection();
        c.setDoOutput(true);
        // The token is added to the caller's body object before it is sent.
        try (OutputStream os = c.getOutputStream()) { os.write(body.put("token", token).toString().getBytes("UTF-8")); }
        // Error statuses (400 and up) are read from the error stream, so an error answer is still
        // parsed as JSON.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /**
     * Set by every menuController call; tests use it for newIntent and pause/resume on the latest
     * menu.
     */
    static ActivityController<MenuActivity> lastMenu;
    static Thread.UncaughtExceptionHandler crashHandler;

    /** Signs in through the VK gate: tap, the browser's redirect, back into the menu. */
    static void signInAtGate(MenuActivity a) throws Exception {
        // The gate button gets its rectangle in drawing, so the view is drawn, 1800 ms of looper
        // time pass, and it is drawn again before the tap.
        draw(a.menuView);
        advance(1800);
        draw(a.menuView);
        android.graphics.RectF gate = (android.graphics.RectF) get(a.menuView, "vkGateBtn");
        touch(a.menuView, gate.centerX(), gate.centerY());
        Intent browser = nextStarted(a);
        // The redirect URI is delivered as a new intent, the way the browser returns to the app.
        lastMenu.newIntent(new Intent(Intent.ACTION_VIEW, follow(browser.getDataString())));
        until(() -> Settings.vkUserId != null && a.vkAvatar() != null);
    }

    static ActivityController<MenuActivity> menuController() {
        // setup() takes the activity through create, start and resume.
        ActivityController<MenuActivity> c = lastMenu = Robolectric.buildActivity(MenuActivity.class).setup();
        // the menu's crash handler ends the process: kept for the crash test, not left on the JVM
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Blocks until the view's loading flag clears, so callers always get a loaded menu.
        until(() -> !(Boolean) get(c.get().menuView, "loading"));
        return c;
    }

    /** Starts the menu, waits for the load and, with a stored VK user, for the splash to go. */
    static MenuActivity menu() {
        MenuActivity a = menuController().get();
        draw(a.menuView);
        // 1300 ms of looper time lets the splash go when a VK user is stored.
        advance(1300);
        draw(a.menuView);
        return a;
    }

    static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the UI thread until cond holds (background threads are given real time). */
    static void until(BooleanSupplier cond) {
        // Each pass idles the main looper, checks cond, then sleeps 20 ms of real time; after 60 s
        // of real time it fails.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static Bitmap draw(View v) {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    static void png(View v, String file) throws Exception {
        // The path is relative to the working directory, so target must exist there.
        try (FileOutputStream out = new FileOutputStream("target/" + file)) {
            draw(v).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void touch(View v, float x, float y) {
        // A down and an up at the same point 50 ms apart make one tap; idling afterwards runs the
        // work it posted.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the visible button with this label. */
    static void tap(View v, String label) {
        // Null slots are skipped and the first button with an equal label is tapped; no match
        // fails the test.
        for (UiButton b : (UiButton[]) get(v, "btns"))
            if (b != null && label.equals(b.label)) { touch(v, b.rect.centerX(), b.rect.centerY()); return; }
        throw new AssertionError("no button " + label);
    }

    static String[] labels(View v) {
        UiButton[] bs = (UiButton[]) get(v, "btns");
        String[] out = new String[bs.length];
        for (int i = 0; i < bs.length; i++) out[i] = bs[i] == null ? null : bs[i].label;
        return out;
    }

    static Intent nextStarted(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    static Intent lastStarted;

    /** The next GameActivity the activity started, or null (other intents are passed over). */
    static Intent nextStartedGame(Activity a) {
        // Each started intent is removed from Robolectric's queue, so non-game intents passed over
        // here are gone for later nextStarted calls.
        for (Intent i; (i = nextStarted(a)) != null; )
            if (GameActivity.class.getName().equals(i.getComponent().getClassName())) return lastStarted = i;
        return null;
    }

    static Object get(Object o, String name) {
        try { Field f = field(o.getClass(), name); return f.get(o); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static void set(Object o, String name, Object value) {
        try { field(o.getClass(), name).set(o, value); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Walks from the class up through its superclasses, so fields declared in a base class are
     * found too.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass())
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException e) { }
        throw new NoSuchFieldException(name);
    }

    /**
     * URL-encodes s as UTF-8 for use in a query string.
     */
    static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }
}
