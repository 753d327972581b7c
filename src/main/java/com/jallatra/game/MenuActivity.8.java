package com.jallatra.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class MenuActivity extends Activity {

    /* ================= ВИД ================= */
    private class MenuView extends View {
        final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        float dp;

        // магазин
        final RectF[] cards = new RectF[20];
        final RectF[] tabs = new RectF[8];
        int shopTab = 0; // 0 доски, 1 фишки, 2 рамки, 3 фоны, 4 стены, 5 питомцы, 6 шапки, 7 эффекты победы
        float tabScroll = 0, tabTarget = 0, cardScroll = 0;

        final RectF tmp = new RectF();
        final Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path clipP = new Path();

        // тряска карточки и подсказка «не хватает монеток»
        int shakeIdx = -1; long shakeAt = -1;
        long hintAt = -1; int hintNeed = 0;

        boolean isNewItem(int i) {
            if (shopTab == 0) return i >= 8;        // доски
            if (shopTab == 1) return i >= 5;        // фишки
            if (shopTab == 3) return i >= 4;        // фоны
            if (shopTab == 4) return i >= 5;        // стены
            if (shopTab == 5) return i >= 1;        // питомцы
            // Index HatSkin.ALL.length is the extra treat card shopCount() adds at the end, so it
            // is never marked new.
            if (shopTab == 6) return i >= 5 && i < HatSkin.ALL.length; // шапки
            if (shopTab == 7) return i >= 1;        // эффекты победы
            return false;
        }

        int shopCount() {
            if (shopTab == 0) return BoardSkin.ALL.length;
            if (shopTab == 1) return PieceSkin.ALL.length;
            if (shopTab == 2) return FrameSkin.ALL.length;
            if (shopTab == 3) return BackgroundSkin.ALL.length;
            if (shopTab == 4) return WallSnack.ALL.length;
            if (shopTab == 5) return PetSkin.ALL.length;
            if (shopTab == 7) return WinFx.ALL.length;
            // The hat tab (6) falls through to here, and so does any unlisted tab index. Its count
            // is one past HatSkin.ALL so the last card is the treat, which drawShop handles as a
            // separate case.
            return HatSkin.ALL.length + 1;           // + «лакомство»
        }

        float tabMax() { return Math.max(0, tabs[7].right + 10 * dp - getWidth()); }
        float cardMax() {
            int n = shopCount();
            // Assumes shopCount() is at least 1 and cards[] is laid out for every item of the
            // current tab; with zero items, cards[-1] throws. Scroll limit example: if the last
            // card ends at y=1500 and the clip bottom is at 0.725×2000=1450, the cards can scroll
            // 50 px.
            return Math.max(0, cards[n - 1].bottom - getHeight() * 0.725f);
        }

        /** Прокручивает ряд вкладок так, чтобы вкладка t стала по центру; snap — сразу, без доезда. */
        void showTab(int t, boolean snap) {
            // The target is clamped to [0, tabMax()] so a tab near either edge never scrolls past
            // the end of the row.
            float need = clampF(tabs[t].centerX() - getWidth() / 2f, 0, tabMax());
            if (snap) tabScroll = need;
            tabTarget = need;
        }

        /* ---------- магазин: вкладки и сетка ---------- */
        void drawShop(Canvas c, long now) {
            // плавно доезжаем до целевой вкладки
            if (Math.abs(tabTarget - tabScroll) > 0.5f) tabScroll += (tabTarget - tabScroll) * 0.25f;
            else tabScroll = tabTarget;
            String[] names = {"Доски", "Фишки", "Рамки", "Обои", "Вкусняшки", "Питомцы", "Шапки", "Эффекты"};
            c.save();
            c.translate(-tabScroll, 0);
            for (int i = 0; i < 8; i++) {
                RectF r = tabs[i];
                boolean sel = shopTab == i;
                if (sel) c.drawBitmap(Assets.get("btn_normal"), null, r, bmp);
                else { pf.setStyle(Paint.Style.FILL); pf.setColor(0x66776E65); c.drawRoundRect(r, r.height() / 2, r.height() / 2, pf); }
                UiButton.smallTextA(c, text, names[i], r.centerX(), r.centerY() + r.height() * 0.16f,
                        14 * dp, r.width() - 10 * dp, Paint.Align.CENTER, sel ? 0.95f : 0.7f);
            }
            c.restore();
            // тонкий индикатор прокрутки вкладок — когда вкладки не влезают в ряд
            if (tabMax() > 1) {
                float iw = getWidth() * 0.3f, ix = (getWidth() - iw) / 2f, iy = tabs[0].bottom + 6 * dp;
                pf.setStyle(Paint.Style.FILL); pf.setColor(0x33776E65);
                c.drawRoundRect(ix, iy, ix + iw, iy + 3 * dp, 2 * dp, 2 * dp, pf);
                // Thumb width is the visible fraction of the tab row, with a 14 dp minimum.
                // Example: with width 1000 and tabMax 500 the thumb is two thirds of the track.
                // The division in the next line is safe only because tabMax() > 1 here.
                float tw = Math.max(iw * getWidth() / (tabMax() + getWidth()), 14 * dp);
                float tx = ix + (iw - tw) * (tabScroll / tabMax());
                pf.setColor(0xFFEDC22E);
                c.drawRoundRect(tx, iy, tx + tw, iy + 3 * dp, 2 * dp, 2 * dp, pf);
            }

            // карточки; клиппинг от шапки до меню, контент скроллится
            Bitmap coinBmp = Assets.get("coin");
            c.save();
            // Cards are clipped to the band between 30.8% and 72.5% of the height. cardMax() uses
            // the same 0.725 bottom, so the two must change together.
            c.clipRect(0, getHeight() * 0.308f, getWidth(), getHeight() * 0.725f);
            c.translate(0, -cardScroll);
            for (int i = 0; i < shopCount(); i++) {
                String name; int price; boolean seasonal; boolean sel, owned;
                Bitmap a, a2 = null;
                if (shopTab == 0) {
                    BoardSkin b = BoardSkin.ALL[i]; name = b.name; sel = Settings.boardIdx == i;
                    owned = Settings.owned(i); price = b.effPrice(); seasonal = b.inSeason();
                    a = Assets.get(b.asset);
                } else if (shopTab == 1) {
                    PieceSkin p = PieceSkin.ALL[i]; name = p.name; sel = Settings.pieceIdx == i;
                    owned = Settings.ownedPiece(i); price = p.effPrice(); seasonal = p.inSeason();
                    a = Assets.get(p.xAsset); a2 = Assets.get(p.oAsset);
                } else if (shopTab == 2) {
                    FrameSkin f = FrameSkin.ALL[i]; name = f.name; sel = Settings.frameIdx == i;
                    owned = Settings.ownedFrame(i); price = f.price; seasonal = false; a = null;
                } else if (shopTab == 3) {
                    BackgroundSkin b = BackgroundSkin.ALL[i]; name = b.name; sel = Settings.bgIdx == i;
                    owned = Settings.ownedBg(i); price = b.effPrice(); seasonal = b.inSeason();
                    a = Assets.get(b.asset);
                } else if (shopTab == 4) {
                    WallSnack s = WallSnack.ALL[i]; name = s.name; sel = Settings.snackIdx == i;
                    owned = Settings.ownedSnack(i); price = s.price; seasonal = false;
                    a = Assets.get(s.xAsset); a2 = Assets.get(s.oAsset);
                } else if (shopTab == 5) {
                    PetSkin pk = PetSkin.ALL[i]; name = pk.name; sel = Settings.petIdx == i;
                    owned = Settings.ownedPet(i); price = pk.price; seasonal = false;
                    a = Assets.get(pk.eyeFrame(1));
                } else if (shopTab == 7) {
                    WinFx fx = WinFx.ALL[i]; name = fx.name; sel = Settings.fxIdx == i;
                    owned = Settings.ownedFx(i); price = fx.price; seasonal = false;
                    a = Assets.get(fx.preview);
                } else {
                    if (i < HatSkin.ALL.length) {
                        HatSkin h = HatSkin.ALL[i]; name = h.name; sel = Settings.hatIdx == i;
                        owned = Settings.ownedHat(i); price = h.effPrice(); seasonal = h.inSeason(); a = null;
                    } else { // последняя карточка — «лакомство»
                        // The treat is never owned or selected, so it always shows its price of
                        // 25.
                        name = "Лакомство"; sel = false; owned = false; price = 25;
                        seasonal = false; a = Assets.get("o_candy");
                    }
                }
                // Cards that are owned never look dimmed. Unaffordable ones are drawn at 55%
                // alpha, and cAlpha is used for the fill, stroke, preview and text.
                boolean affordable = owned || Settings.coins >= price;
                float cAlpha = affordable ? 1f : 0.55f;

                // This is a copy, so shake and selection inset do not change the stored layout
                // rect in cards[].
                RectF r = new RectF(cards[i]);
                if (i == shakeIdx && shakeAt > 0) { // затухающая тряска карточки
                    // The shake lasts 450 ms. Amplitude is 1.2% of the card width and shrinks
                    // linearly to zero. Once it is done, shakeIdx is reset so the check stops
                    // running.
                    float p = (now - shakeAt) / 450f;
                    if (p < 1) r.offset((float) Math.sin(p * 26) * r.width() * 0.012f * (1 - p), 0);
                    else shakeIdx = -1;
                }
                // A negative inset grows the selected card by 3 dp on each side.
                if (sel) r.inset(-3 * dp, -3 * dp);
                pf.setStyle(Paint.Style.FILL);
                pf.setColor(owned ? 0xFFBBADA0 : 0xFFA89888);
                // setAlpha is applied after setColor because setColor resets the alpha. It is
                // restored to 255 afterwards because pf is shared with later drawing.
                pf.setAlpha((int) (255 * cAlpha));
                c.drawRoundRect(r, 12 * dp, 12 * dp, pf);
                pf.setStyle(Paint.Style.STROKE);
                pf.setStrokeWidth(sel ? 4 * dp : 2 * dp);
                pf.setColor(sel ? 0xFFEDC22E : 0xFF776E65);
                pf.setAlpha((int) (255 * cAlpha));
                c.drawRoundRect(r, 12 * dp, 12 * dp, pf);
                pf.setStyle(Paint.Style.FILL);
                // The shared paint pf and the bitmap paint bmp are reset after each use so the
                // next card or badge starts opaque and filled.
                pf.setAlpha(255);

                // бейдж «новинка» — поверх карточки, с заливкой и обводкой
                if (isNewItem(i) && !owned) {
                    // Text size is set before measureText so the badge width matches the size the
                    // label is drawn at.
                    text.setTextSize(10 * dp);
                    float bw = text.measureText("новинка") + 11 * dp;
                    RectF nb = new RectF(r.right - bw, r.top + 5 * dp,
                            r.right, r.top + 22 * dp);
                    pf.setColor(0xFFEDC22E);
                    c.drawRoundRect(nb, 8 * dp, 8 * dp, pf);
                    pf.setColor(0xFF776E65);
                    pf.setStyle(Paint.Style.STROKE);
                    pf.setStrokeWidth(1.5f * dp);
                    c.drawRoundRect(nb, 8 * dp, 8 * dp, pf);
                    pf.setStyle(Paint.Style.FILL);
                    UiButton.smallTextA(c, text, "новинка", nb.centerX(), nb.centerY() + 3.5f * dp,
                            10 * dp, nb.width(), Paint.Align.CENTER, 1f);
                }

                // превью-эскиз
                float pw = r.height() * 0.74f, ph = pw;
                // The square preview is 74% of the card height, inset 10% of the height from the
                // left edge.
                RectF prev = new RectF(r.left + r.height() * 0.10f, r.centerY() - ph / 2,
                        r.left + r.height() * 0.10f + pw, r.centerY() + ph / 2);
                RectF prev2 = null;
                if (shopTab == 2) {
                    // эскиз рамки: светлая плашка в тёмной рамке + угловой эскиз
                    pf.setStyle(Paint.Style.FILL); pf.setColor(0xFF3B2A1A); pf.setAlpha((int) (255 * cAlpha));
                    c.drawRoundRect(prev, 8 * dp, 8 * dp, pf);
                    RectF pin = new RectF(prev); pin.inset(3 * dp, 3 * dp);
                    pf.setColor(0xFFFAF8EF); c.drawRoundRect(pin, 6 * dp, 6 * dp, pf);
                    pf.setAlpha(255);
                    FrameSkin f = FrameSkin.ALL[i];
                    // Frames have no bitmap in `a`. Frames without a corner asset get a plain
                    // outline so the preview stays visible.
                    if (f.cornerAsset != null) {
                        bmp.setAlpha((int) (255 * cAlpha));
                        FrameSkin.drawIn(c, f, prev.left, prev.top, prev.width(), prev.height(), bmp, 0.16f);
                        bmp.setAlpha(255);
                    } else {
                        pf.setStyle(Paint.Style.STROKE); pf.setStrokeWidth(2 * dp);
                        pf.setColor(0xFF776E65); c.drawRoundRect(pin, 6 * dp, 6 * dp, pf);
                        pf.setStyle(Paint.Style.FILL);
                    }
                } else if (shopTab == 3) {
                    // эскиз обоев: картинка, обрезанная под плашку
                    clipP.reset(); clipP.addRoundRect(prev, 8 * dp, 8 * dp, Path.Direction.CW);
                    c.save(); c.clipPath(clipP);
                    // Cover-fit, the opposite of fitInto: the larger scale fills the whole rounded
                    // box and the overflow is clipped. Example: a 1080×1920 image in a 100×100 box
                    // gives sc≈0.093 and draws about 100×178.
                    float sc = Math.max(prev.width() / a.getWidth(), prev.height() / a.getHeight());
                    float dw = a.getWidth() * sc, dh = a.getHeight() * sc;
                    tmp.set(prev.centerX() - dw / 2, prev.centerY() - dh / 2, prev.centerX() + dw / 2, prev.centerY() + dh / 2);
                    bmp.setAlpha((int) (255 * cAlpha)); c.drawBitmap(a, null, tmp, bmp); c.restore();
                    bmp.setAlpha(255);
                } else if (shopTab == 6 && i < HatSkin.ALL.length) {
                    // превью шапки: текущий питомец с надетой шапочкой
                    Bitmap eye = Assets.get(PetSkin.cur().eyeFrame(1));
                    float phh = pw * 0.62f, phw = phh * eye.getWidth() / eye.getHeight();
                    RectF pr = new RectF(prev.centerX() - phw / 2, prev.top + pw * 0.30f,
                            prev.centerX() + phw / 2, prev.top + pw * 0.30f + phh);
                    clipP.reset(); clipP.addRoundRect(prev, 8 * dp, 8 * dp, Path.Direction.CW);
                    c.save(); c.clipPath(clipP); bmp.setAlpha((int) (255 * cAlpha));
                    c.drawBitmap(eye, null, pr, bmp);
                    HatSkin.drawHat(c, HatSkin.ALL[i], pr, bmp);
                    c.restore(); bmp.setAlpha(255);
                } else {
                    if (a2 != null) {
                        // Two-bitmap items, such as pieces and snacks, show their second image in
                        // a second square 4 dp to the right. The name then starts after it.
                        prev2 = new RectF(prev.right + 4 * dp, prev.top, prev.right + 4 * dp + pw, prev.bottom);
                    }
                    clipP.reset(); clipP.addRoundRect(prev, 8 * dp, 8 * dp, Path.Direction.CW);
                    c.save(); c.clipPath(clipP); bmp.setAlpha((int) (255 * cAlpha));
                    fitInto(c, a, prev); c.restore();
                    if (prev2 != null) {
                        clipP.reset(); clipP.addRoundRect(prev2, 8 * dp, 8 * dp, Path.Direction.CW);
                        c.save(); c.clipPath(clipP); bmp.setAlpha((int) (255 * cAlpha));
                        fitInto(c, a2, prev2); c.restore();
                    }
                    bmp.setAlpha(255);
                }

                // название, мелкая пометка сезона и цена
                float nx = (prev2 != null ? prev2.right : prev.right) + 12 * dp;
                UiButton.cartoonText(c, text, name, nx, r.top + r.height() * 0.44f, r.height() * 0.3f,
                        r.height() * 0.055f, r.width() * 0.45f, Paint.Align.LEFT, true, cAlpha);
                if (seasonal && !owned) {
                    UiButton.smallTextA(c, text, "сезонная скидка −20%", nx,
                            r.top + r.height() * 0.70f, r.height() * 0.21f, r.width() * 0.5f,
                            Paint.Align.LEFT, 0.9f * cAlpha);
                }
                if (shopTab == 6 && i >= HatSkin.ALL.length) {
                    UiButton.smallTextA(c, text, "10 секунд счастья", nx,
                            r.top + r.height() * 0.70f, r.height() * 0.21f, r.width() * 0.5f,
                            Paint.Align.LEFT, 0.9f * cAlpha);
                }
                if (!owned) {
                    float ch = r.height() * 0.3f;
                    String ps = String.valueOf(price);
                    // Same here: the size must be set before measuring so the coin can be placed
                    // next to the price.
                    text.setTextSize(r.height() * 0.26f);
                    float pwd = text.measureText(ps);
                    float endX = r.right - 12 * dp;
                    // The coin and price are right-aligned: the text ends 12 dp from the card
                    // edge, and the coin sits 6 dp to the left of the measured text.
                    RectF cr = new RectF(endX - pwd - 6 * dp - ch, r.centerY() - ch / 2,
                            endX - pwd - 6 * dp, r.centerY() + ch / 2);
                    bmp.setAlpha((int) (255 * cAlpha));
                    c.drawBitmap(coinBmp, null, cr, bmp); bmp.setAlpha(255);
                    UiButton.smallTextA(c, text, ps, endX - pwd, r.centerY() + ch * 0.3f,
                            r.height() * 0.3f, r.width(), Paint.Align.LEFT, 0.95f * cAlpha);
                } else {
                    UiButton.smallTextA(c, text, sel ? "выбрана" : "выбрать", r.right - 12 * dp,
                            r.centerY() + r.height() * 0.09f, r.height() * 0.24f, r.width() * 0.4f,
                            Paint.Align.RIGHT, (sel ? 1f : 0.9f) * cAlpha);
                }
            }
            c.restore();
            // подсказка «не хватает монеток» — плавно всплывает и гаснет
            if (hintAt > 0 && now - hintAt < 1800) {
                // Opacity is the product of a 200 ms fade-in and a 400 ms fade-out inside the 1800
                // ms window. Example: at 1600 ms, 1×(200/400)=0.5.
                float t = clamp01((now - hintAt) / 200f) * clamp01((1800 - (now - hintAt)) / 400f);
                UiButton.smallTextA(c, text, "Не хватает " + hintNeed + " монеток — играйте и зарабатывайте!",
                        getWidth() / 2f, getHeight() * 0.727f, 13 * dp, getWidth() * 0.9f,
                        Paint.Align.CENTER, t);
            }
        }

        void fitInto(Canvas c, Bitmap bitmap, RectF dst) {
            float ar = (float) bitmap.getWidth() / bitmap.getHeight(), br = dst.width() / dst.height();
            // Contain-fit: when the box is narrower than the bitmap's aspect, width sets the size,
            // otherwise height does. Example: a 200×100 bitmap (ar=2) in a 100×100 box gives
            // w=100, h=50, centred vertically.
            float w = br < ar ? dst.width() : dst.height() * ar, h = w / ar;
            tmp.set(dst.centerX() - w / 2, dst.centerY() - h / 2, dst.centerX() + w / 2, dst.centerY() + h / 2);
            c.drawBitmap(bitmap, null, tmp, bmp);
        }

    }
}
