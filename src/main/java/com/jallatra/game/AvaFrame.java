/*
 * Catalogue of 20 avatar frames, each either sold in the shop for a price (req 0) or earned when a
 * counter in Settings reaches reqVal. Callers address frames by a 1-based index i, and 0 or
 * anything past ALL.length means no frame. Ownership of bought frames is kept as a bitmask in
 * Settings.avaOwned, and earned() checks the live counters through progress(). draw() scales the
 * frame's bitmap around the avatar box.
 */
package com.jallatra.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

// ════════════════════════════════════════════════════════════════════════════════════
//  AVATAR FRAMES (20) — decorative plates around the avatar.
//  Each asset = complete plate (with hole): draw it wider than a disc — a ring shows.
// ════════════════════════════════════════════════════════════════════════════════════
final class AvaFrame {
    private AvaFrame() {}

    static final class F {
        final String asset, name; final int price;                  // price 0 → earned only
        final int req;                                              // 0 — shop, 1 — онлайн-побед,
                                                                    // 2 — побед над «Профи», 3 — партий по Bluetooth,
                                                                    // 4 — кормлений питомца, 5 — кубков турнира
        final int reqVal;
        F(String a, String n, int p, int r, int rv) {
            asset = a; name = n; price = p; req = r; reqVal = rv;
        }
    }

    /**
     * A frame's position here is its identity: index i maps to ALL[i-1], bit i-1 of
     * Settings.avaOwned and the matching HOLE entry, so reordering or inserting entries shifts
     * saved ownership.
     */
    static final F[] ALL = {
            new F("avaf_caramel",    "Карамелька",    500, 0, 0),
            new F("avaf_jelly",      "Мармеладки",    800, 0, 0),
            new F("avaf_strawberry", "Клубничка",    1200, 0, 0),
            new F("avaf_choco",      "Шоколадка",    1500, 0, 0),
            new F("avaf_cookie",     "Печенька",     2000, 0, 0),
            new F("avaf_marshmallow","Зефирки",      2500, 0, 0),
            new F("avaf_coins",      "Монетки",      3000, 0, 0),
            new F("avaf_icecream",   "Мороженое",    4000, 0, 0),
            new F("avaf_waffle",     "Вафелька",     5500, 0, 0),
            new F("avaf_rainbow",    "Радуга",       6000, 0, 0),
            new F("avaf_royal",      "Королевская",  10000, 0, 0),
            // ── только за заслуги ──
            new F("avaf_candycane",  "Леденец",      0,      1, 100),   // 100 онлайн-побед
            new F("avaf_silver",     "Серебро",      0,      1, 500),
            new F("avaf_gold",       "Золото",       0,      1, 1000),
            new F("avaf_emerald",    "Изумруд",      0,      1, 5000),
            new F("avaf_legend",     "Легенда",      0,      1, 10000),
            // ── условные — по игровой активности ──
            new F("avaf_prof",       "Профессор",    0,      2, 50),     // 50 побед над «Профи»
            new F("avaf_friend",     "Дружба",       0,      3, 100),    // 100 партий по Bluetooth
            new F("avaf_care",       "Заботливый",   0,      4, 300),    // 300 кормлений питомца
            new F("avaf_champ",      "Чемпион",      0,      5, 25),     // 25 кубков турнира
    };

    /**
     * Tests bit i-1, e.g. i=3 checks 1<<2 = 4; an int mask can cover at most 32 frames.
     */
    static boolean owned(int i) { return i > 0 && i <= ALL.length && (Settings.avaOwned & (1 << (i - 1))) != 0; }

    /**
     * Picks the Settings counter named by req; shop frames and invalid indices give 0.
     */
    static int progress(int i) {
        if (i <= 0 || i > ALL.length) return 0;
        switch (ALL[i - 1].req) {
            case 1: return Settings.onlineWins;
            case 2: return Settings.hardWins;
            case 3: return Settings.btGames;
            case 4: return Settings.fedTotal;
            case 5: return Settings.tourCups;
            default: return 0;
        }
    }

    /**
     * Shop frames are never reported as earned, only as owned. For example, index 13 (req 1,
     * reqVal 500) is earned once onlineWins reaches 500.
     */
    static boolean earned(int i) {
        if (i <= 0 || i > ALL.length) return false;
        F s = ALL[i - 1];
        if (s.req == 0) return false;
        return progress(i) >= s.reqVal;
    }

    // подпись условия получения рамки
    static String reqLabel(int i) {
        // Shop frames and invalid indices get an empty label.
        if (i <= 0 || i > ALL.length) return "";
        switch (ALL[i - 1].req) {
            case 1: return "онлайн-побед";
            case 2: return "побед над «Профи»";
            case 3: return "партий по Bluetooth";
            case 4: return "кормлений питомца";
            case 5: return "кубков турнира";
            default: return "";
        }
    }

    /**
     * One rectangle is shared by every draw() call, so no RectF is allocated per draw.
     */
    static final RectF tmpF = new RectF();
    static void draw(Canvas g, int i, RectF box, Paint p) {
        // An invalid index or a missing bitmap draws nothing.
        if (i <= 0 || i > ALL.length) return;
        Bitmap bm = Assets.get(ALL[i - 1].asset);
        if (bm == null) return;
        // Width is fixed to s and height follows the bitmap's aspect ratio, e.g. a 100x80 box
        // gives s = 86.4, and a 200x220 bitmap then gets h = 95.04, centred on the box.
        float s = Math.min(box.width(), box.height()) * 1.08f;   // slightly larger than the box
        float h = s * bm.getHeight() / bm.getWidth();
        tmpF.set(box.centerX() - s / 2, box.centerY() - h / 2,
                 box.centerX() + s / 2, box.centerY() + h / 2);
        g.drawBitmap(bm, null, tmpF, p);
    }

    // one value per frame, in the order of ALL
    static final float[] HOLE = {
            0.736f, 0.676f,  0.676f, 0.697f,  0.659f, 0.679f,  0.641f, 0.654f,  0.656f, 0.729f,
            0.654f, 0.598f,  0.645f, 0.715f,  0.656f, 0.585f,  0.671f, 0.762f,  0.717f, 0.622f
    };
}
