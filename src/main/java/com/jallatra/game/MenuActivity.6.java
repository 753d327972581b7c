package com.jallatra.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.Toast;

public class MenuActivity extends Activity {

    private class MenuView extends View {
        UiButton accBtn;
        UiButton decBtn;
        final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF tmp = new RectF();
        final Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);
        long splashAt = -1L;
        float loadDisp = 0.0F;
        final RectF vkGateBtn = new RectF();
        boolean vkGatePressed = false;
        final Paint ofill = new Paint(Paint.ANTI_ALIAS_FLAG);
        // slot 0 is "no frame", the rest follow AvaFrame.ALL
        final RectF[] frameCard = new RectF[AvaFrame.ALL.length + 1];
        float frameScroll = 0.0F;
        float dp;

        void drawFoundDialog(Canvas canvas, long now) {
            float w = getWidth();
            float h = getHeight();
            ofill.setColor(-937092850);
            canvas.drawRect(0.0F, 0.0F, w, h, ofill);
            // The box is capped at 420 dp but shrinks to 88% of the width on narrow screens. Its
            // height is fixed at 350 dp whatever the screen height.
            float boxW = Math.min(0.88F * w, dp * 420.0F);
            float boxH = dp * 350.0F;
            RectF box = new RectF((w - boxW) / 2.0F, (h - boxH) / 2.0F, (w + boxW) / 2.0F, (h + boxH) / 2.0F);
            // drop shadow
            pf.setStyle(Paint.Style.FILL);
            pf.setColor(863465061);
            canvas.drawRoundRect(box.left + dp * 4.0F, box.top + dp * 7.0F, box.right + dp * 4.0F,
                    box.bottom + 7.0F * dp, dp * 18.0F, dp * 18.0F, pf);
            pf.setColor(-329489);
            canvas.drawRoundRect(box, dp * 18.0F, dp * 18.0F, pf);
            pf.setStyle(Paint.Style.STROKE);
            pf.setStrokeWidth(dp * 2.5F);
            pf.setColor(-8950171);
            canvas.drawRoundRect(box, dp * 18.0F, dp * 18.0F, pf);
            pf.setStyle(Paint.Style.FILL);
            float cx = w / 2.0F;
            UiButton.cartoonText(canvas, text, "\u0418\u0433\u0440\u0430 \u043d\u0430\u0439\u0434\u0435\u043d\u0430!",
                    cx, box.top + 46.0F * dp, dp * 26.0F, dp * 3.2F, boxW * 0.92F, Paint.Align.CENTER);
            float avaSize = dp * 92.0F;
            float avaRadius = avaSize / 2.0F;
            RectF ava = new RectF(cx - avaRadius, box.top + dp * 66.0F, cx + avaRadius,
                    box.top + dp * 66.0F + avaSize);
            if (OnlineSearch.oppBmp != null) {
                drawRoundAvatar(canvas, OnlineSearch.oppBmp, ava, dp * 3.0F, -1195474);
            } else {
                // no picture: coloured circle with the opponent's initial
                pf.setColor(-1195474);
                canvas.drawCircle(ava.centerX(), ava.centerY(), avaRadius, pf);
                pf.setStyle(Paint.Style.STROKE);
                pf.setStrokeWidth(dp * 3.0F);
                pf.setColor(-4684277);
                canvas.drawCircle(ava.centerX(), ava.centerY(), avaRadius - dp * 1.5F, pf);
                pf.setStyle(Paint.Style.FILL);
                // oppName must be non-null here. A name that is blank after trimming shows "?"
                // instead of an initial.
                String name = OnlineSearch.oppName.trim();
                String initial = name.isEmpty() ? "?" : name.substring(0, 1);
                UiButton.cartoonText(canvas, text, initial, ava.centerX(), ava.centerY() + 15.0F * dp, dp * 40.0F,
                        dp * 4.0F, avaSize, Paint.Align.CENTER);
            }
            AvaFrame.draw(canvas, OnlineSearch.oppFrame, ava, bmp);
            float nameW = 0.8F * boxW;
            String shownName = clipName(OnlineSearch.oppName, nameW);
            UiButton.cartoonText(canvas, text, shownName, cx, ava.bottom + 40.0F * dp, dp * 18.0F, dp * 2.4F,
                    boxW * 0.86F, Paint.Align.CENTER);
            String status = OnlineSearch.accepted
                    ? "\u0436\u0434\u0451\u043c \u0441\u043e\u043f\u0435\u0440\u043d\u0438\u043a\u0430\u2026"
                    : "\u0441\u044b\u0433\u0440\u0430\u0435\u043c \u043f\u0430\u0440\u0442\u0438\u044e?";
            UiButton.smallTextA(canvas, text, status, cx, ava.bottom + 62.0F * dp, dp * 11.5F, nameW,
                    Paint.Align.CENTER, 0.8F);
            float btnW = 0.42F * boxW;
            float btnH = btnW / 2.75F;
            // Both buttons are created once and reused. Their rects are reset on every draw, so
            // tap tests see the position from the last frame drawn.
            if (accBtn == null) {
                accBtn = new UiButton(new RectF(), "\u041f\u0440\u0438\u043d\u044f\u0442\u044c",
                        Assets.get("btn_normal"), Assets.get("btn_pressed"));
                decBtn = new UiButton(new RectF(), "\u041e\u0442\u043a\u043b\u043e\u043d\u0438\u0442\u044c",
                        Assets.get("btn_normal"), Assets.get("btn_pressed"));
            }
            float margin = boxW * 0.04F;
            accBtn.rect.set(box.left + margin, box.bottom - btnH - dp * 16.0F, box.left + margin + btnW,
                    box.bottom - dp * 16.0F);
            decBtn.rect.set(box.right - margin - btnW, box.bottom - btnH - dp * 16.0F, box.right - margin,
                    box.bottom - dp * 16.0F);
            // The accept button stays drawn in its pressed state while the acceptance is pending,
            // which also mirrors the status line above.
            accBtn.pressed = OnlineSearch.accepted;
            accBtn.draw(canvas, bmp, text);
            decBtn.draw(canvas, bmp, text);
        }

        // shortens the name with an ellipsis until it fits maxWidth
        String clipName(String name, float maxWidth) {
            if (text.measureText(name) <= maxWidth) {
                return name;
            }
            while (name.length() > 1 && text.measureText(name + "\u2026") > maxWidth) {
                name = name.substring(0, name.length() - 1);
            }
            return name + "\u2026";
        }

        /**
         * Row i maps to AvaFrame.ALL[i - 1], and row 0 is the "no frame" entry. Only the band from
         * 24.5% to 74.5% of the height is visible: with rows 9.8% of the height each, that is
         * about 5.1 rows. frameScroll shifts the list inside that band.
         */
        void drawFrameList(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float listTop = 0.245F * h;
            float rowH = h * 0.098F;
            int count = AvaFrame.ALL.length + 1;
            UiButton.smallTextA(canvas, text, "\u0440\u0430\u043c\u043e\u043a: " + AvaFrame.ALL.length, w / 2.0F,
                    h * 0.225F, dp * 13.0F, w, Paint.Align.CENTER, 0.8F);
            Bitmap avatar = MenuActivity.this.vkAvatar();
            canvas.save();
            canvas.clipRect(0.0F, listTop, w, 0.745F * h);
            // After this translate, card rects are in list space. A tap must be converted by
            // subtracting (listTop - frameScroll) from y and checked against the clip band before
            // calling frameTap.
            canvas.translate(0.0F, listTop - frameScroll);
            for (int i = 0; i < count; i++) {
                float rowY = i * rowH;
                if (frameCard[i] == null) {
                    frameCard[i] = new RectF();
                }
                RectF card = frameCard[i];
                card.set(0.05F * w, rowY + dp * 2.0F, w * 0.95F, rowY + rowH - dp * 2.0F);
                boolean selected = Settings.avaIdx == i;
                if (selected) {
                    pf.setStyle(Paint.Style.FILL);
                    pf.setColor(1088987965);
                    canvas.drawRoundRect(card, dp * 12.0F, dp * 12.0F, pf);
                    pf.setStyle(Paint.Style.STROKE);
                    pf.setStrokeWidth(dp * 2.5F);
                    pf.setColor(-1531075);
                    canvas.drawRoundRect(card, dp * 12.0F, dp * 12.0F, pf);
                    pf.setStyle(Paint.Style.FILL);
                }
                float avaSize = rowH * 0.74F;
                float avaLeft = 0.07F * w;
                float rowCy = rowY + rowH / 2.0F;
                float avaRadius = avaSize / 2.0F;
                float avaRight = avaLeft + avaSize;
                RectF ava = new RectF(avaLeft, rowCy - avaRadius, avaRight, rowCy + avaRadius);
                if (avatar != null) {
                    drawRoundAvatar(canvas, avatar, ava, 0.0F, 0);
                } else {
                    pf.setColor(-1195474);
                    canvas.drawCircle(ava.centerX(), ava.centerY(), avaRadius, pf);
                }
                AvaFrame.draw(canvas, i, ava, bmp);
                float textX = avaRight + dp * 10.0F;
                String title = i == 0 ? "\u0411\u0435\u0437 \u0440\u0430\u043c\u043a\u0438" : AvaFrame.ALL[i - 1].name;
                UiButton.cartoonText(canvas, text, title, textX, rowY + 0.4F * rowH, dp * 14.0F, dp * 2.0F, w * 0.42F,
                        Paint.Align.LEFT);
                String info;
                if (i == 0) {
                    info = "\u043f\u0440\u043e\u0441\u0442\u0430\u044f \u0430\u0432\u0430\u0442\u0430\u0440\u043a\u0430";
                } else {
                    AvaFrame.F frame = AvaFrame.ALL[i - 1];
                    // A price of zero marks a frame that is earned through progress rather than
                    // bought, so it shows the requirement and the current progress instead of a
                    // price.
                    info = frame.price > 0 ? frame.price + " \u043c\u043e\u043d\u0435\u0442"
                            : AvaFrame.reqLabel(i) + ": " + frame.reqVal
                            + " \u2022 \u0443 \u0432\u0430\u0441 " + AvaFrame.progress(i);
                }
                UiButton.smallTextA(canvas, text, info, textX, rowY + avaSize, dp * 10.5F, w * 0.52F, Paint.Align.LEFT,
                        0.75F);
                // action badge on the right: selected / buy / locked / claim / wear
                int badgeColor;
                String badge;
                float badgeAlpha;
                if (selected) {
                    badge = "\u0432\u044b\u0431\u0440\u0430\u043d\u0430";
                    badgeColor = -1712807107;
                    badgeAlpha = 0.95F;
                } else {
                    badgeColor = -2139656603;
                    if (i != 0 && !AvaFrame.owned(i)) {
                        if (AvaFrame.ALL[i - 1].price > 0) {
                            badge = "\u043a\u0443\u043f\u0438\u0442\u044c";
                            badgeAlpha = 0.95F;
                        } else if (!AvaFrame.earned(i)) {
                            badge = "\u0437\u0430\u043a\u0440\u044b\u0442\u0430";
                            // A locked frame gets a fainter badge colour and 0.45 text alpha to
                            // set it apart from the actionable states.
                            badgeColor = 1081568869;
                            badgeAlpha = 0.45F;
                        } else {
                            badge = "\u0437\u0430\u0431\u0440\u0430\u0442\u044c";
                            badgeAlpha = 0.95F;
                        }
                    } else {
                        badge = "\u043d\u0430\u0434\u0435\u0442\u044c";
                        badgeAlpha = 0.95F;
                    }
                }
                // The size must be set before measureText, because the badge width is derived from
                // the measured text.
                text.setTextSize(dp * 12.0F);
                float badgeW = text.measureText(badge) + dp * 22.0F;
                float badgeH = 0.42F * rowH;
                float badgeRight = 0.93F * w;
                float badgeRadius = badgeH / 2.0F;
                RectF badgeRect = new RectF(badgeRight - badgeW, rowCy - badgeRadius, badgeRight, rowCy + badgeRadius);
                pf.setColor(badgeColor);
                canvas.drawRoundRect(badgeRect, badgeRadius, badgeRadius, pf);
                UiButton.smallTextA(canvas, text, badge, badgeRect.centerX(), badgeRect.centerY() + badgeH * 0.18F,
                        dp * 12.0F, badgeW, Paint.Align.CENTER, badgeAlpha);
            }
            canvas.restore();
        }

        /**
         * Only the first card containing the point is handled, and the method returns after it.
         * Card rects are in list space and include rows outside the visible band, so the caller
         * must filter taps first.
         */
        void frameTap(float x, float y) {
            for (int i = 0; i < frameCard.length; i++) {
                RectF card = frameCard[i];
                if (card != null && card.contains(x, y)) {
                    // Row 0 and owned frames are simply selected. Other rows are claimed if free
                    // and earned, bought if affordable, or explained in a toast otherwise.
                    if (i != 0 && !AvaFrame.owned(i)) {
                        AvaFrame.F frame = AvaFrame.ALL[i - 1];
                        // Coins are checked here before buyAvaFrame is called with the price.
                        if (frame.price == 0) {
                            if (AvaFrame.earned(i)) {
                                Settings.claimAvaFrame(i);
                                SoundFX.click();
                                Toast.makeText(MenuActivity.this,
                                        "\u0420\u0430\u043c\u043a\u0430 \u00ab" + frame.name
                                        + "\u00bb \u0432\u0430\u0448\u0430!", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(MenuActivity.this,
                                        "\u041d\u0443\u0436\u043d\u043e " + AvaFrame.reqLabel(i) + ": "
                                        + frame.reqVal + " (\u0441\u0435\u0439\u0447\u0430\u0441 "
                                        + AvaFrame.progress(i) + ")", Toast.LENGTH_SHORT).show();
                            }
                        } else if (Settings.coins >= frame.price) {
                            Settings.buyAvaFrame(i, frame.price);
                            SoundFX.click();
                            Toast.makeText(MenuActivity.this,
                                    "\u041a\u0443\u043f\u043b\u0435\u043d\u0430 \u0440\u0430\u043c\u043a\u0430 \u00ab"
                                    + frame.name + "\u00bb", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MenuActivity.this,
                                    "\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043c\u043e\u043d\u0435\u0442",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Settings.setAvaFrame(i);
                        SoundFX.click();
                    }
                    postInvalidateOnAnimation();
                    return;
                }
            }
        }

        void drawVkGate(Canvas canvas, long now) {
            float w = getWidth();
            float h = getHeight();
            // pops in 1.2 s after the splash started
            float appear = easeOutBack(clamp01(((now - splashAt) / 1000.0F - 1.2F) / 0.5F));
            if (appear <= 0.01F) {
                // While hidden, the tap rect is emptied so taps do not hit an invisible button.
                vkGateBtn.setEmpty();
                return;
            }
            float pulse = (float) Math.sin(now / 460.0) * 0.03F + 1.0F;
            // The logo pulses by ±3% on a sine wave with a period of about 2.9 s (2π × 460 ms).
            float logoSize = Math.min(0.17F * w, dp * 68.0F) * appear * pulse;
            float badgeSize = Math.min(w, h) * 0.185F;
            float cx = w / 2.0F;
            // This is placed below the full-size splash badge, but kept at least 132 dp above the
            // bottom edge on short screens.
            float logoY = Math.min(0.42F * h + badgeSize + 136.0F * dp, h - dp * 132.0F);
            // The press offset moves only the drawing, not the tap rect set at the end.
            float pressOffset = vkGatePressed ? dp * 3.0F : 0.0F;
            pf.setStyle(Paint.Style.FILL);
            pf.setColor(1495537416);
            float logoCy = logoY + pressOffset;
            canvas.drawCircle(cx + dp * 2.0F, dp * 5.0F + logoCy, 0.52F * logoSize, pf);
            float half = logoSize / 2.0F;
            tmp.set(cx - half, logoCy - half, cx + half, logoCy + half);
            canvas.drawBitmap(Assets.get("vk_logo"), null, tmp, bmp);
            float labelY = logoY + half + 22.0F * dp;
            UiButton.cartoonText(canvas, text,
                    "\u0412\u041e\u0419\u0422\u0418 \u0427\u0415\u0420\u0415\u0417 \u0412\u041a", cx, labelY, dp * 15.5F,
                    dp * 3.0F, w * 0.86F, Paint.Align.CENTER, true, clamp01(appear));
            UiButton.smallTextA(canvas, text,
                    "\u0432\u0445\u043e\u0434 \u043d\u0443\u0436\u0435\u043d, \u0447\u0442\u043e\u0431\u044b \u0438\u0433\u0440\u0430\u0442\u044c",
                    cx, labelY + 19.0F * dp, dp * 11.0F, w * 0.8F, Paint.Align.CENTER, clamp01(appear) * 0.7F);
            // tap area covers the logo and both captions
            float btnHalfW = Math.max(logoSize, w * 0.5F) / 2.0F;
            vkGateBtn.set(cx - btnHalfW, logoY - half - 6.0F * dp, cx + btnHalfW, labelY + dp * 32.0F);
        }

        void drawLoading(Canvas canvas, long now) {
            drawSplash(canvas, now, 1.0F);
            int width = getWidth();
            int height = getHeight();
            float target;
            String label;
            // first half of the bar is the content update, second half the asset loading
            if (ContentUpdate.progress >= 0.0F && ContentUpdate.progress < 1.0F) {
                target = ContentUpdate.progress * 0.5F;
                label = "\u041e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u043c \u043c\u0430\u0433\u0430\u0437\u0438\u043d\u2026";
            } else {
                target = Assets.progress * 0.5F + 0.5F;
                label = "\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0432\u043a\u0443\u0441\u043d\u044f\u0448\u043a\u0438\u2026";
            }
            // Moves 18% of the remaining gap each frame. Example: with loadDisp 0.5 and target 1,
            // the next frames show 0.59, then about 0.66.
            loadDisp += (target - loadDisp) * 0.18F;
            // The easing alone never reaches the target exactly, so it snaps to 1.0 once loading
            // is done and within 0.01.
            if (target >= 1.0F && 1.0F - loadDisp < 0.01F) {
                loadDisp = 1.0F;
            }
            float w = width;
            float barW = w * 0.58F;
            float barH = dp * 12.0F;
            float barLeft = (w - barW) / 2.0F;
            float barTop = height * 0.78F;
            pf.setStyle(Paint.Style.FILL);
            pf.setColor(1495537416);
            float barRight = barLeft + barW;
            float barBottom = barTop + barH;
            canvas.drawRoundRect(barLeft - dp * 3.0F, barTop - dp * 1.0F, barRight + 3.0F * dp, barBottom + dp * 5.0F,
                    barH, barH, pf);
            pf.setColor(1509947112);
            canvas.drawRoundRect(barLeft - dp * 2.5F, barTop - dp * 2.5F, barRight + dp * 2.5F, barBottom + dp * 2.5F,
                    barH, barH, pf);
            // The fill is never narrower than the bar height, so the rounded rect stays at least a
            // full pill even at zero progress.
            float fillW = Math.max(barH, loadDisp * barW);
            pf.setColor(-1527733);
            canvas.drawRoundRect(barLeft, barTop, barLeft + fillW, barBottom, barH, barH, pf);
            // shine sliding across the filled part
            float shineX = barLeft + Math.max(0.0F, fillW - dp * 12.0F) * (now / 1400.0F % 1.0F);
            pf.setColor(1090519039);
            float shineRadius = barH / 2.0F;
            canvas.drawRoundRect(shineX, barTop + dp * 2.0F, shineX + 10.0F * dp, barBottom - dp * 2.0F, shineRadius,
                    shineRadius, pf);
            pf.setStyle(Paint.Style.STROKE);
            pf.setStrokeWidth(dp * 2.0F);
            pf.setColor(-7710172);
            canvas.drawRoundRect(barLeft - dp * 2.5F, barTop - dp * 2.5F, barRight + dp * 2.5F, barBottom + dp * 2.5F,
                    barH, barH, pf);
            pf.setStyle(Paint.Style.FILL);
            UiButton.smallTextA(canvas, text, label, w / 2.0F, barBottom + 26.0F * dp, dp * 12.5F, w * 0.8F,
                    Paint.Align.CENTER, 0.85F);
        }

        void drawSplash(Canvas canvas, long now, float fade) {
            int width = getWidth();
            int height = getHeight();
            // fade is expected in [0, 1]. The alpha is applied after setColor, because setColor
            // replaces the paint's alpha.
            int alpha = (int) (255.0F * fade);
            pf.setColor(-13754349);
            pf.setAlpha(alpha);
            float w = width;
            float h = height;
            canvas.drawRect(0.0F, 0.0F, w, h, pf);
            // pf and bmp are shared by every draw method, so each alpha change is restored to 255
            // right after use.
            pf.setAlpha(255);
            float elapsed = (now - splashAt) / 1000.0F;
            float pop = easeOutBack(clamp01(elapsed / 0.55F));
            // The badge grows from 30% to 100% of its size over the first 0.55 s.
            float badgeSize = Math.min(width, height) * 0.185F * (pop * 0.7F + 0.3F);
            float cx = w / 2.0F;
            float cy = h * 0.42F;
            Bitmap logo = Assets.get("logo_badge");
            float logoW = 2.3F * badgeSize;
            // The logo bitmap must be loaded here. A bitmap with zero height would give an
            // infinite aspect ratio.
            float aspect = (float) logo.getWidth() / logo.getHeight();
            float logoH = logoW / aspect;
            // tall logo: fit the height into the box instead
            if (logoH > logoW) {
                logoH = logoW;
                logoW = aspect * logoW;
            }
            bmp.setAlpha(alpha);
            float halfW = logoW / 2.0F;
            float halfH = logoH / 2.0F;
            tmp.set(cx - halfW, cy - halfH, halfW + cx, halfH + cy);
            canvas.drawBitmap(logo, null, tmp, bmp);
            bmp.setAlpha(255);
            // The title fades in between 0.45 s and 0.85 s after the splash started, scaled by the
            // overall fade.
            float titleAlpha = clamp01((elapsed - 0.45F) / 0.4F) * fade;
            float titleY = cy + badgeSize;
            UiButton.cartoonText(canvas, text,
                    "\u041a\u0440\u0435\u043d\u0434\u0435\u043b\u044c\u043a\u0438-\u041a\u043e\u043d\u0444\u0435\u0442\u043a\u0438",
                    cx, titleY + 46.0F * dp, dp * 26.0F, dp * 4.0F, w * 0.92F, Paint.Align.CENTER, true, titleAlpha);
            UiButton.smallTextA(canvas, text,
                    "\u0441\u043b\u0430\u0434\u043a\u0438\u0435 \u043a\u0440\u0435\u0441\u0442\u0438\u043a\u0438-\u043d\u043e\u043b\u0438\u043a\u0438",
                    cx, titleY + 72.0F * dp, dp * 13.0F, w * 0.9F, Paint.Align.CENTER, titleAlpha * 0.8F);
        }
    }
}
