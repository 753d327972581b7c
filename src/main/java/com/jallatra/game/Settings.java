/*
 * Keeps the game's persisted state (settings, coins, owned cosmetics, stats, pet care and the VK
 * session) as static fields mirrored from a private SharedPreferences store. load must run first:
 * it opens the store, copies each key into its field with a default, converts old int cells to
 * long and range-checks some indexes. Each mutator changes fields and then calls save with the
 * matching key names, which writes only those keys and sets cloudDirty until cloudSaved clears it.
 * exportAll and importAll turn the whole store into JSON and back, reloading and re-clamping
 * indexes afterwards. Owned cosmetics are int bitmasks where a set bit marks the item at that
 * position as owned.
 */
package com.jallatra.game;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class Settings {
    /**
     * Only static members are used, so instances are never created.
     */
    private Settings() {}

    /**
     * Stays null until load runs; save returns early while it is null, so changes made before load
     * live only in memory.
     */
    private static SharedPreferences prefs;
    /**
     * These initial values match the defaults load uses when a key is missing.
     */
    static boolean sound = true, vibration = true, wallpaper = true;
    static int coins = 0;
    static int coinsTotal = 0;
    static int boardIdx = 0;
    static int ownedMask = 1;   // бит i = i-й холст; 0 — бесплатный
    static int pieceIdx = 0;
    static int pieceOwned = 1;  // бит i = i-й купленный стиль
    static int frameIdx = 0;
    static int frameOwned = 1;  // бит i = i-й купленный фасад; 0 — бесплатный
    static int bgIdx = 0;
    static int bgOwned = 1;     // бит i = i-й купленный холст; 0 — бесплатный
    static int snackIdx = 0;
    static int snackOwned = 1;  // бит i = i-е владение снеком; 0 — бесплатный
    static int fxIdx = 0;
    static int fxOwned = 1;     // бит i = i-й купленный эффект победы; 0 — бесплатный
    static int avaIdx = 0;
    /**
     * Starts at 0, unlike the other masks, because avatar frame index 0 means no frame and frame i
     * uses bit i-1; frame 3, for example, is bit 2 (value 4).
     */
    static int avaOwned = 0;    // бит i = владение рамкой i+1
    static int onlineWins = 0;
    static String vkName, vkAvaPath, vkUserId;
    static String vkAvaUrl = ""; // ссылка на аву из профиля
    static String vkVerifier, vkState;
    static String vkToken, vkRefresh, vkDeviceId;  // сессия VK
    /**
     * Absolute deadline in epoch milliseconds, set by setVkTokens; 0 when there is no session.
     */
    static long vkTokenExp = 0;
    static int hatIdx = 0;
    static int hatOwned = 1;
    static int petIdx = 0, petOwned = 1;
    static long lastFedAt = 0, lastPlayedAt = 0, lastPottyAt = 0, lastSleptAt = 0;
    /**
     * 64-bit mask, one bit per achievement; its bit count feeds score.
     */
    static long achMask = 0;
    /**
     * fedMaskAll packs four feeding slots per pet; markFed shows the bit layout.
     */
    static int fedTotal = 0, fedMaskAll = 0, pokes = 0, plays = 0, potties = 0,
               sleeps = 0, tablets = 0;
    static int wins = 0, losses = 0, draws = 0, winStreak = 0, bestStreak = 0, hardWins = 0,
               localGames = 0, btGames = 0, btGuestWins = 0, onlineGames = 0;
    static int profileAvatar = 0;
    static String profileName = "Игрок";
    static String lastMode = "ai1";
    static int challengeDay = 0; static boolean challengeDone = false;
    static int tourWins = 0; static int tourWeek = -1; static int tourCups = 0;
    static String champData = "";
    static int localW1 = 0, localW2 = 0, localD = 0;
    static boolean cloudDirty = false;  // есть изменения, ещё не выгруженные в облако
    static boolean pendingCheer = false;
    static int lastBonusDay = 0; static int bonusStreak = 0;
    static int lastWinDay = 0;

    static void load(Context c) {
        // MODE_PRIVATE keeps the store readable only by this app.
        prefs = c.getSharedPreferences("jallatra", Context.MODE_PRIVATE);
        sound = prefs.getBoolean("sound", true);
        vibration = prefs.getBoolean("vibration", true);
        wallpaper = prefs.getBoolean("wallpaper", true);
        coins = prefs.getInt("coins", 0);
        coinsTotal = prefs.getInt("coinsTotal", 0);
        boardIdx = prefs.getInt("board", 0);
        ownedMask = prefs.getInt("boards", 1);
        pieceIdx = prefs.getInt("piece", 0);
        pieceOwned = prefs.getInt("pieces", 1);
        frameIdx = prefs.getInt("frame", 0);
        frameOwned = prefs.getInt("frames", 1);
        bgIdx = prefs.getInt("bg", 0);
        bgOwned = prefs.getInt("bgs", 1);
        snackIdx = prefs.getInt("snack", 0);
        snackOwned = prefs.getInt("snacks", 1);
        fxIdx = prefs.getInt("fx", 0);
        // A stored fx index outside WinFx.ALL falls back to 0 as soon as it is read.
        if (fxIdx < 0 || fxIdx >= WinFx.ALL.length) fxIdx = 0;
        fxOwned = prefs.getInt("fxs", 1);
        vkName = prefs.getString("vkname", null);
        vkUserId = prefs.getString("vkuid", null);
        vkAvaPath = prefs.getString("vkava", null);
        vkAvaUrl = prefs.getString("vkavaurl", "");
        vkVerifier = prefs.getString("vkver", null);
        vkState = prefs.getString("vkst", null);
        vkToken = prefs.getString("vktoken", null);
        vkRefresh = prefs.getString("vkrefr", null);
        // Read through longGet because the cell may have been written as an int.
        vkTokenExp = longGet("vkexp");
        vkDeviceId = prefs.getString("vkdev", null);
        hatIdx = prefs.getInt("hat", 0);
        hatOwned = prefs.getInt("hats", 1);
        petIdx = prefs.getInt("pet", 0);
        petOwned = prefs.getInt("pets", 1);
        avaIdx = prefs.getInt("avaframe", 0);
        avaOwned = prefs.getInt("avaframes", 0);
        onlineWins = prefs.getInt("onlinewins", 0);
        // The upper bound is inclusive because frames are 1-based, so AvaFrame.ALL.length is
        // itself a valid index.
        if (avaIdx < 0 || avaIdx > AvaFrame.ALL.length) avaIdx = 0;
        // имя из ВК важнее своего ника
        profileName = prefs.getString("pname", "Игрок");
        // The stored nickname is read first and then replaced whenever a VK name is present.
        if (vkName != null) profileName = vkName;
        lastFedAt = longGet("lfeed");
        lastPlayedAt = longGet("lplay");
        lastPottyAt = longGet("lpotty");
        lastSleptAt = longGet("lsleep");
        fedTotal = prefs.getInt("fedn", 0);
        fedMaskAll = prefs.getInt("fedmask", 0);
        pokes = prefs.getInt("pokes", 0);
        plays = prefs.getInt("plays", 0);
        potties = prefs.getInt("pottys", 0);
        sleeps = prefs.getInt("sleeps", 0);
        tablets = prefs.getInt("tabs", 0);
        profileAvatar = prefs.getInt("pavatar", 0);
        lastMode = prefs.getString("lastmode", "ai1");
        challengeDay = prefs.getInt("chDay", 0);
        challengeDone = prefs.getBoolean("chDone", false);
        tourWins = prefs.getInt("tourWins", 0);
        tourWeek = prefs.getInt("tourWeek", -1);
        tourCups = prefs.getInt("tourCups", 0);
        lastBonusDay = prefs.getInt("lastBonusDay", 0);
        bonusStreak = prefs.getInt("bonusStreak", 0);
        lastWinDay = prefs.getInt("lastWinDay", 0);
        wins = prefs.getInt("wins", 0);
        losses = prefs.getInt("losses", 0);
        draws = prefs.getInt("draws", 0);
        winStreak = prefs.getInt("winStreak", 0);
        bestStreak = prefs.getInt("bestStreak", 0);
        hardWins = prefs.getInt("hardWins", 0);
        localGames = prefs.getInt("localGames", 0);
        btGames = prefs.getInt("btGames", 0);
        btGuestWins = prefs.getInt("btGuestWins", 0);
        onlineGames = prefs.getInt("onlineGames", 0);
        achMask = longGet("achMask2");  // миграция со старого 32-битного ключа
        // Falls back to the old int key when the long key is missing or zero. Masking with
        // 0xFFFFFFFFL reads the int as unsigned, so -1 becomes 4294967295 instead of filling all
        // 64 bits.
        if (achMask == 0) achMask = prefs.getInt("achMask", 0) & 0xFFFFFFFFL;
        champData = prefs.getString("champ", "");
        localW1 = prefs.getInt("localW1", 0); localW2 = prefs.getInt("localW2", 0);
        localD = prefs.getInt("localD", 0);
        // Pushes the loaded flag into SoundFX so audio matches the setting straight away.
        SoundFX.enabled = sound;
    }

    // бэкап: выгрузить ВСЁ состояние в JSON / поднять с него.
    static JSONObject exportAll() {
        // Copies every stored entry, whatever its type, under its own key.
        JSONObject o = new JSONObject();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet())
            try { o.put(e.getKey(), e.getValue()); } catch (Exception ignored) {}
        return o;
    }

    static boolean importAll(Context c, JSONObject o) {
        try {
            // clear() on the editor removes every existing key when it is committed, so keys
            // missing from the JSON fall back to load's defaults.
            SharedPreferences.Editor e = prefs.edit().clear();
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                // Parsed JSON numbers that fit in an int come back as Integer, even for values
                // that were saved as long, such as a vkexp of 0.
                Object v = o.get(k);
                if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
                else if (v instanceof Integer) {
                    // эти ключи хранятся как long
                    if (k.equals("achMask2") || k.equals("vkexp") || k.equals("lfeed")
                            || k.equals("lplay") || k.equals("lpotty") || k.equals("lsleep"))
                        e.putLong(k, (Integer) v);
                    else e.putInt(k, (Integer) v);
                } else if (v instanceof Long) e.putLong(k, (Long) v);
                else if (v instanceof String) e.putString(k, (String) v);
                else if (v instanceof Double) e.putFloat(k, (float) (double) (Double) v);
            }
            // commit is synchronous, so the load below reads the imported values. An exception
            // before this point leaves the store unchanged, because the cleared editor is never
            // committed.
            e.commit();
            Settings.load(c);  // перечитать всё как обычно + подправить индексы
            // Each index is clamped to its catalog size here, because load itself checks only fx
            // and avaframe.
            if (boardIdx < 0 || boardIdx >= BoardSkin.ALL.length) boardIdx = 0;
            if (pieceIdx < 0 || pieceIdx >= PieceSkin.ALL.length) pieceIdx = 0;
            if (frameIdx < 0 || frameIdx >= FrameSkin.ALL.length) frameIdx = 0;
            if (bgIdx < 0 || bgIdx >= BackgroundSkin.ALL.length) bgIdx = 0;
            if (snackIdx < 0 || snackIdx >= WallSnack.ALL.length) snackIdx = 0;
            if (fxIdx < 0 || fxIdx >= WinFx.ALL.length) fxIdx = 0;
            if (hatIdx < 0 || hatIdx >= HatSkin.ALL.length) hatIdx = 0;
            if (petIdx < 0 || petIdx >= PetSkin.ALL.length) petIdx = 0;
            if (avaIdx < 0 || avaIdx > AvaFrame.ALL.length) avaIdx = 0;   // frames are 1-based, 0 is none
            // сохранить подправленные индексы
            save("board", "piece", "frame", "bg", "snack", "fx", "hat", "pet", "avaframe");
            return true;
        } catch (Exception ex) { return false; }
    }
    /**
     * Returns 0 when the key is missing.
     */
    static long longGet(String k) {
        try { return prefs.getLong(k, 0); }
        catch (ClassCastException e) {  // старая ячейка была Int
            // An int cell is read as unsigned (int -1 gives 4294967295) and rewritten as long, so
            // the next read succeeds without the exception.
            long v = prefs.getInt(k, 0) & 0xFFFFFFFFL;
            prefs.edit().putLong(k, v).commit(); return v;
        }
    }

    // сохраняем только переданные поля, не весь конфиг
    private static void save(String... keys) {
        // Does nothing until load has set prefs.
        if (prefs == null) return;
        SharedPreferences.Editor e = prefs.edit();
        // Key names that match no branch are ignored silently, so a new field needs a branch here
        // and a read in load.
        for (String k : keys) {
            if (k.equals("sound")) e.putBoolean("sound", sound);
            else if (k.equals("vibration")) e.putBoolean("vibration", vibration);
            else if (k.equals("wallpaper")) e.putBoolean("wallpaper", wallpaper);
            else if (k.equals("coins")) e.putInt("coins", coins);
            else if (k.equals("coinsTotal")) e.putInt("coinsTotal", coinsTotal);
            else if (k.equals("board")) e.putInt("board", boardIdx);
            else if (k.equals("boards")) e.putInt("boards", ownedMask);
            else if (k.equals("piece")) e.putInt("piece", pieceIdx);
            else if (k.equals("pieces")) e.putInt("pieces", pieceOwned);
            else if (k.equals("frame")) e.putInt("frame", frameIdx);
            else if (k.equals("frames")) e.putInt("frames", frameOwned);
            else if (k.equals("bg")) e.putInt("bg", bgIdx);
            else if (k.equals("bgs")) e.putInt("bgs", bgOwned);
            else if (k.equals("snack")) e.putInt("snack", snackIdx);
            else if (k.equals("snacks")) e.putInt("snacks", snackOwned);
            else if (k.equals("fx")) e.putInt("fx", fxIdx);
            else if (k.equals("fxs")) e.putInt("fxs", fxOwned);
            else if (k.equals("vkname")) e.putString("vkname", vkName);
            else if (k.equals("vkuid")) e.putString("vkuid", vkUserId);
            else if (k.equals("vkava")) e.putString("vkava", vkAvaPath);
            else if (k.equals("vkavaurl")) e.putString("vkavaurl", vkAvaUrl);
            else if (k.equals("vkver")) e.putString("vkver", vkVerifier);
            else if (k.equals("vkst")) e.putString("vkst", vkState);
            else if (k.equals("vktoken")) e.putString("vktoken", vkToken);
            else if (k.equals("vkrefr")) e.putString("vkrefr", vkRefresh);
            else if (k.equals("vkexp")) e.putLong("vkexp", vkTokenExp);
            else if (k.equals("vkdev")) e.putString("vkdev", vkDeviceId);
            else if (k.equals("hat")) e.putInt("hat", hatIdx);
            else if (k.equals("hats")) e.putInt("hats", hatOwned);
            else if (k.equals("pet")) e.putInt("pet", petIdx);
            else if (k.equals("pets")) e.putInt("pets", petOwned);
            else if (k.equals("avaframe")) e.putInt("avaframe", avaIdx);
            else if (k.equals("avaframes")) e.putInt("avaframes", avaOwned);
            else if (k.equals("onlinewins")) e.putInt("onlinewins", onlineWins);
            else if (k.equals("pname")) e.putString("pname", profileName);
            else if (k.equals("lfeed")) e.putLong("lfeed", lastFedAt);
            else if (k.equals("lplay")) e.putLong("lplay", lastPlayedAt);
            else if (k.equals("lpotty")) e.putLong("lpotty", lastPottyAt);
            else if (k.equals("lsleep")) e.putLong("lsleep", lastSleptAt);
            else if (k.equals("fedn")) e.putInt("fedn", fedTotal);
            else if (k.equals("fedmask")) e.putInt("fedmask", fedMaskAll);
            else if (k.equals("pokes")) e.putInt("pokes", pokes);
            else if (k.equals("plays")) e.putInt("plays", plays);
            else if (k.equals("pottys")) e.putInt("pottys", potties);
            else if (k.equals("sleeps")) e.putInt("sleeps", sleeps);
            else if (k.equals("tabs")) e.putInt("tabs", tablets);
            else if (k.equals("pavatar")) e.putInt("pavatar", profileAvatar);
            else if (k.equals("lastmode")) e.putString("lastmode", lastMode);
            else if (k.equals("chDay")) e.putInt("chDay", challengeDay);
            else if (k.equals("chDone")) e.putBoolean("chDone", challengeDone);
            else if (k.equals("tourWins")) e.putInt("tourWins", tourWins);
            else if (k.equals("tourWeek")) e.putInt("tourWeek", tourWeek);
            else if (k.equals("tourCups")) e.putInt("tourCups", tourCups);
            else if (k.equals("lastBonusDay")) e.putInt("lastBonusDay", lastBonusDay);
            else if (k.equals("bonusStreak")) e.putInt("bonusStreak", bonusStreak);
            else if (k.equals("lastWinDay")) e.putInt("lastWinDay", lastWinDay);
            else if (k.equals("wins")) e.putInt("wins", wins);
            else if (k.equals("losses")) e.putInt("losses", losses);
            else if (k.equals("draws")) e.putInt("draws", draws);
            else if (k.equals("winStreak")) e.putInt("winStreak", winStreak);
            else if (k.equals("bestStreak")) e.putInt("bestStreak", bestStreak);
            else if (k.equals("hardWins")) e.putInt("hardWins", hardWins);
            else if (k.equals("localGames")) e.putInt("localGames", localGames);
            else if (k.equals("btGames")) e.putInt("btGames", btGames);
            else if (k.equals("btGuestWins")) e.putInt("btGuestWins", btGuestWins);
            else if (k.equals("onlineGames")) e.putInt("onlineGames", onlineGames);
            else if (k.equals("achMask2")) e.putLong("achMask2", achMask);
            else if (k.equals("champ")) e.putString("champ", champData);
            else if (k.equals("localW1")) e.putInt("localW1", localW1);
            else if (k.equals("localW2")) e.putInt("localW2", localW2);
            else if (k.equals("localD")) e.putInt("localD", localD);
        }
        // apply writes in the background, unlike the commit in importAll.
        e.apply();
        // Set after every call, even when none of the keys matched.
        cloudDirty = true;
    }

    static void setSound(boolean v) { sound = v; SoundFX.enabled = v; save("sound"); }
    static void setVibration(boolean v) { vibration = v; save("vibration"); }
    static void setWallpaper(boolean v) { wallpaper = v; save("wallpaper"); }
    /**
     * Spending methods lower coins but not coinsTotal, so coinsTotal counts every coin credited
     * through this method.
     */
    static void addCoins(int n) { coins += n; coinsTotal += n; save("coins", "coinsTotal"); }

    /**
     * Tests bit i; ownedMask 5 (binary 101) means boards 0 and 2 are owned. Java masks an int
     * shift count to its low five bits, so i is meaningful only from 0 to 31.
     */
    static boolean owned(int i) { return (ownedMask & (1 << i)) != 0; }
    static void setBoard(int i) { boardIdx = i; save("board"); }
    /**
     * Marks board i as owned, subtracts the price, equips the board and saves all three keys in
     * one apply.
     */
    static void buy(int i, int price) {
        ownedMask |= 1 << i;
        coins -= price;
        boardIdx = i;
        save("boards", "coins", "board");
    }

    static boolean ownedPiece(int i) { return (pieceOwned & (1 << i)) != 0; }
    static void setPiece(int i) { pieceIdx = i; save("piece"); }
    /**
     * Same buy pattern as boards: set the bit, subtract the price, equip, save.
     */
    static void buyPiece(int i, int price) {
        pieceOwned |= 1 << i;
        coins -= price;
        pieceIdx = i;
        save("pieces", "coins", "piece");
    }

    static boolean ownedFrame(int i) { return (frameOwned & (1 << i)) != 0; }
    static void setFrame(int i) { frameIdx = i; save("frame"); }
    static void buyFrame(int i, int price) {
        frameOwned |= 1 << i;
        coins -= price;
        frameIdx = i;
        save("frames", "coins", "frame");
    }

    static boolean ownedBg(int i) { return (bgOwned & (1 << i)) != 0; }
    static void setBg(int i) { bgIdx = i; save("bg"); }
    static void buyBg(int i, int price) {
        bgOwned |= 1 << i;
        coins -= price;
        bgIdx = i;
        save("bgs", "coins", "bg");
    }

    static boolean ownedSnack(int i) { return (snackOwned & (1 << i)) != 0; }
    static void setSnack(int i) { snackIdx = i; save("snack"); }
    static void buySnack(int i, int price) {
        snackOwned |= 1 << i;
        coins -= price;
        snackIdx = i;
        save("snacks", "coins", "snack");
    }

    static boolean ownedFx(int i) { return (fxOwned & (1 << i)) != 0; }
    static void setFx(int i) { fxIdx = i; save("fx"); }
    static void buyFx(int i, int price) {
        fxOwned |= 1 << i;
        coins -= price;
        fxIdx = i;
        save("fxs", "coins", "fx");
    }

    static void setAvaFrame(int i) { avaIdx = i; save("avaframe"); }
    static void buyAvaFrame(int i, int price) {
        coins -= price;
        // Frame i maps to bit i-1, so i = 1 sets bit 0.
        avaOwned |= 1 << (i - 1);
        avaIdx = i;
        save("coins", "avaframes", "avaframe");
    }
    static void claimAvaFrame(int i) {  // бесплатная выдача
        // Uses the same bit mapping as buyAvaFrame, but coins are left unchanged.
        avaOwned |= 1 << (i - 1);
        avaIdx = i;
        save("avaframes", "avaframe");
    }

    static void setVk(String name, String uid, String avaPath, String avaUrl) {
        vkName = name; vkUserId = uid; vkAvaPath = avaPath;
        // A null or empty URL keeps the URL already stored.
        if (avaUrl != null && !avaUrl.isEmpty()) vkAvaUrl = avaUrl;
        if (name != null) profileName = name;  // ВК = основа профиля
        save("vkname", "vkuid", "vkava", "vkavaurl", "pname");
    }
    static void setVkAvaUrl(String url) { if (url != null && !url.isEmpty()) { vkAvaUrl = url; save("vkavaurl"); } }
    static void clearVk() {
        // Removes the cached avatar file; whether the delete succeeded is not checked.
        if (vkAvaPath != null) new File(vkAvaPath).delete();
        vkName = null; vkAvaPath = null; vkUserId = null;
        // vkAvaUrl, vkVerifier and vkState keep their current values here.
        vkToken = null; vkRefresh = null; vkTokenExp = 0; vkDeviceId = null;
        profileName = "Игрок";
        save("vkname", "vkuid", "vkava", "vktoken", "vkrefr", "vkexp", "vkdev", "pname");
    }
    static void setVkTokens(String access, String refresh, long expiresInSec, String deviceId) {
        vkToken = access; vkRefresh = refresh; vkDeviceId = deviceId;
        // Converts the relative lifetime to an absolute deadline with a floor of 60 seconds: 3600
        // gives now + 3,600,000 ms, while 0 or a negative value gives now + 60,000 ms.
        vkTokenExp = System.currentTimeMillis() + Math.max(60, expiresInSec) * 1000L;
        save("vktoken", "vkrefr", "vkexp", "vkdev");
    }
    /**
     * Clears the flag that every save sets.
     */
    static void cloudSaved() { cloudDirty = false; }
    // единый рейтинг: взвешенная сумма показателей игрока
    static long score() {
        // Weighted sum computed in long to avoid int overflow. For example, coinsTotal 200, wins
        // 7, 3 achievements, fedTotal 4, 2 boards and 1 piece give 200000 + 70 + 300 + 20 + 100 +
        // 50 = 200540.
        return coinsTotal * 1000L + wins * 10L + Long.bitCount(achMask) * 100L + fedTotal * 5L
            + Integer.bitCount(ownedMask) * 50L + Integer.bitCount(pieceOwned) * 50L;
    }
    static void setVkFlow(String verifier, String state) {
        // Persisted so load can restore them if the process restarts.
        vkVerifier = verifier; vkState = state;
        save("vkver", "vkst");
    }

    // Тамагочи
    static boolean ownedHat(int i) { return (hatOwned & (1 << i)) != 0; }
    static void setHat(int i) { hatIdx = i; save("hat"); }
    static void buyHat(int i, int price) {
        // Same buy pattern as boards.
        hatOwned |= 1 << i; coins -= price; hatIdx = i;
        save("hats", "coins", "hat");
    }
    static void setProfileAvatar(int i) { profileAvatar = i; save("pavatar"); }
    static void setProfileName(String n) { profileName = n; save("pname"); }
    static void setLastMode(String m) { lastMode = m; save("lastmode"); }
    // ежедневный челлендж и недельный турнир
    static int weekNumber() {   // год*100+неделя
        // Uses the default time zone and locale, so WEEK_OF_YEAR follows the locale's week rules.
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR), w = c.get(Calendar.WEEK_OF_YEAR);
        // Late December days in week 1 belong to the next year's week, and early January days in
        // week 52 or 53 to the year before, so one week keeps one number.
        if (w == 1 && c.get(Calendar.MONTH) == Calendar.DECEMBER) y++;
        else if (w > 50 && c.get(Calendar.MONTH) == Calendar.JANUARY) y--;
        // Year Y and week 5 give Y*100 + 5, so values sort in time order.
        return y * 100 + w;
    }
    /**
     * Callers set challengeDay and challengeDone first; this only persists them.
     */
    static void saveChallenge() { save("chDay", "chDone"); }
    /**
     * Persists tournament fields that callers have already changed.
     */
    static void saveTournament() { save("tourWins", "tourWeek", "tourCups"); }
    // ежедневный бонус: серия 1,2,3…7 дней = 10,15,20…50
    static int dayNumber(int offset) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls across year boundaries, so offset -1 on a year's first day gives the
        // last day of the previous year.
        c.add(Calendar.DAY_OF_YEAR, offset);
        // The day of the year is at most 366, so year*1000 keeps the values unique and ordered.
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }
    static int checkDailyBonus() {   // 0 — сегодня уже брал
        int today = dayNumber(0);
        // A second call on the same day returns 0 and changes nothing.
        if (lastBonusDay == today) return 0;
        // The streak continues only when the last claim was yesterday; any gap resets it to 1.
        bonusStreak = (lastBonusDay == dayNumber(-1)) ? bonusStreak + 1 : 1;
        lastBonusDay = today;
        int[] bonus = {10, 15, 20, 25, 30, 40, 50};
        // The index is capped at 6: streak 1 gives 10, streak 3 gives 20, and streak 7 or more
        // gives 50.
        int reward = bonus[Math.min(bonusStreak - 1, 6)];
        // addCoins saves coins on its own, so this claim issues two separate applies.
        addCoins(reward);
        save("lastBonusDay", "bonusStreak");
        return reward;
    }

    // первая победа за день
    static boolean firstWinToday() { return lastWinDay != dayNumber(0); }
    static void markWin() { lastWinDay = dayNumber(0); save("lastWinDay"); }

    // статистика
    static void addWin() { wins++; save("wins"); }
    static void addLoss() { losses++; save("losses"); }
    static void addDraw() { draws++; save("draws"); }
    // серия побед
    static void recordWin() {
        winStreak++;
        // bestStreak follows winStreak upward and is never lowered here.
        if (winStreak > bestStreak) bestStreak = winStreak;
        save("winStreak", "bestStreak");
    }
    /**
     * Skips the write when the streak is already 0, so cloudDirty is not set for nothing.
     */
    static void resetStreak() { if (winStreak != 0) { winStreak = 0; save("winStreak"); } }
    // игровые счётчики
    static void incHardWin() { hardWins++; save("hardWins"); }
    static void incLocal() { localGames++; save("localGames"); }
    static void incBt() { btGames++; save("btGames"); }
    static void incOnline() { onlineGames++; save("onlineGames"); }
    static void incOnlineWin() { onlineWins++; save("onlinewins"); }
    static void incBtGuest() { btGuestWins++; save("btGuestWins"); }
    /**
     * Callers change achMask first; this writes it under the long key.
     */
    static void saveAch() { save("achMask2"); }
    static void saveChamp() { save("champ"); }

    static void saveLocalScore() { save("localW1", "localW2", "localD"); }

    /**
     * Fixed price of 25 coins.
     */
    static void buyTreat() { coins -= 25; save("coins"); }
    static boolean ownedPet(int i) { return (petOwned & (1 << i)) != 0; }
    static void setPet(int i) { petIdx = i; save("pet"); }
    static void buyPet(int i, int price) {
        petOwned |= 1 << i; coins -= price; petIdx = i;
        save("pets", "coins", "pet");
    }
    static void spend(int n) { coins -= n; save("coins"); }
    static void markFed(int slot, int price) {
        coins -= price; fedTotal++; lastFedAt = System.currentTimeMillis();
        // Four slots per pet: pet 2, slot 1 sets bit 2*4 + 1 = 9.
        fedMaskAll |= 1 << (petIdx * 4 + slot);
        save("coins", "fedn", "lfeed", "fedmask");
    }
    /**
     * Timestamps are in epoch milliseconds, like vkTokenExp.
     */
    static void markPlayed() { plays++; lastPlayedAt = System.currentTimeMillis(); save("plays", "lplay"); }
    static void markPoked() { pokes++; save("pokes"); }
    static void markPotty() { potties++; lastPottyAt = System.currentTimeMillis(); save("pottys", "lpotty"); }
    static void markSlept() { sleeps++; lastSleptAt = System.currentTimeMillis(); save("sleeps", "lsleep"); }
    static void markTablet() { tablets++; save("tabs"); }
}
