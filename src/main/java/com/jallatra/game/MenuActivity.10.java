package com.jallatra.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class MenuActivity extends Activity {

    private class MenuView extends View {
        final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF mascotRect = new RectF();
        final RectF tmp = new RectF();
        final Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);

        float dp;
        int state = 0;

        final RectF profAvaBig = new RectF();
        final RectF profNameRect = new RectF();
        final RectF profOutBtn = new RectF();
        boolean vkOutPressed = false;

        // ---- экран «Профиль» ----
        void drawProfileScreen(Canvas c, long now) {
            int w = getWidth(), h = getHeight();
            final String[] AVATARS = Champ.AVATARS;
            // большая аватарка с мягким «дыханием»
            float base = w * 0.15f;
            // Breathing pulse: sin(now/460) has a period of about 2.9 s, and the diameter swings
            // by ±4% around 15% of the width. At w=1000, base=150, so br ranges 144..156.
            float br = base * (1f + 0.04f * (float) Math.sin(now / 460.0));
            float ay = h * 0.252f;
            profAvaBig.set(w / 2f - br / 2, ay - br / 2, w / 2f + br / 2, ay + br / 2);
            Bitmap vk = vkAvatar();
            if (vk != null) {
                pf.setStyle(Paint.Style.FILL);
                pf.setColor(0x59241708);
                // The shadow disc is offset by 2dp to the right and 5dp down, so it peeks out
                // under the round VK avatar. It is drawn first so the avatar covers it.
                c.drawCircle(w / 2f + 2 * dp, ay + 5 * dp, br / 2, pf);
                drawRoundAvatar(c, vk, profAvaBig, 4 * dp, 0xFFEDC22E);
            } else {
                // Settings.profileAvatar indexes Champ.AVATARS directly. It must stay within
                // 0..AVATARS.length-1 or this throws.
                c.drawBitmap(Assets.get(AVATARS[Settings.profileAvatar]), null, profAvaBig, bmp);
            }
            AvaFrame.draw(c, Settings.avaIdx, profAvaBig, bmp);
            // имя + кнопка выхода из ВК
            profNameRect.set(w * 0.10f, h * 0.315f, w * 0.90f, h * 0.395f);
            UiButton.cartoonText(c, text, Settings.profileName, w / 2f, h * 0.352f, 26 * dp, 4 * dp, w * 0.86f, Paint.Align.CENTER, true, 1f);

            String lbl = "выйти из ВК";
            text.setTextSize(12 * dp);
            // The pill width follows the measured label plus 13dp padding per side. The text size
            // is set first so measureText uses 12dp.
            float bw = text.measureText(lbl) + 26 * dp, bh = 24 * dp;
            float cy = h * 0.386f + 6 * dp;
            profOutBtn.set(w / 2f - bw / 2, cy - bh / 2, w / 2f + bw / 2, cy + bh / 2);
            pf.setStyle(Paint.Style.FILL);
            // The same brown base colour is used in both states. Only the alpha changes, 0x99 when
            // pressed and 0x59 at rest.
            pf.setColor(vkOutPressed ? 0x99776E65 : 0x59776E65);
            // A corner radius of half the height makes the ends fully round.
            c.drawRoundRect(profOutBtn, bh / 2, bh / 2, pf);
            UiButton.smallTextA(c, text, lbl, w / 2f, cy + 4 * dp, 12 * dp, w * 0.8f, Paint.Align.CENTER, 0.95f);

            // плашка «Статистика»
            float sy = h * 0.645f;
            drawStats(c, h * 0.415f, sy);
            UiButton.smallTextA(c, text, "достижений открыто: " + Achievements.unlockedCount()
                + " из " + Achievements.NAMES.length, w / 2f, sy + 14 * dp, 13 * dp, w * 0.9f, Paint.Align.CENTER, 0.80f);
        }

        // ---- «Последний режим» для главной ----
        String lastModeLabel() {
            String m = Settings.lastMode;
            // Any unknown or unset lastMode falls through to the middle AI level, matching
            // quickPlay's default of 1.
            if (m.equals("ai0")) return "Против компьютера • Новичок";
            if (m.equals("ai2")) return "Против компьютера • Профи";
            if (m.equals("local")) return "Вдвоём • быстрая партия";
            if (m.equals("tournament")) return "Турнир • серия побед";
            if (m.equals("champ")) return "Чемпионат • домашний";
            return "Против компьютера • Любитель";
        }

        void drawPlayBtn(Canvas c, UiButton b) {
            b.draw(c, bmp, text);
            // When pressed, the caption shifts down 3% of the button height to follow the pressed
            // art.
            float off = b.pressed ? b.rect.height() * 0.03f : 0f;
            UiButton.smallTextA(c, text, lastModeLabel(), b.rect.centerX(),
                b.rect.centerY() + b.rect.height() * 0.27f + off, 13 * dp, b.rect.width() * 0.92f,
                Paint.Align.CENTER, 0.95f);
        }

        void quickPlay() {
            String m = Settings.lastMode;
            if (m.equals("local")) {
                // Re-saving "local" keeps lastMode in step with the launch path used by the other
                // modes.
                Settings.setLastMode("local");
                startActivity(new Intent(MenuActivity.this, GameActivity.class).putExtra("mode", "local"));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (m.equals("tournament")) {
                startTournament();
            } else if (m.equals("champ")) {
                // With no active championship or no pending match, the user goes to menu state 6
                // instead of a match.
                if (Champ.active && Champ.nextMatch() >= 0) playChampMatch();
                else { state = 6; relabel(); }
            } else {
                // ai0 maps to level 0, ai2 to level 2, and everything else to level 1.
                startAi(m.equals("ai0") ? 0 : m.equals("ai2") ? 2 : 1);
            }
        }

        // ---- кубок недели ----
        void drawTournamentBtn(Canvas c, UiButton b) {
            String art = UiButton.artSlugFor(b.label);
            if (art != null) {
                c.drawBitmap(Assets.get(b.pressed ? art + "_pressed" : art), null, b.rect, bmp);
                float off = b.pressed ? b.rect.height() * 0.03f : 0f;
                // The cup counts as taken only when the stored tourWeek equals the current week.
                // Once the week rolls over, the progress line shows again.
                String sub = Settings.weekNumber() == Settings.tourWeek
                    ? "кубок недели взят  ✓"
                    : "побед: " + Settings.tourWins + " из 5  •  кубок +150";
                UiButton.smallTextA(c, text, sub, b.rect.centerX(),
                    b.rect.centerY() + b.rect.height() * 0.27f + off, 13 * dp, b.rect.width() * 0.92f,
                    Paint.Align.CENTER, 0.95f);
                return;
            }
            c.drawBitmap(b.pressed ? b.pressedBmp : b.normal, null, b.rect, bmp);
            float off = b.pressed ? b.rect.height() * 0.03f : 0f;
            float ty = b.rect.centerY() - b.rect.height() * 0.08f + off;
            Bitmap lbl = Assets.get("lbl_tournament");
            // The label keeps its aspect ratio. Its height is 42% of the button and its width is
            // scaled from the bitmap size.
            float lh = b.rect.height() * 0.42f, lw = lh * lbl.getWidth() / (float) lbl.getHeight();
            float star = b.rect.height() * 0.26f;
            float gap = 7 * dp;
            float lblRight = b.rect.centerX() + lw / 2f;
            tmp.set(lblRight - lw, ty - lh / 2, lblRight, ty + lh / 2);
            c.drawBitmap(lbl, null, tmp, bmp);
            // The star sits to the left of the label, separated by a 7dp gap.
            float subRight = (lblRight - lw) - gap;
            tmp.set(subRight - star, ty - star / 2, subRight, ty + star / 2);
            c.drawBitmap(Assets.get("particle_star"), null, tmp, bmp);
            String sub = Settings.weekNumber() == Settings.tourWeek
                ? "кубок недели взят  ✓"
                : "побед: " + Settings.tourWins + " из " + 5 + "  •  кубок +150";
            UiButton.smallTextA(c, text, sub, b.rect.centerX(),
                b.rect.centerY() + b.rect.height() * 0.27f + off, 13 * dp, b.rect.width() * 0.92f,
                Paint.Align.CENTER, 0.95f);
        }

        // ---- фоновые частицы «вечеринка» вокруг маскота ----
        void drawPartyBits(Canvas c, long now) {
            Bitmap star = Assets.get("particle_star");
            Bitmap bon = Assets.get("particle_bonbon");
            float t = now / 1000f;
            for (int i = 0; i < 6; i++) {
                // Each of the 6 particles gets a phase spread by about 1/6, cycling every 1.25 s
                // (0.8 per second). For example, at t=0 the phases are 0, 0.167, 0.334 and so on.
                float ph = (t * 0.8f + i * 0.167f) % 1f;
                // Alpha is sin(ph·π), so it fades in and out over one rise. Values near zero are
                // skipped to avoid invisible draws.
                float al = (float) Math.sin(ph * Math.PI);
                if (al <= 0.02f) continue;
                float x = mascotRect.centerX()
                    + (float) Math.sin(t * 1.7f + i * 2.4f) * mascotRect.width() * 0.55f;
                // Particles rise from the mascot's bottom up to 1.25 times its height as the phase
                // goes 0→1.
                float y = mascotRect.bottom - ph * mascotRect.height() * 1.25f;
                float s = mascotRect.width() * (0.16f + 0.06f * (i % 3));
                tmp.set(x - s / 2f, y - s / 2f, x + s / 2f, y + s / 2f);
                // The bmp Paint is shared with other draws, so its alpha is restored to 255 after
                // the loop.
                bmp.setAlpha((int) (230 * al));
                c.drawBitmap((i % 2 == 0) ? star : bon, null, tmp, bmp);
            }
            bmp.setAlpha(255);
        }

        // ---- хелперы анимации ----
        float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
        float clampF(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
        /**
         * This is the standard back-ease with overshoot 1.70158. f(0)=0, f(1)=1, and the value
         * exceeds 1 just before the end.
         */
        float easeOutBack(float v) { float overshoot = 1.70158f, cubic = overshoot + 1f,
            x = v - 1f; return 1f + cubic * x * x * x + overshoot * x * x; }
        /**
         * This scales only the alpha byte by a and keeps RGB. For example, 0xFF…… with a=0.5 gives
         * alpha 0x7F. The factor a is expected in 0..1.
         */
        int mulA(int argb, float a) { return (argb & 0x00FFFFFF) | ((int) (((argb >>> 24) & 0xFF) * a) << 24); }
    }
}
