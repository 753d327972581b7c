package com.jallatra.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Calendar;

/** Шапочка питомца: рисуется поверх тела маскота. */
final class HatSkin {
    final String asset, name;
    final int price;
    /**
     * Calendar.MONTH counts from 0, so 11 is December. The season price uses integer maths: 325 →
     * 260, 275 → 220.
     */
    final int season; // 0-11 (месяц), -1 — не сезонная.

    private HatSkin(String asset, String name, int price, int season) {
        this.asset = asset; this.name = name; this.price = price; this.season = season;
    }

    boolean inSeason() {
        // Uses the device's current month and default time zone.
        return season >= 0 && Calendar.getInstance().get(Calendar.MONTH) == season;
    }

    /** В свой сезон шапка дешевле на 20%. */
    int effPrice() { return inSeason() ? price * 4 / 5 : price; }

    /** Индекс 0 — без шапки; с 5-го — новые. */
    static final HatSkin[] ALL = {
        new HatSkin(null, "Без шапки", 0, -1),
        new HatSkin("hat_chef", "Поварской колпак", 200, -1),
        new HatSkin("hat_santa", "Новогодний колпак", 300, 11),
        new HatSkin("hat_prop", "Кепка с пропеллером", 250, -1),
        new HatSkin("hat_crown", "Корона", 450, -1),
        new HatSkin("hat_pirate", "Пиратская треуголка", 300, -1),
        new HatSkin("hat_wizard", "Шляпа волшебника", 350, 9),
        new HatSkin("hat_cat", "Ушки котика", 275, -1),
        new HatSkin("hat_berry", "Ягодная шапочка", 325, 6),
    };

    /**
     * A shared scratch rect, so calls must not overlap.
     */
    private static final RectF r = new RectF();

    /** Выбранная шапка на теле питомца body. */
    static void draw(Canvas c, RectF body, Paint p) {
        drawHat(c, ALL[Settings.hatIdx], body, p);
    }

    /** Шапка h по центру макушки body: шириной в 55% тела, низ — на 18% его высоты. */
    static void drawHat(Canvas c, HatSkin h, RectF body, Paint p) {
        // Index 0 (null asset) or a missing bitmap draws nothing.
        Bitmap b = h.asset == null ? null : Assets.get(h.asset);
        if (b == null) return;
        // Height keeps the bitmap's aspect. For example, a body 200 wide gives a hat 110 wide, and
        // a 100×80 bitmap then becomes 88 high.
        float hw = body.width() * 0.55f, hh = hw * b.getHeight() / b.getWidth();
        // The hat's lower edge sits 18% down the body, so the hat overlaps the top of the head.
        float bottom = body.top + body.height() * 0.18f;
        r.set(body.centerX() - hw / 2, bottom - hh, body.centerX() + hw / 2, bottom);
        c.drawBitmap(b, null, r, p);
    }
}
