/*
 * Signs the player in with VK ID using the OAuth authorization-code flow with PKCE. start() makes
 * a random verifier and state, stores them in Settings and opens the authorize page in a browser.
 * handle() takes the redirect, checks the state against the stored one, then on a background
 * thread exchanges the code for tokens, reads the profile, saves the avatar, updates Settings and
 * pulls the cloud save. ensureToken() hands out the stored access token, renewing it with the
 * refresh token once it expires. post() is the shared form POST behind every VK call, and all flow
 * state lives in Settings, so start must run before handle.
 */
package com.jallatra.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Вход через VK ID: OAuth 2.1 с PKCE. Страница входа открывается в браузере, VK возвращает
 * в игру диплинк REDIRECT с code, state и device_id; code меняется на токены.
 */
final class VkLogin {
    /** Диплинк возврата из VK ID (схема объявлена в манифесте у MenuActivity). */
    static final String REDIRECT = "jallatra-vk://auth";

    /**
     * One generator serves verifiers, state values and the extra state sent with each token
     * request.
     */
    private static final SecureRandom rnd = new SecureRandom();

    private VkLogin() {}

    /** Адрес VK ID. */
    static String id() { return System.getProperty("jallatra.vk", "https://id.vk.ru"); }

    /** ID приложения VK. */
    static String app() { return System.getProperty("jallatra.vk.app", "YOUR_VK_APP_ID"); }

    /** Вписан ли ID приложения VK. */
    static boolean ready() { return !"YOUR_VK_APP_ID".equals(app()); }

    /** Открывает страницу входа VK ID в браузере; verifier и state запоминаются. */
    static void start(Activity a) {
        // 48 random bytes encode to a 64-character base64url verifier (48 × 4 / 3), inside PKCE's
        // 43–128 range; 24 bytes give a 32-character state.
        String verifier = random(48), state = random(24);
        // Stored before the browser opens, so handle can check the state and send the verifier
        // when the redirect comes back.
        Settings.setVkFlow(verifier, state);
        String url = id() + "/authorize?response_type=code"
                + "&client_id=" + enc(app())
                + "&redirect_uri=" + enc(REDIRECT)
                + "&state=" + enc(state)
                + "&code_challenge=" + enc(challenge(verifier))
                + "&code_challenge_method=S256"
                + "&scope=" + enc("vkid.personal_info");
        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Возврат из VK ID: проверяет state, меняет code на токены и читает профиль (в фоне). */
    static void handle(final Activity a, Uri uri) {
        // Ignores any URI that is not a VK return, such as a launch with no data.
        if (uri == null || !uri.toString().startsWith(REDIRECT)) return;
        final String code = uri.getQueryParameter("code");
        final String device = uri.getQueryParameter("device_id");
        String state = uri.getQueryParameter("state");
        // A missing code, or a state that differs from the stored one, is dropped, so a foreign or
        // replayed redirect signs nobody in.
        if (code == null || state == null || !state.equals(Settings.vkState)) {
            android.util.Log.w("JallaTra", "vk: чужой или устаревший ответ входа");
            return;
        }
        final String verifier = Settings.vkVerifier;
        // The flow is cleared once the verifier is read, so a second delivery of the same redirect
        // no longer matches the state.
        Settings.setVkFlow(null, null);
        final File avaFile = new File(a.getFilesDir(), "vk_avatar.png");
        // Network work runs off the calling thread; any failure below is only logged.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The code is exchanged together with the verifier and the device_id from the
                    // redirect; post leaves out a null device_id.
                    JSONObject t = new JSONObject(post(id() + "/oauth2/auth",
                            "grant_type", "authorization_code", "code", code,
                            "code_verifier", verifier, "client_id", app(),
                            "device_id", device, "redirect_uri", REDIRECT, "state", random(24)));
                    // post returns error bodies too, so a reply without access_token is turned
                    // into an exception here and logged.
                    if (!t.has("access_token")) throw new IOException("vk: " + t.optString("error"));
                    // A missing refresh token is stored as null, and expires_in defaults to 3600
                    // when absent.
                    Settings.setVkTokens(t.getString("access_token"), t.optString("refresh_token", null),
                            t.optLong("expires_in", 3600), device);
                    JSONObject r = new JSONObject(post(id() + "/oauth2/user_info",
                            "client_id", app(), "access_token", t.getString("access_token")));
                    // The profile may be wrapped in a "user" object or sit at the top level.
                    JSONObject user = r.has("user") ? r.getJSONObject("user") : r;
                    // First and last name are joined and trimmed; if both are empty, the name is
                    // stored as null.
                    String name = (user.optString("first_name", "") + " "
                            + user.optString("last_name", "")).trim();
                    String ava = user.optString("avatar", "");
                    String path = null;
                    // If the avatar download or write fails, the partial file is deleted and the
                    // path stays null, while the URL is still stored.
                    if (!ava.isEmpty()) {
                        try (OutputStream out = new FileOutputStream(avaFile)) {
                            out.write(Net.getBytes(ava, 8000));
                            path = avaFile.getAbsolutePath();
                        } catch (IOException e) { avaFile.delete(); }
                    }
                    // user_id comes from the profile, else from the token response, else "".
                    String uid = user.optString("user_id", t.optString("user_id", ""));
                    Settings.setVk(name.isEmpty() ? null : name, uid, path, ava);
                    // Only a MenuActivity is redrawn with the new profile.
                    if (a instanceof MenuActivity) ((MenuActivity) a).refreshMenu();
                    CloudSave.pull(a);
                } catch (Throwable e) {
                    android.util.Log.w("JallaTra", "vk login: " + e);
                }
            }
        }, "vk-login").start();
    }

    /** Действующий access token (продлевается refresh-токеном), null — входа нет. */
    static synchronized String ensureToken() {
        // The method is synchronized, so concurrent callers cannot start two refreshes at once. It
        // returns null when signed out, and returns the stored token while the current time in
        // milliseconds is before vkTokenExp.
        if (Settings.vkToken == null) return null;
        if (System.currentTimeMillis() < Settings.vkTokenExp) return Settings.vkToken;
        // An expired token with no refresh token means the player must sign in again.
        if (Settings.vkRefresh == null) return null;
        try {
            JSONObject t = new JSONObject(post(id() + "/oauth2/auth",
                    "grant_type", "refresh_token", "refresh_token", Settings.vkRefresh,
                    "client_id", app(), "device_id", Settings.vkDeviceId, "state", random(24)));
            // A refused refresh leaves Settings unchanged and returns null.
            if (!t.has("access_token")) return null;
            Settings.setVkTokens(t.getString("access_token"),
                    t.optString("refresh_token", Settings.vkRefresh), t.optLong("expires_in", 3600),
                    Settings.vkDeviceId);
            return Settings.vkToken;
        } catch (Exception e) {
            android.util.Log.w("JallaTra", "vk refresh: " + e);
            return null;
        }
    }

    /** POST формы (имя, значение, имя, значение…); тело ответа, в том числе при ошибке HTTP. */
    static String post(String url, String... nv) throws IOException {
        StringBuilder body = new StringBuilder();
        // Builds the form body from name/value pairs; pairs with a null value are skipped and an
        // unpaired trailing name is ignored. For example, ("a","1","b",null,"c") gives "a=1".
        for (int i = 0; i + 1 < nv.length; i += 2) {
            if (nv[i + 1] == null) continue;
            if (body.length() > 0) body.append('&');
            body.append(enc(nv[i])).append('=').append(enc(nv[i + 1]));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); }
            InputStream in;
            // getInputStream throws on an HTTP error status, so the error stream is read instead
            // and the caller can parse the error body.
            try { in = c.getInputStream(); } catch (IOException e) { in = c.getErrorStream(); }
            // The error stream is null when there is no body, which becomes an IOException
            // carrying the status code.
            if (in == null) throw new IOException("vk: пустой ответ " + c.getResponseCode());
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            return new String(bo.toByteArray(), "UTF-8");
        } finally {
            c.disconnect();
        }
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        // URL_SAFE, NO_PADDING and NO_WRAP give one line of base64url that can go into query
        // strings and forms as is.
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** code_challenge = base64url(sha256(verifier)) без выравнивания. */
    private static String challenge(String verifier) {
        try {
            // The verifier is base64url, so its ASCII bytes are exactly what the SHA-256 challenge
            // must cover.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII"));
            return Base64.encodeToString(d, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        // UTF-8 is always supported, so the checked exception is rethrown unchecked.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
