package com.jallatra.game;

import android.app.Activity;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * Main menu screen; the inner view draws up to five stacked buttons whose labels and rectangles
 * depend on the current menu state.
 */
public class MenuActivity extends Activity {

    private class MenuView extends View {
        final UiButton[] btns = new UiButton[5];
        float achScroll = 0f;
        int state = 0; long stateAt = -1; int roomMode = 0;
        float frameScroll = 0f;
        float dp;

        /**
         * Rebuilds labels and layout for the current state; it reads getWidth and getHeight, so
         * calling it before the view is measured yields zero-size rectangles.
         */
        private void relabel() {
            String[] x;
            switch (state) {
                case 1: x = new String[]{"Играть", "Турнир", "Вдвоём — один телефон", "Против компьютера", "Назад"}; break;
                case 2: x = new String[]{"Новичок — иногда зевает", "Любитель — крепкий середняк", "Профи — непобедимый", "Назад"}; break;
                case 3: {
                    x = new String[]{
                        Settings.sound ? "Звук: вкл" : "Звук: выкл",
                        Settings.vibration ? "Вибрация: вкл" : "Вибрация: выкл",
                        Settings.wallpaper ? "Живые обои: вкл" : "Живые обои: выкл",
                        "Пополнить",
                        "Назад"
                    };
                    break;
                }
                case 4: x = new String[]{null, null, null, "Назад"}; break;
                case 5:   x = new String[]{null, null, null, "Назад"}; achScroll = 0f;  break;
                case 6: {
                    Champ.ensure();
                    // Only an inactive championship still holding the default first name is
                    // rewritten, so a name chosen later is never overwritten.
                    if (!Champ.active && Champ.names[0].equals("Игрок 1")) {      // replace the default player name with the profile's
                        Champ.names[0] = Settings.profileName; Champ.avatars[0] = Settings.profileAvatar; Champ.save();
                    }
                    // A negative value means no match remains, which turns the first button into
                    // "start a new championship" and hides the finish button.
                    int next = Champ.active ? Champ.nextMatch() : -1;
                    x = new String[]{
                        !Champ.active ? "Начать чемпионат" : (next >= 0 ? "Играть матч" : "Новый чемпионат"),
                        next >= 0 ? "Завершить" : null,
                        null, null, "Назад"
                    };
                    break;
                }
                case 7: x = new String[]{"Быстрая игра", "Чемпионат", "Назад"}; break;
                case 8: x = new String[]{"Достижения", "Рамки", null, null, "Назад"}; break;
                case 9:    x = new String[]{"Онлайн", "По коду", "По Bluetooth", "Назад"}; break;
                case 10:         x = new String[]{null, null, null, null, "Назад"}; frameScroll = 0f; break;
                case 11: {
                    if (roomMode == 1) { x = new String[]{null, null, null, null, "Отмена"}; break; }
                    if (roomMode == 2) { x = new String[]{null, null, null, null, "Назад"}; break; }
                    x = new String[]{"Создать комнату", "Войти по коду", null, null, "Назад"};
                    break;
                }
                case 12:  x = new String[]{null, null, null, null, "Назад"}; break;
                default: x = new String[]{"Новая игра", "Мультиплеер", "Настройки"};
            }

            // layout depending on the state:
            float baseH = getWidth() * 0.56f / 2.75f;
            float gap = dp * 16f;
            float base = getHeight() * 0.40f;
            if (state == 1) {            // shorter rows so all buttons fit
                // Caps the height so the three rows below the large first button fit into 40% of
                // the height with two gaps between them.
                baseH = Math.min(baseH, (getHeight() * 0.40f - gap * 2) / 3);
            }
            float w = getWidth() * 0.56f;
            for (int i = 0; i < 5; i++) {
                btns[i].rect.left = (getWidth() - w) / 2; btns[i].rect.right = (getWidth() + w) / 2;
                btns[i].rect.top = base + i * (baseH + gap); btns[i].rect.bottom = btns[i].rect.top + baseH;
            }

            if (state == 1) {
                // the first button is wider and taller, the rest follow below it
                float mw = btns[1].rect.width() * 1.12f;
                btns[0].rect.set((getWidth() - mw) / 2, getHeight() * 0.300f, (getWidth() + mw) / 2, getHeight() * 0.435f);
                float top2 = getHeight() * 0.468f;
                for (int i = 1; i < 5; i++) {
                    btns[i].rect.top = top2 + (i - 1) * (baseH + gap); btns[i].rect.bottom = btns[i].rect.top + baseH;
                }
            }
            if (state == 8) {
                // two buttons side by side, "Назад" below them
                float y = getHeight() * 0.66f;
                float left = btns[0].rect.left;
                float right = btns[0].rect.right;
                // Each half is 47.5% of the column, leaving a 5% gap between the two side-by-side
                // buttons.
                float half = (right - left) * 0.475f;
                RectF rect = btns[0].rect;
                float yEnd = y + baseH;
                rect.set(left, y, left + half, yEnd);
                btns[1].rect.set(right - half, y, right, yEnd);
                float yB = yEnd + gap;
                btns[4].rect.set(left, yB, right, yB + baseH);
            }
            if (state == 10) {
                float y = getHeight() * 0.885f;
                // The back button sits near the bottom and is clipped so it never extends past
                // 98.5% of the height.
                btns[4].rect.set(btns[4].rect.left, y, btns[4].rect.right, Math.min(y + baseH, getHeight() * 0.985f));
            }
            if (state == 12) {
                float y = getHeight() * 0.885f;
                btns[4].rect.set(btns[4].rect.left, y, btns[4].rect.right, Math.min(y + baseH, getHeight() * 0.985f));
            }
            if (state == 11 && roomMode == 2) {
                float y = getHeight() * 0.885f;
                btns[4].rect.set(btns[4].rect.left, y, btns[4].rect.right, Math.min(y + baseH, getHeight() * 0.985f));
            }
            if (state == 6) {
                // "Завершить" and "Назад" share one row when a match is pending
                int nm = Champ.active && Champ.nextMatch() >= 0 ? 1 : 0;
                float y1 = getHeight() * (nm != 0 ? 0.688f : 0.716f);
                btns[0].rect.top = y1; btns[0].rect.bottom = y1 + baseH;
                float yB = btns[0].rect.bottom + gap;
                if (nm != 0) {
                    float bw = btns[0].rect.width() * 0.47f;
                    btns[1].rect.set(btns[0].rect.left, yB, btns[0].rect.left + bw, yB + baseH);
                    btns[4].rect.set(btns[0].rect.right - bw, yB, btns[0].rect.right, yB + baseH);
                } else btns[4].rect.set(btns[0].rect.left, yB, btns[0].rect.right, yB + baseH);
            }

            // Arrays shorter than five leave the remaining buttons unlabelled, and a null entry
            // also hides that slot, so state 0 shows only three buttons.
            for (int i = 0; i < 5; i++) btns[i].setLabel(i < x.length ? x[i] : null);
            // Timestamp of the state change, used as the start point for entry animation.
            stateAt = SystemClock.uptimeMillis();
            postInvalidateOnAnimation();
        }
    }
}
