package com.jallatra.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;

public class MenuActivity extends Activity {

    private class MenuView extends View {
        final Paint bmp = new Paint(3);
        final Paint text = new Paint(1);
        final RectF[] champRow = new RectF[4];
        final RectF[] champAva = new RectF[4];
        final RectF[] champTxt = new RectF[4];
        final RectF boardBtn = new RectF();
        final Paint pf = new Paint(1);
        final Path clipP = new Path();
        boolean boardBtnPressed = false;
        int dailyBonus = 0;
        int dailyStreak = 1;
        long popupAt = -1L;
        float dp;

        void drawDailyBonus(Canvas canvas, long now) {
            // The first frame drawn fixes the popup's start time; a negative popupAt means the
            // popup has not been shown yet.
            if (popupAt < 0) popupAt = now;
            float t = (now - popupAt) / 1000f;
            float total = 4.4f;
            // Once the popup has run its full 4.4 s, clearing dailyBonus ends it; popupAt is left
            // set, so the popup never restarts unless popupAt is reset to a negative value.
            if (t > total) { dailyBonus = 0; return; }
            // Slides in over the first 0.45 s with an overshoot; the fade-out starts at 4.0 s, so
            // at t = 4.2 the leave factor is 0.2/0.45 ≈ 0.44.
            float enter = easeOutBack(clamp01(t / 0.45f));
            float leave = clamp01((4.0f - t) / 0.45f);
            // easeOutBack can exceed 1 during entry, so the minimum is clamped again to keep alpha
            // within 0..1.
            float alpha = clamp01(Math.min(enter, leave));
            if (alpha <= 0.01f) return;

            int w = getWidth(), h = getHeight();
            float bw = w * 0.80f, bh = 46 * dp;
            // While entering, the banner starts 26 dp above its rest height and drops into place
            // as enter reaches 1.
            float cy = h * 0.315f - (1f - enter) * 26 * dp;
            RectF r = new RectF((w - bw) / 2f, cy - bh / 2f, (w + bw) / 2f, cy + bh / 2f);
            pf.setStyle(Paint.Style.FILL);
            pf.setColor(0x44776E65);
            canvas.drawRoundRect(r.left + 4 * dp, r.top + 6 * dp,
                    r.right + 4 * dp, r.bottom + 6 * dp, bh / 2, bh / 2, pf);
            pf.setColor(0xFFFAF8EF);
            canvas.drawRoundRect(r, bh / 2, bh / 2, pf);
            pf.setStyle(Paint.Style.STROKE);
            pf.setStrokeWidth(2.5f * dp);
            pf.setColor(0xFF776E65);
            canvas.drawRoundRect(r, bh / 2, bh / 2, pf);
            pf.setStyle(Paint.Style.FILL);

            Bitmap coin = Assets.get("coin");
            float glyph = bh * 0.52f;
            tmp.set(r.left + 16 * dp, cy - glyph / 2f,
                    r.left + 16 * dp + glyph, cy + glyph / 2f);
            canvas.drawBitmap(coin, null, tmp, bmp);
            String txt = "Бонус за день " + dailyStreak + "  •  +" + dailyBonus;
            UiButton.smallTextA(canvas, text, txt, r.left + 16 * dp + glyph + 10 * dp,
                    cy + bh * 0.17f, 15 * dp, bw, Paint.Align.LEFT, alpha);
        }

        void drawStats(Canvas canvas, float cy, float bottomY) {
            float sw = getWidth() * 0.86f;
            RectF r = new RectF((getWidth() - sw) / 2f, cy, (getWidth() + sw) / 2f,
                    bottomY);
            pf.setStyle(Paint.Style.FILL);
            pf.setColor(0x33776E65);
            canvas.drawRoundRect(r.left + 4 * dp, r.top + 7 * dp,
                    r.right + 4 * dp, r.bottom + 7 * dp,
                    16 * dp, 16 * dp, pf);
            pf.setColor(0xFFFAF8EF);
            canvas.drawRoundRect(r, 16 * dp, 16 * dp, pf);
            pf.setStyle(Paint.Style.STROKE);
            pf.setStrokeWidth(2.5f * dp);
            pf.setColor(0xFF776E65);
            canvas.drawRoundRect(r, 16 * dp, 16 * dp, pf);
            pf.setStyle(Paint.Style.FILL);
            UiButton.cartoonText(canvas, text, "Статистика", r.centerX(),
                    r.top + r.height() * 0.135f, r.height() * 0.12f,
                    r.height() * 0.022f, sw * 0.8f, Paint.Align.CENTER);

            int games = Settings.wins + Settings.losses + Settings.draws;
            // With no games played the rate shows a dash instead of dividing by zero; for example,
            // 3 wins out of 7 games rounds 42.86 to "43%".
            String rate = games > 0 ? (Math.round(Settings.wins * 100f / games) + "%") : "—";
            String[][] rows = {
                    {"партий", String.valueOf(games)},
                    {"побед", String.valueOf(Settings.wins)},
                    {"поражений", String.valueOf(Settings.losses)},
                    {"ничьих", String.valueOf(Settings.draws)},
                    {"винрейт", rate},
                    {"лучшая серия", String.valueOf(Math.max(Settings.bestStreak, 0))},
                    {"дней подряд", String.valueOf(dailyStreak)},
                    {"кубков турнира", String.valueOf(Settings.tourCups)}
            };
            float headerH = r.height() * 0.24f;
            float rowH = r.height() * 0.096f;
            // Rows start below a header that takes 24% of the panel height and are 9.6% apart, so
            // eight rows fill up to about 0.24 + 7 × 0.096 ≈ 91% of the height.
            for (int i = 0; i < rows.length; i++) {
                float ry = r.top + headerH + i * rowH;
                UiButton.smallTextA(canvas, text, rows[i][0], r.left + 18 * dp, ry,
                        13 * dp, sw, Paint.Align.LEFT, 0.80f);
                UiButton.smallTextA(canvas, text, rows[i][1], r.right - 18 * dp, ry,
                        15 * dp, sw, Paint.Align.RIGHT, 0.95f);
            }
        }

        final android.graphics.RectF tmp = new android.graphics.RectF();

        void drawBoardBtn(Canvas canvas) {
            BoardSkin bs = BoardSkin.ALL[Settings.boardIdx];
            Bitmap bm = Assets.get(bs.asset);
            RectF r = new RectF(boardBtn);
            // When pressed, the button shrinks by 4% of its width on every side to look pushed in.
            if (boardBtnPressed) r.inset(r.width() * 0.04f, r.width() * 0.04f);
            pf.setStyle(Paint.Style.FILL);
            pf.setColor(boardBtnPressed ? 0xFFA1887A : 0xFFBBADA0);
            canvas.drawRoundRect(r, 14 * dp, 14 * dp, pf);
            pf.setStyle(Paint.Style.STROKE);
            pf.setStrokeWidth(3 * dp);
            pf.setColor(0xFF776E65);
            canvas.drawRoundRect(r, 14 * dp, 14 * dp, pf);
            pf.setStyle(Paint.Style.FILL);
            RectF inner = new RectF(r);
            inner.inset(6 * dp, 6 * dp);
            clipP.reset();
            clipP.addRoundRect(inner, 9 * dp, 9 * dp, Path.Direction.CW);
            // The save/restore pair confines the rounded clip to the skin image, so later drawing
            // is not clipped.
            canvas.save();
            canvas.clipPath(clipP);
            // Fits the skin bitmap inside the inner rect with its aspect ratio kept: it takes the
            // full width unless that would make it too tall, then takes the full height instead.
            float ar = bm.getWidth() / (float) bm.getHeight();
            float dw = inner.width(), dh = dw / ar;
            if (dh > inner.height()) { dh = inner.height(); dw = dh * ar; }
            canvas.drawBitmap(bm, null, new RectF(inner.centerX() - dw / 2,
                    inner.centerY() - dh / 2, inner.centerX() + dw / 2,
                    inner.centerY() + dh / 2), bmp);
            canvas.restore();
        }

        void drawChamp(Canvas canvas, long now) {
            int w = getWidth(), h = getHeight();
            if (!Champ.active) {
                float rh = h * 0.072f, gap = h * 0.014f;
                float top = h * 0.275f;
                // The hit rectangles for the rows, avatars and names are rebuilt on every draw of
                // the setup screen, and champTap reads them, so taps only line up with what was
                // last drawn.
                for (int i = 0; i < 4; i++) {
                    RectF r = new RectF(w * 0.06f, top, w * 0.94f, top + rh);
                    champRow[i] = r;
                    champAva[i] = new RectF(r.left + rh * 0.13f, r.top + rh * 0.13f,
                            r.left + rh * 0.87f, r.bottom - rh * 0.13f);
                    champTxt[i] = new RectF(r.left + rh * 1.1f, r.top, r.right - rh * 1.5f, r.bottom);
                    boolean on = Champ.slotOn[i];
                    pf.setStyle(Paint.Style.FILL);
                    pf.setColor(on ? 0xFFF5EFE3 : 0x99E8E0D0);
                    canvas.drawRoundRect(r, rh / 2, rh / 2, pf);
                    pf.setStyle(Paint.Style.STROKE);
                    pf.setStrokeWidth(2.5f * dp);
                    pf.setColor(on ? 0xFFEDC22E : 0x66776E65);
                    canvas.drawRoundRect(r, rh / 2, rh / 2, pf);
                    pf.setStyle(Paint.Style.FILL);
                    // Active slots pulse their avatar size by ±5%, each slot offset by 160 ms in
                    // phase; inactive slots are drawn shrunk to 82% and faded.
                    float pulse = on ? 1f + 0.05f * (float) Math.sin((now + i * 160) / 460.0) : 0.82f;
                    RectF ar2 = new RectF(champAva[i]);
                    ar2.inset(ar2.width() * (1 - pulse) / 2, ar2.height() * (1 - pulse) / 2);
                    // The shared bitmap paint's alpha is put back to 255 straight away, because
                    // other draws reuse this paint.
                    bmp.setAlpha(on ? 255 : 90);
                    canvas.drawBitmap(Assets.get(Champ.AVATARS[Champ.avatars[i]]), null, ar2, bmp);
                    bmp.setAlpha(255);
                    UiButton.smallTextA(canvas, text, Champ.names[i], champTxt[i].left,
                            r.centerY() - (on ? 4 * dp : 0), 17 * dp,
                            champTxt[i].width(), Paint.Align.LEFT, on ? 0.95f : 0.5f);
                    UiButton.smallTextA(canvas, text, on ? "играет" : "не играет",
                            r.right - 12 * dp, r.centerY() - (on ? 4 * dp : 0),
                            13 * dp, rh * 1.3f, Paint.Align.RIGHT, on ? 0.75f : 0.5f);
                    top += rh + gap;
                }
                UiButton.smallTextA(canvas, text,
                        "тап: строка — участие, имя — переименовать, фишка — аватар",
                        w / 2f, top + 8 * dp, 13 * dp, w * 0.92f,
                        Paint.Align.CENTER, 0.7f);
                return;
            }
            int n = Champ.countPlayers();
            int[] sc = new int[n];
            // Element 0 of score(i) is the point total used for ranking; elements 1 to 3 are shown
            // as wins, draws and losses.
            for (int i = 0; i < n; i++) sc[i] = Champ.score(i)[0];
            // rank by points
            int[] order = new int[n];
            for (int i = 0; i < n; i++) order[i] = i;
            for (int i = 1; i < n; i++) {
                int k = order[i], j = i - 1;
                while (j >= 0 && sc[order[j]] < sc[k]) { order[j + 1] = order[j]; j--; }
                order[j + 1] = k;
            }
            float rh = h * 0.072f, gap = h * 0.014f;
            float top = h * 0.275f;
            for (int r = 0; r < n; r++) {
                int i = order[r];
                RectF rr = new RectF(w * 0.06f, top, w * 0.94f, top + rh);
                pf.setStyle(Paint.Style.FILL);
                // The top-ranked row after sorting gets the gold fill and border.
                pf.setColor(r == 0 ? 0xFFF8ECC8 : 0xFFF5EFE3);
                canvas.drawRoundRect(rr, rh / 2, rh / 2, pf);
                pf.setStyle(Paint.Style.STROKE);
                pf.setStrokeWidth(2.5f * dp);
                pf.setColor(r == 0 ? 0xFFEDC22E : 0x66776E65);
                canvas.drawRoundRect(rr, rh / 2, rh / 2, pf);
                pf.setStyle(Paint.Style.FILL);
                RectF ar2 = new RectF(rr.left + rh * 0.13f, rr.top + rh * 0.13f,
                        rr.left + rh * 0.87f, rr.bottom - rh * 0.13f);
                canvas.drawBitmap(Assets.get(Champ.AVATARS[Champ.avatars[i]]), null, ar2, bmp);
                int[] si = Champ.score(i);
                UiButton.smallTextA(canvas, text, Champ.names[i], rr.left + rh * 1.1f,
                        rr.centerY() - 7 * dp, 17 * dp, rr.width() * 0.5f,
                        Paint.Align.LEFT, 0.95f);
                UiButton.smallTextA(canvas, text, si[1] + " побед • " + si[2]
                                + " ничьих • " + si[3]
                                + " поражений",
                        rr.left + rh * 1.1f, rr.centerY() + 11 * dp,
                        12 * dp, rr.width() * 0.6f, Paint.Align.LEFT, 0.7f);
                UiButton.cartoonText(canvas, text, String.valueOf(sc[i]), rr.right - 16 * dp,
                        rr.centerY() + 7 * dp, 24 * dp, 3 * dp,
                        rh * 1.2f, Paint.Align.RIGHT);
                top += rh + gap;
            }
            int total = Champ.pairs.length, played = 0;
            // A result of -1 marks an unplayed match.
            for (int x : Champ.results) if (x != -1) played++;
            UiButton.smallTextA(canvas, text, "сыграно матчей: " + played + " из " + total, w / 2f,
                    top + 6 * dp, 13 * dp, w * 0.9f, Paint.Align.CENTER, 0.75f);
            int nxt = Champ.nextMatch();
            if (nxt >= 0) {
                UiButton.smallTextA(canvas, text, "следующий матч",
                        w / 2f, h * 0.640f, 13 * dp, w * 0.9f, Paint.Align.CENTER, 0.7f);
                UiButton.cartoonText(canvas, text, Champ.matchTitle(nxt), w / 2f, h * 0.668f,
                        20 * dp, 3 * dp, w * 0.88f, Paint.Align.CENTER, true, 1f);
            } else {
                // A negative leader() shows the generic all-played message in place of a
                // champion's name.
                int ldr = Champ.leader();
                UiButton.cartoonText(canvas, text, ldr >= 0 ? ("Чемпион: "
                                + Champ.names[ldr] + "!") : "Все матчи сыграны!",
                        w / 2f, h * 0.652f, 24 * dp, 4 * dp, w * 0.9f,
                        Paint.Align.CENTER, true, 1f);
            }
        }

        void champTap(float x, float y) {
            // The avatar and name areas sit inside the row, so they are checked before the whole
            // row; a tap on them does not also toggle participation.
            for (int i = 0; i < 4; i++) {
                // The rects stay null until the setup screen has been drawn once.
                if (champRow[i] == null) continue;
                if (champAva[i].contains(x, y)) {
                    // Cycles to the next avatar, wrapping around to the first.
                    Champ.avatars[i] = (Champ.avatars[i] + 1) % Champ.AVATARS.length;
                    SoundFX.click();
                    return;
                }
                if (champTxt[i].contains(x, y)) {
                    askName(i);
                    return;
                }
                if (champRow[i].contains(x, y)) {
                    int on = 0;
                    for (boolean b : Champ.slotOn) if (b) on++;
                    // The tap is refused when it would turn off a slot and leave fewer than two
                    // active players; turning a slot on is always allowed.
                    if (Champ.slotOn[i] && on <= 2) return; // keep at least 2 players
                    Champ.slotOn[i] = !Champ.slotOn[i];
                    SoundFX.click();
                    return;
                }
            }
        }

        void askName(final int slot) {
            final EditText et = new EditText(MenuActivity.this);
            et.setText(Champ.names[slot]);
            et.setSingleLine();
            new AlertDialog.Builder(MenuActivity.this)
                    .setTitle("Имя игрока " + (slot + 1))
                    .setView(et)
                    .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            // The ';' and '|' characters are removed from the name, and an empty
                            // or unchanged name is not saved.
                            String s = et.getText().toString().trim().replaceAll("[;|]", "");
                            if (!s.isEmpty() && !s.equals(Champ.names[slot])) {
                                Champ.names[slot] = s;
                                Champ.save();
                            }
                            // Labels are refreshed even when the name was not changed.
                            relabel();
                        }
                    })
                    .setNegativeButton("Отмена", null).show();
        }

        void playChampMatch() {
            int m = Champ.nextMatch();
            // When no match is left to play there is nothing to start.
            if (m < 0) return;
            Settings.setLastMode("champ");
            startActivity(new Intent(MenuActivity.this, GameActivity.class)
                    .putExtra("mode", "local")
                    .putExtra("champA", Champ.names[Champ.pairs[m][0]])
                    .putExtra("champB", Champ.names[Champ.pairs[m][1]])
                    .putExtra("champMi", m));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        void drawCoins(Canvas canvas) {
            Bitmap coin = Assets.get("coin");
            float size = 21 * dp;
            String txt = String.valueOf(Settings.coins);
            text.setTextSize(14 * dp);
            // The text size is set before measuring, so the pill width matches the text that
            // smallTextA draws at about that size.
            float tw = text.measureText(txt);
            float pad = 12 * dp, gapC = 8 * dp, x = getWidth() * 0.05f,
                    y = getHeight() * 0.075f;
            pf.setStyle(Paint.Style.FILL);
            pf.setColor(0x59776E65);
            // The pill's width grows with the coin count: icon, gap, text width and padding.
            canvas.drawRoundRect(new RectF(x,
                    y - size * 0.95f, x + size + gapC + tw + pad, y + size * 0.95f),
                    size, size, pf);
            tmp.set(x + 5 * dp, y - size / 2,
                    x + 5 * dp + size, y + size / 2);
            canvas.drawBitmap(coin, null, tmp, bmp);
            UiButton.smallTextA(canvas, text, txt, x + 5 * dp + size + gapC, y + size * 0.26f,
                    16 * dp, getWidth(), Paint.Align.LEFT, 0.95f);
        }
    }
}
