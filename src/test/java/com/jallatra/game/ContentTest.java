/*
 * Tests the content update the menu runs at start. The test points Ui.server's contentDir at a
 * temp folder holding manifest.json, whose files are listed with path, size and SHA-256. A good
 * version-2 manifest must replace the local files, delete ones it does not list and record version
 * 2 in the candy_content prefs. A hash mismatch or a stopped server must keep that content and
 * still end loading. reloadAssets runs before each menu start so Assets reads sprites again.
 */
package com.jallatra.game;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content update while the menu loads. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * full is a private static, so it is set through reflection with a null receiver.
     */
    static void reloadAssets() throws Exception {
        java.lang.reflect.Field f = Assets.class.getDeclaredField("full");
        f.setAccessible(true);
        f.set(null, false);
    }

    /**
     * Writes the body under root and returns its manifest record. With goodHash false the hash is
     * of one zero byte, so it cannot match the body. Each byte becomes two lowercase hex digits,
     * giving 64 characters for SHA-256.
     */
    static JSONObject entry(File root, String path, byte[] body, boolean goodHash) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(goodHash ? body : new byte[1]))
            sha.append(String.format("%02x", b));
        return new JSONObject().put("path", path).put("size", body.length).put("sha256", sha);
    }

    /**
     * Writes {"version": v, "files": [...]} as UTF-8.
     */
    static void manifest(File root, int version, JSONObject... files) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject f : files) a.put(f);
        Files.write(new File(root, "manifest.json").toPath(),
                new JSONObject().put("version", version).put("files", a).toString().getBytes("UTF-8"));
    }

    @Test public void newerContentIsDownloadedCheckedAndShown() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File served = Files.createTempDirectory("content").toFile();
        Ui.server().contentDir = served;
        ByteArrayPng png = new ByteArrayPng();
        manifest(served, 2, entry(served, "sprites/coin.png", png.bytes, true),
                entry(served, "notes/shop.txt", "новые обои".getBytes("UTF-8"), true));
        File local = new File(ctx.getFilesDir(), "content");
        // A file in local content that the new manifest does not list; it is expected to be gone
        // after the update.
        File stale = new File(local, "old/stale.txt");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[]{1});

        reloadAssets();
        Ui.menuController();
        assertEquals(2, ctx.getSharedPreferences("candy_content", 0).getLong("version", 0));
        assertEquals("новые обои", new String(Files.readAllBytes(new File(local, "notes/shop.txt").toPath()), "UTF-8"));
        assertFalse(stale.exists());
        Bitmap coin = Assets.get("coin");
        // 7 is the width of ByteArrayPng's bitmap, so the coin sprite came from the download.
        assertEquals(7, coin.getWidth());    // the downloaded sprite, not the bundled 32×32 one

        // a file whose hash does not match leaves the old content; the game still starts
        manifest(served, 3, entry(served, "sprites/coin.png", new byte[]{9, 9}, false));
        reloadAssets();
        MenuActivity a = Ui.menuController().get();
        // Version 3 is refused, so the stored version stays 2 and version 2's files stay in place.
        assertEquals(2, ctx.getSharedPreferences("candy_content", 0).getLong("version", 0));
        assertTrue(new File(local, "notes/shop.txt").exists());
        assertEquals(7, Assets.get("coin").getWidth());
        assertFalse((Boolean) Ui.get(a.menuView, "loading"));

        // a server out of reach: the same
        Ui.server().stop();
        reloadAssets();
        a = Ui.menuController().get();
        assertFalse((Boolean) Ui.get(a.menuView, "loading"));
        // Even when the server cannot be reached, progress ends at 1 and loading at false.
        assertEquals(1f, ContentUpdate.progress, 0f);
        assertEquals(7, Assets.get("coin").getWidth());
    }

    /** A 7×7 PNG made by the platform's own encoder. */
    static final class ByteArrayPng {
        final byte[] bytes;
        ByteArrayPng() throws Exception {
            Bitmap b = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
            // Fills every pixel with one opaque colour; only the size is checked later.
            b.eraseColor(0xFF20A040);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            bytes = out.toByteArray();
        }
    }
}
