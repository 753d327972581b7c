package com.jallatra.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** Кнопка-картинка с подписью и общие помощники для мультяшного текста. */
final class UiButton {
    /** Заливка и обводка крупного текста, цвет мелкого текста и его светлая подложка. */
    static final int CARTOON_FILL = 0xFFFFF6E8, CARTOON_OUTLINE = 0xFF7A5643;
    /**
     * SMALL_HALO's own alpha is kept as a share of the caller's alpha. For a = 255 it is 204.
     */
    static final int SMALL_FILL = 0xFF4A3526, SMALL_HALO = 0xCCFFF6E8;

    final RectF rect;
    String label;
    boolean pressed;
    final Bitmap normal, pressedBmp;

    UiButton(RectF rect, String label, Bitmap normal, Bitmap pressed) {
        this.rect = rect; this.label = label; this.normal = normal; this.pressedBmp = pressed;
    }

    void setLabel(String label) { this.label = label; }

    boolean contains(float x, float y) { return rect.contains(x, y); }

    /** Картинка нажатого или обычного состояния во весь rect, подпись по центру (при нажатии ниже на 3%). */
    void draw(Canvas c, Paint bitmapPaint, Paint textPaint) {
        // With no pressed bitmap, the normal one is drawn in both states.
        Bitmap b = pressed && pressedBmp != null ? pressedBmp : normal;
        if (b != null) c.drawBitmap(b, null, rect, bitmapPaint);
        if (label == null) return;
        // Text size is 34% of the button height, with the baseline 0.36×size below the centre. For
        // height 200: size 68, baseline 24.5 lower, plus 6 while pressed.
        float size = rect.height() * 0.34f;
        float off = pressed ? rect.height() * 0.03f : 0f;
        cartoonText(c, textPaint, label, rect.centerX(), rect.centerY() + size * 0.36f + off, size,
                size * 0.12f, rect.width() * 0.86f, Paint.Align.CENTER, true, 1f);
    }

    static void cartoonText(Canvas c, Paint p, String s, float x, float y, float size, float outline,
                            float maxWidth, Paint.Align align) {
        cartoonText(c, p, s, x, y, size, outline, maxWidth, align, false, 1f);
    }

    /** Светлый текст в тёмной обводке; сжимается, чтобы влезть в maxWidth; shadow — тень под ним. */
    static void cartoonText(Canvas c, Paint p, String s, float x, float y, float size, float outline,
                            float maxWidth, Paint.Align align, boolean shadow, float alpha) {
        // Null text, or alpha at or below 0.01, draws nothing.
        if (s == null || alpha <= 0.01f) return;
        float k = fit(p, s, size, maxWidth);
        // The outline shrinks with the text so it stays in proportion.
        outline *= k;
        int a = (int) (255 * Math.min(1f, alpha));
        p.setTextAlign(align);
        p.setStrokeJoin(Paint.Join.ROUND);
        // The outline colour is drawn filled and stroked; the light fill then covers its inside,
        // so only the outer rim shows.
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeWidth(outline);
        p.setColor(CARTOON_OUTLINE);
        if (shadow) {
            // The shadow is the outline at a third of the alpha, shifted down by 0.8 of the
            // outline width.
            p.setAlpha(a / 3);
            c.drawText(s, x, y + outline * 0.8f, p);
        }
        p.setAlpha(a);
        c.drawText(s, x, y, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(CARTOON_FILL);
        p.setAlpha(a);
        c.drawText(s, x, y, p);
        // The paint is shared between calls. Alpha is restored, but size, colour and style stay as
        // last set.
        p.setAlpha(255);
    }

    /** Мелкий тёмный текст со светлой подложкой, прозрачность alpha; сжимается до maxWidth. */
    static void smallTextA(Canvas c, Paint p, String s, float x, float y, float size, float maxWidth,
                           Paint.Align align, float alpha) {
        if (s == null || alpha <= 0.01f) return;
        float k = fit(p, s, size, maxWidth);
        int a = (int) (255 * Math.min(1f, alpha));
        p.setTextAlign(align);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size * k * 0.22f);
        p.setColor(SMALL_HALO);
        // The halo stroke is 22% of the fitted size, so it scales with the text.
        p.setAlpha(a * 0xCC / 255);
        c.drawText(s, x, y, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(SMALL_FILL);
        p.setAlpha(a);
        c.drawText(s, x, y, p);
        p.setAlpha(255);
    }

    /** Ставит размер текста, уменьшенный под maxWidth; возвращает коэффициент уменьшения. */
    private static float fit(Paint p, String s, float size, float maxWidth) {
        p.setTextSize(size);
        float w = p.measureText(s);
        // An empty string (width 0) keeps the full size. Otherwise it shrinks, e.g. 500 wide into
        // 400 gives k = 0.8.
        if (w <= maxWidth || w <= 0) return 1f;
        float k = maxWidth / w;
        p.setTextSize(size * k);
        return k;
    }

    /** Подписи, у которых бывает готовая картинка всей кнопки (плюс пара _pressed). */
    private static final String[][] ART = {{"Турнир", "lbl_tournament"}};

    /** Имя спрайта целой кнопки для подписи, если в Assets есть он и его _pressed; иначе null. */
    static String artSlugFor(String label) {
        // Whole-button art is used only when both the normal and _pressed sprites exist.
        for (String[] a : ART)
            if (a[0].equals(label) && Assets.get(a[1]) != null && Assets.get(a[1] + "_pressed") != null)
                return a[1];
        return null;
    }
}
