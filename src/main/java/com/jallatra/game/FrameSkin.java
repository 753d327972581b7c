package com.jallatra.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** Рамка вокруг экрана: уголок (cornerAsset) и полоса вдоль краёв (sideAsset). */
final class FrameSkin {
    final String cornerAsset, sideAsset, name;
    final int price;

    private FrameSkin(String corner, String side, String name, int price) {
        this.cornerAsset = corner; this.sideAsset = side; this.name = name; this.price = price;
    }

    /** Индекс 0 — «без рамки»: уголка нет, вокруг экрана ничего не рисуется. */
    static final FrameSkin[] ALL = {
        new FrameSkin(null, null, "Без рамки", 0),
        new FrameSkin("frame_candy_c", "frame_candy_s", "Карамельная", 150),
        new FrameSkin("frame_rope_c", "frame_rope_s", "Верёвочная", 200),
        new FrameSkin("frame_cookie_c", "frame_cookie_s", "Печеньевая", 250),
        new FrameSkin("frame_gold_c", "frame_gold_s", "Золотая", 400),
    };

    /**
     * A shared scratch rect reused by every call, so drawing calls must not overlap.
     */
    private static final RectF r = new RectF();

    /** Выбранная рамка по краям всего экрана. */
    static void draw(Canvas c, float w, float h, Paint p) {
        drawIn(c, ALL[Settings.frameIdx], 0, 0, w, h, p, 0.045f);
    }

    /** Рамка f в прямоугольник (x, y, w, h); толщина полосы — доля k от меньшей стороны. */
    static void drawIn(Canvas c, FrameSkin f, float x, float y, float w, float h, Paint p, float k) {
        // Index 0 has null assets, so nothing is drawn.
        if (f.cornerAsset == null) return;
        Bitmap side = Assets.get(f.sideAsset), corner = Assets.get(f.cornerAsset);
        // If either bitmap is missing, the whole frame is skipped rather than drawn in part.
        if (side == null || corner == null) return;
        // For a 1080×1920 screen with k = 0.045: t = 48.6, and the corners are 97.2 square.
        float t = Math.min(w, h) * k;
        // полосы: верх и низ как есть, бока — повёрнутые на 90°
        r.set(x, y, x + w, y + t); c.drawBitmap(side, null, r, p);
        r.set(x, y + h - t, x + w, y + h); c.drawBitmap(side, null, r, p);
        // After a 90° turn about (x, y), band y-t..y maps to the left edge and y-w..y-w+t to the
        // right edge, both h long.
        c.save(); c.rotate(90, x, y);
        r.set(x, y - t, x + h, y); c.drawBitmap(side, null, r, p);
        r.set(x, y - w, x + h, y - w + t); c.drawBitmap(side, null, r, p);
        c.restore();
        // уголки поверх, каждый повёрнут к своему углу
        float s = t * 2;
        // Corners are twice the strip thickness and drawn last, so they cover where the strips
        // meet.
        float[][] at = {{x, y, 0}, {x + w, y, 90}, {x + w, y + h, 180}, {x, y + h, 270}};
        for (float[] a : at) {
            c.save(); c.rotate(a[2], a[0], a[1]);
            r.set(a[0], a[1], a[0] + s, a[1] + s); c.drawBitmap(corner, null, r, p);
            c.restore();
        }
    }
}
