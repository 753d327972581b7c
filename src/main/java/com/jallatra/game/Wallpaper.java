/*
 * Paints an animated background onto a caller-supplied canvas: a pulsing warm glow, fifteen
 * drifting particles and four staggered star flashes. The static initializer fixes each particle's
 * start, drift, size, phase and spin from a seeded random source and renders the glow bitmap once.
 * draw then derives each frame from the time argument alone, so equal timestamps give equal
 * pictures. The shared Paint's alpha is set per bitmap and reset to 255 afterwards.
 */
package com.jallatra.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Random;

/** Процедурные обои: мягкий свет, плывущие частицы и вспышки звёзд. */
final class Wallpaper {

    private static final int PARTICLE_COUNT = 15;
    /**
     * Per particle: start x/y fraction, drift per second in x/y, size as a fraction of the shorter
     * side, phase in radians, spin rate or sway frequency, sway amplitude in degrees.
     */
    private static final float[][] params = new float[PARTICLE_COUNT][8];
    private static final RectF tmpRect = new RectF();
    private static final RectF lightRect = new RectF();
    private static Bitmap light;

    static {
        // The fixed seed gives the same particle layout on every launch.
        Random r = new Random(42);
        for (int i = 0; i < PARTICLE_COUNT; i++) {
            int type;
            // Indices 0–5 are small type 0, 6–10 medium type 1, 11–14 large type 2; draw repeats
            // this split.
            if (i < 6) type = 0; else if (i < 11) type = 1; else type = 2;
            float sizeBase;
            if (type == 0) sizeBase = 0.006f + r.nextFloat() * 0.004f;
            else if (type == 1) sizeBase = 0.012f + r.nextFloat() * 0.006f;
            else sizeBase = 0.022f + r.nextFloat() * 0.008f;
            // Keeps the drift within about ±0.4 rad of straight up, since the y step is negative
            // cosine and canvas y grows downward.
            float ang = (r.nextFloat() - 0.5f) * 0.8f;
            params[i][0] = r.nextFloat();
            params[i][1] = r.nextFloat();
            params[i][2] = (float) (Math.sin(ang) * sizeBase);
            params[i][3] = (float) (-Math.cos(ang) * sizeBase);
            if (type == 0) params[i][4] = 0.055f + r.nextFloat() * 0.022f;
            else if (type == 1) params[i][4] = 0.100f + r.nextFloat() * 0.035f;
            else params[i][4] = 0.160f + r.nextFloat() * 0.050f;
            params[i][5] = r.nextFloat() * 6.283f;
            if (type == 0) params[i][6] = 15.0f + r.nextFloat() * 25.0f;
            else params[i][6] = 0.45f + r.nextFloat() * 0.35f;
            params[i][7] = 9.0f + r.nextFloat() * 7.0f;
        }

        int sz = 256;
        light = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        Canvas lc = new Canvas(light);
        Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
        lp.setShader(new RadialGradient(sz / 2f, sz / 2f, sz / 2f, 0xFFFFE3A8, 0x00FFE3A8, Shader.TileMode.CLAMP));
        lc.drawRect(0, 0, sz, sz, lp);
    }

    private Wallpaper() {
    }

    static void draw(Canvas c, float w, float h, long now, Paint p, float alphaMul) {
        float unit = Math.min(w, h);
        float t = now / 1000f;

        // pulse swings 0..1, so the glow alpha runs from 40 to 82 before alphaMul scaling.
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.65f);
        int alpha = (int) ((40 + 42 * pulse) * alphaMul);
        lightRect.set(-w * 0.25f, -h * 0.30f, w * 1.25f, h * 0.95f);
        p.setAlpha(alpha);
        c.drawBitmap(light, null, lightRect, p);
        p.setAlpha(255);

        WallSnack ws = WallSnack.ALL[Settings.snackIdx];
        Bitmap star = Assets.get("particle_star");
        Bitmap bonbon = Assets.get("particle_bonbon");
        Bitmap bx = Assets.get(ws.xAsset);
        Bitmap bo = Assets.get(ws.oAsset);

        for (int i = 0; i < PARTICLE_COUNT; i++) {
            int type;
            if (i < 6) type = 0; else if (i < 11) type = 1; else type = 2;
            Bitmap bmp = type == 0 ? (i % 2 == 0 ? star : bonbon) : (type == 1 ? bx : bo);
            float size = params[i][4] * unit;
            // Large particles also breathe by ±5% in size.
            if (type == 2) size *= 1f + 0.05f * (float) Math.sin(t * 0.8f + params[i][5]);

            float fx = frac(params[i][0] + params[i][2] * t);
            float fy = frac(params[i][1] + params[i][3] * t);
            // The travel range is widened by size on each side so a particle is fully off screen
            // before wrapping; fx = 0 puts its centre at -size.
            float sx = fx * (w + size * 2f) - size;
            float sy = fy * (h + size * 2f) - size;

            float particleAlphaMax = (type == 0 ? 0.30f : (type == 1 ? 0.42f : 0.28f)) * alphaMul;
            float rot;
            // Type 0 spins continuously, the others sway between ±params[i][7] degrees.
            if (type == 0) rot = (params[i][5] + params[i][6] * t) % 360f;
            else rot = params[i][7] * (float) Math.sin(params[i][6] * t + params[i][5]);

            treat(c, bmp, sx, sy, size, rot, (int) (particleAlphaMax * 255f), p);
        }

        for (int cyc = 0; cyc < 4; cyc++) {
            float offset = cyc * 1.37f;
            float period = 5.5f;
            float pulseT = t + offset;
            // Each cycle lights for the first 1.5 s of every 5.5 s period, the 1.37 s offsets
            // staggering them; e.g. t = 6.0 on cycle 0 gives iter 1 and lt 0.5, so pu ≈ 0.33 and
            // alpha ≈ 164 when alphaMul is 1.
            int iter = (int) (pulseT / period);
            float lt = pulseT - iter * period;
            if (lt >= 1.5f) continue;

            // Position hashes iter and cyc, so each flash appears at a new spot inside the 8%–92%
            // margins.
            float px = frac((float) Math.sin((iter * 127.1f + cyc * 311.7f) * 43758.5453f));
            float py = frac((float) Math.sin((iter * 269.5f + cyc * 183.3f) * 28001.8384f));
            float pu = lt / 1.5f;
            float sxA = (0.08f + px * 0.84f) * w;
            float syA = (0.08f + py * 0.84f) * h;
            float ssz = unit * (0.03f + py * 0.02f) * (0.7f + pu * 0.5f);
            float rotA = pu * 90f + cyc * 30f;
            int aA = (int) ((float) Math.sin(pu * Math.PI) * alphaMul * 190f);

            treat(c, star, sxA, syA, ssz, rotA, aA, p);
        }
    }

    /**
     * Fits bmp inside a size-by-size square keeping its aspect: a 200×100 bitmap at size 40 gets
     * 40×20, a 100×200 one gets 20×40 via the swap below; save/restore keeps the rotation off
     * later draws.
     */
    private static void treat(Canvas c, Bitmap bmp, float cx, float cy, float size, float rot, int alpha, Paint p) {
        int bw = bmp.getWidth();
        int bh = bmp.getHeight();
        float aspect = bw / (float) bh;
        float w = size, hh = w / aspect;
        if (hh > w) { hh = w; w = hh * aspect; }
        tmpRect.set(cx - w / 2f, cy - hh / 2f, cx + w / 2f, cy + hh / 2f);
        p.setAlpha(alpha);
        if (rot != 0f) {
            c.save();
            c.rotate(rot, cx, cy);
            c.drawBitmap(bmp, null, tmpRect, p);
            c.restore();
        } else {
            c.drawBitmap(bmp, null, tmpRect, p);
        }
        p.setAlpha(255);
    }

    /**
     * Keeps the fractional part in [0, 1) for negatives too: -0.3 gives 0.7.
     */
    private static float frac(float v) {
        float r = v % 1.0f;
        return r < 0 ? r + 1.0f : r;
    }
}
