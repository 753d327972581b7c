package com.jallatra.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class MenuActivity extends Activity {

    // ======================= menu view =======================
    private class MenuView extends View {
        UiButton accBtn, decBtn;
        volatile boolean shopPolling = false;
        final RectF mascotRect = new RectF();
        final UiButton[] btns = new UiButton[5];
        final RectF[] cards = new RectF[20];
        final RectF[] tabs = new RectF[8];
        int shopTab = 0;
        float tabScroll = 0, tabTarget = 0, tabLastX = 0, tabAcc = 0; boolean tabDown = false, tabMoved = false;
        float cardScroll = 0, cardLastY = 0, cardAcc = 0; boolean cardDown = false, cardMoved = false;
        final RectF boardBtn = new RectF();
        boolean boardBtnPressed = false;
        // нажатый элемент (чтобы не срабатывать от любого drag)
        int btnDownIdx = -1; boolean boardDownOn = false, pillDownOn = false,
                outDownOn = false, privDownOn = false;
        float achScroll = 0, achLastY = -1;
        long splashAt = -1;     // старт анимации входа
        boolean splashAnchored = false;
        volatile boolean loading = true;   // пока идёт загрузка, касания игнорируются
        final RectF vkGateBtn = new RectF();
        boolean vkGatePressed = false, vkGateHeld = false; long gateOutAt = -1;
        long cheerUntil = -1;

        // 0 стартовое меню, 1 выбор игры, 2 бот, 3 настройки, 4 коллекция, 5 ачивки, 6 чемпионат,
        // 7 играть, 8 аккаунт, 9 мультиплеер, 10 рамки, 11 комната, 12 магазин
        int state = 0;

        int roomMode = 0;            // 0 меню, 1 ждём соперника, 2 ввод кода
        String roomEntry = "";       // ввод кода комнаты
        final RectF clockRect = new RectF();
        float frameScroll = 0, frameLastY = -1, frameAcc = 0; boolean frameDown = false, frameMoved = false;
        final RectF profPill = new RectF();
        final RectF profOutBtn = new RectF();
        final RectF privRect = new RectF();
        boolean vkOutPressed = false, privPressed = false;
        int achBack = 0;   // куда вернуть экран ачивок (аккаунт / кнопка в меню)
        float dp;
        Vibrator vib;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // Touches are swallowed while loading, so no state can change before the data is
            // ready.
            if (loading) {
                return true;
            }
            // экран входа: реагирует только кнопка ВК
            if (!splashAnchored) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // The gate button can be pressed only when no account is linked. The tap needs
                    // DOWN and UP both inside it.
                    vkGatePressed = Settings.vkUserId == null && vkGateBtn.contains(x, y);
                } else if (action == MotionEvent.ACTION_UP) {
                    boolean tapped = vkGatePressed && vkGateBtn.contains(x, y);
                    vkGatePressed = false;
                    if (tapped) {
                        SoundFX.click();
                        MenuActivity.this.vkTap();
                    }
                } else {
                    vkGatePressed = false;
                }
                postInvalidateOnAnimation();
                return true;
            }
            if (PetAction.onTouch(MenuActivity.this, event, x, y, mascotRect, dp)) {
                postInvalidateOnAnimation();
                return true;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP) {
                // Labeled block, so every tap branch can finish with a single break. The press
                // flags are cleared first, so no highlight is left after the finger lifts.
                release: {
                    // Read before boardBtnPressed is cleared. A board tap counts only if the
                    // finger went down on the button (boardDownOn) and came up on it.
                    boolean boardTap = state == 1 && boardDownOn && boardBtn.contains(x, y);
                    boardBtnPressed = false;
                    for (UiButton button : btns) {
                        if (button != null) {
                            button.pressed = false;
                        }
                    }
                    // найден соперник: доступны только «принять» / «отклонить»
                    if (OnlineSearch.found) {
                        for (UiButton button : btns) {
                            if (button != null) {
                                button.pressed = false;
                            }
                        }
                        if (accBtn != null && accBtn.contains(x, y)) {
                            SoundFX.click();
                            OnlineSearch.accept();
                        } else if (decBtn != null && decBtn.contains(x, y)) {
                            SoundFX.click();
                            OnlineSearch.decline();
                        }
                        postInvalidateOnAnimation();
                        break release;
                    }
                    // The clock hit-area cancels a running online search from any screen. It is
                    // checked before any per-state handling.
                    if (OnlineSearch.running && clockRect.contains(x, y)) {
                        SoundFX.click();
                        OnlineSearch.stop();
                        OnlineSearch.reset();
                        Toast.makeText(MenuActivity.this,
                                "\u041f\u043e\u0438\u0441\u043a \u043e\u0442\u043c\u0435\u043d\u0451\u043d", 0)
                                .show();
                        postInvalidateOnAnimation();
                        break release;
                    }
                    if (boardTap) {
                        SoundFX.click();
                        state = 4;
                        cardScroll = 0;
                        showTab(shopTab, true);
                        relabel();
                        break release;
                    }
                    // The profile pill works on every screen except game selection. It needs DOWN
                    // and UP inside the pill, so a drag across it does nothing.
                    if (state != 1 && pillDownOn && profPill.contains(x, y)) {
                        SoundFX.click();
                        state = 8;
                        relabel();
                        break release;
                    }
                    // A privacy-page link tap fires only when both DOWN and UP land on the link; a
                    // failure to open the browser is reported with a toast instead of crashing.
                    if (state == 3 && privDownOn && privRect.contains(x, y)) {
                        privPressed = false;
                        SoundFX.click();
                        try {
                            MenuActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://privacy-host.example/privacy.html")));
                        } catch (Exception e) {
                            Toast.makeText(MenuActivity.this,
                                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0431\u0440\u0430\u0443\u0437\u0435\u0440",
                                    1).show();
                        }
                        break release;
                    }
                    if (state == 8 && outDownOn && profOutBtn.contains(x, y)) {
                        vkOutPressed = false;
                        SoundFX.click();
                        MenuActivity.this.vkLogout();
                        break release;
                    }
                    if (state == 6 && !Champ.active && y <= getHeight() * 0.68F) {
                        champTap(x, y);
                        break release;
                    }
                    // On the frames screen, a release without scrolling inside the list band
                    // (24.5%–74.5% of the height) selects a frame. The y value becomes a list
                    // coordinate by subtracting the band top and adding frameScroll.
                    if (state == 10 && frameDown && !frameMoved && y >= getHeight() * 0.245F
                            && y <= getHeight() * 0.745F) {
                        frameTap(x, y - getHeight() * 0.245F + frameScroll);
                        frameDown = false;
                        break release;
                    }
                    if (state == 10) {
                        frameDown = false;
                    }
                    boolean consumed = false;
                    if (state == 4 && tabDown) {
                        // A tab tap counts only if the strip was not dragged past the 10 dp
                        // threshold. x is shifted by tabScroll into strip coordinates, and the
                        // first tab whose span holds it wins.
                        if (!tabMoved && y >= getHeight() * 0.228F && y <= getHeight() * 0.296F) {
                            float tabX = tabScroll + x;
                            for (int t = 0; t < 8; t++) {
                                RectF tab = tabs[t];
                                if (tab != null && tabX >= tab.left && tabX <= tabs[t].right) {
                                    // Card scroll resets only when the tab actually changes;
                                    // tapping the current tab keeps the position.
                                    if (shopTab != t) {
                                        shopTab = t;
                                        cardScroll = 0;
                                        SoundFX.click();
                                    }
                                    showTab(t, false);
                                    consumed = true;
                                    break;
                                }
                            }
                        }
                        tabDown = false;
                    }
                    // Card taps are skipped when a tab already took this release. y is shifted by
                    // cardScroll, and only the first shopCount() rects are checked.
                    if (state == 4 && !consumed && cardDown) {
                        if (!cardMoved) {
                            float cardY = cardScroll + y;
                            for (int c = 0; c < shopCount(); c++) {
                                RectF card = cards[c];
                                if (card != null && card.contains(x, cardY)) {
                                    tapCard(c);
                                    consumed = true;
                                    break;
                                }
                            }
                        }
                        cardDown = false;
                    }
                    if (!consumed) {
                        boolean onButton = false;
                        // A button fires only if the finger went down on this same button
                        // (btnDownIdx). Sliding from one button onto another does not trigger it.
                        for (int b = 0; b < btns.length; b++) {
                            UiButton button = btns[b];
                            if (button != null && button.label != null && button.contains(x, y) && b == btnDownIdx) {
                                SoundFX.click();
                                onButton = true;
                                break;
                            }
                        }
                        if (onButton) {
                            tap(x, y);
                        } else if (state == 6 || state == 11 || state == 12) {
                            tap(x, y);
                        }
                    }
                }
            } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                for (UiButton button : btns) {
                    if (button != null && button.label != null) {
                        button.pressed = button.contains(x, y);
                    }
                }
                if (action == MotionEvent.ACTION_DOWN) {
                    // When several buttons overlap, the last one in array order that holds the
                    // point wins.
                    btnDownIdx = -1;
                    for (int b = 0; b < btns.length; b++) {
                        UiButton button = btns[b];
                        if (button != null && button.label != null && btns[b].contains(x, y)) {
                            btnDownIdx = b;
                        }
                    }
                    boardDownOn = state == 1 && boardBtn.contains(x, y);
                    pillDownOn = profPill.contains(x, y);
                    outDownOn = state == 8 && profOutBtn.contains(x, y);
                    privDownOn = state == 3 && privRect.contains(x, y);
                }
                boardBtnPressed = state == 1 && boardBtn.contains(x, y);
                vkOutPressed = state == 8 && profOutBtn.contains(x, y);
                privPressed = state == 3 && privRect.contains(x, y);
                float h = getHeight();
                // палец ушёл с полосы вкладок вниз — продолжаем как прокрутку карточек
                if (state == 4 && tabDown && action == MotionEvent.ACTION_MOVE) {
                    if (y < 0.22F * h || y > h * 0.304F) {
                        tabDown = false;
                        if (y > h * 0.304F && !cardDown) {
                            cardDown = true;
                            cardLastY = y;
                            cardAcc = dp * 12.0F;
                            cardMoved = true;
                        }
                    }
                }
                // горизонтальная прокрутка вкладок
                if (state == 4 && action == MotionEvent.ACTION_DOWN && y >= h * 0.228F && y <= h * 0.296F) {
                    tabDown = true;
                    tabLastX = x;
                    tabAcc = 0;
                    tabMoved = false;
                } else if (state == 4 && tabDown && y >= 0.228F * h && y <= h * 0.296F) {
                    float dx = x - tabLastX;
                    tabAcc += Math.abs(dx);
                    // Movement is summed as absolute deltas, so a jitter back and forth also adds
                    // up to the 10 dp drag threshold.
                    if (!tabMoved && tabAcc > dp * 10.0F) {
                        tabMoved = true;
                    }
                    if (tabMoved) {
                        // tabTarget follows tabScroll during a drag, so whatever eases toward the
                        // target does not pull the strip back.
                        tabTarget = tabScroll = clampF(tabScroll - dx, 0.0F, tabMax());
                    }
                    tabLastX = x;
                }
                // вертикальная прокрутка карточек
                if (state == 4 && action == MotionEvent.ACTION_DOWN && y >= h * 0.308F && y <= h * 0.725F) {
                    cardDown = true;
                    cardLastY = y;
                    cardAcc = 0;
                    cardMoved = false;
                } else if (state == 4 && cardDown) {
                    if (y >= 0.308F * h && y <= h * 0.725F) {
                        float dy = y - cardLastY;
                        cardAcc += Math.abs(dy);
                        if (!cardMoved && cardAcc > dp * 10.0F) {
                            cardMoved = true;
                        }
                        if (cardMoved) {
                            cardScroll = clampF(cardScroll - dy, 0.0F, cardMax());
                        }
                    }
                    // cardLastY updates even outside the card band, so coming back into the band
                    // does not make a jump equal to the whole excursion.
                    cardLastY = y;
                }
                // прокрутка списка рамок
                if (state == 10 && action == MotionEvent.ACTION_DOWN && y >= 0.245F * h && y <= h * 0.745F) {
                    frameDown = true;
                    frameLastY = y;
                    frameAcc = 0;
                    frameMoved = false;
                } else if (state == 10 && frameDown && action == MotionEvent.ACTION_MOVE) {
                    float dy = y - frameLastY;
                    frameAcc += Math.abs(dy);
                    if (!frameMoved && frameAcc > dp * 10.0F) {
                        frameMoved = true;
                    }
                    if (frameMoved) {
                        frameScroll -= dy;
                        // Scroll limit: frames plus one extra row, at 9.8% of the height each,
                        // minus a visible half screen. For example, with h=1000 and 9 frames:
                        // 10*98-500 = 480. It is never below zero.
                        float max = Math.max(0.0F, (AvaFrame.ALL.length + 1) * (0.098F * h) - h * 0.5F);
                        frameScroll = Math.max(0.0F, Math.min(frameScroll, max));
                    }
                    frameLastY = y;
                }
                // прокрутка ачивок
                if (action == MotionEvent.ACTION_MOVE && state == 5) {
                    if (achLastY >= 0) {
                        achScroll -= y - achLastY;
                        float row = getHeight() * 0.075F;
                        // Achievement rows are 7.5% of the height and the view shows 48%. For
                        // example, with h=1000 and 20 names: 1500-480 = 1020 max scroll.
                        float max = Math.max(0.0F, Achievements.NAMES.length * row - getHeight() * 0.48F);
                        achScroll = Math.max(0.0F, Math.min(achScroll, max));
                    }
                    achLastY = y;
                } else {
                    achLastY = y;
                }
            }
            postInvalidateOnAnimation();
            return true;
        }

        /**
         * Moves between menu states by button index, using the state numbering documented above.
         * relabel() at the end refreshes the button labels for the new state.
         */
        void tap(float x, float y) {
            if (state == 0) {
                if (hit(0, x, y)) state = 1;
                else if (hit(1, x, y)) state = 9;
                else if (hit(2, x, y)) state = 3;
            } else if (state == 1) {
                if (hit(0, x, y)) quickPlay();
                else if (hit(1, x, y)) startTournament();
                else if (hit(2, x, y)) state = 7;
                else if (hit(3, x, y)) state = 2;
                else if (hit(4, x, y)) state = 0;
            } else if (state == 7) {
                // Starting local play returns at once and skips the final relabel, since the
                // activity is switching.
                if (hit(0, x, y)) {
                    Settings.setLastMode("local");
                    MenuActivity.this.startActivity(new Intent(MenuActivity.this, GameActivity.class)
                            .putExtra("mode", "local"));
                    MenuActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;
                }
                if (hit(1, x, y)) state = 6;
                else if (hit(2, x, y)) state = 1;
            } else if (state == 9) {
                if (hit(0, x, y)) {
                    startOnline();
                } else if (hit(1, x, y)) {
                    state = 11;
                    roomMode = 0;
                } else if (hit(2, x, y)) {
                    MenuActivity.this.startActivity(new Intent(MenuActivity.this, BluetoothActivity.class));
                    MenuActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else if (hit(3, x, y)) {
                    state = 0;
                }
            } else if (state == 11) {
                if (roomMode == 1) {
                    if (hit(4, x, y)) {
                        OnlineSearch.stop();
                        roomMode = 0;
                    }
                } else if (roomMode == 2) {
                    if (hit(4, x, y)) {
                        // Leaving code entry stops the search only while it is still looking. A
                        // search that found an opponent is left for accept or decline.
                        if (OnlineSearch.running && !OnlineSearch.found) OnlineSearch.stop();
                        roomMode = 0;
                    } else {
                        keyTap(x, y);
                    }
                } else if (hit(0, x, y)) {
                    OnlineSearch.hostRoom();
                    roomMode = 1;
                } else if (hit(1, x, y)) {
                    roomEntry = "";
                    roomMode = 2;
                } else if (hit(4, x, y)) {
                    state = 9;
                }
            } else if (state == 2) {
                if (hit(0, x, y)) startAi(0);
                else if (hit(1, x, y)) startAi(1);
                else if (hit(2, x, y)) startAi(2);
                else if (hit(3, x, y)) state = 1;
            } else if (state == 4) {
                if (hit(3, x, y)) state = 1;
            } else if (state == 5) {
                if (hit(3, x, y)) {
                    state = achBack;
                    relabel();
                }
            } else if (state == 8) {
                if (hit(0, x, y)) {
                    achBack = 8;
                    state = 5;
                    relabel();
                } else if (hit(1, x, y)) {
                    state = 10;
                    relabel();
                } else if (hit(4, x, y)) {
                    state = 0;
                    relabel();
                }
            } else if (state == 10) {
                frameDown = false;
                if (hit(4, x, y)) {
                    state = 8;
                    relabel();
                } else if (!frameMoved && y >= getHeight() * 0.245F && y <= getHeight() * 0.745F) {
                    frameTap(x, y - getHeight() * 0.245F + frameScroll);
                }
            } else if (state == 6) {
                if (hit(0, x, y)) {
                    if (!Champ.active) Champ.start();
                    else if (Champ.nextMatch() >= 0) playChampMatch();
                    else Champ.reset();
                    relabel();
                } else if (hit(1, x, y)) {
                    if (Champ.active) {
                        Champ.reset();
                        relabel();
                    }
                } else if (hit(4, x, y)) {
                    state = 7;
                    relabel();
                } else {
                    champTap(x, y);
                }
            } else if (state == 3) {
                if (hit(0, x, y)) {
                    Settings.setSound(!Settings.sound);
                    if (Settings.sound) SoundFX.click();
                    feedback();
                } else if (hit(1, x, y)) {
                    Settings.setVibration(!Settings.vibration);
                    feedback();
                } else if (hit(2, x, y)) {
                    Settings.setWallpaper(!Settings.wallpaper);
                    feedback();
                } else if (hit(3, x, y)) {
                    // Entering the shop returns before the final relabel, after shopEnter has
                    // started the shop.
                    state = 12;
                    relabel();
                    shopEnter();
                    return;
                } else if (hit(4, x, y)) {
                    state = 0;
                }
            } else if (state == 12) {
                if (!hit(4, x, y)) {
                    for (int p = 0; p < Shop.packs.length; p++) {
                        if (packRect(p).contains(x, y)) {
                            shopBuy(p);
                            break;
                        }
                    }
                } else {
                    // Leaving the shop clears shopPolling, which is volatile because another
                    // thread reads it.
                    shopPolling = false;
                    state = 3;
                }
            }
            relabel();
        }

        void feedback() {
            if (Settings.vibration && vib != null) {
                vib.vibrate(15L);
            }
        }

        void cheerNow() {
            cheerUntil = SystemClock.uptimeMillis() + 2600L;
            postInvalidateOnAnimation();
        }

        /** возврат к экрану входа с анимацией заново */
        void backToGate() {
            state = 0; relabel();
            splashAt = SystemClock.uptimeMillis();
            splashAnchored = false; vkGatePressed = false; vkGateHeld = false; gateOutAt = -1;
            postInvalidateOnAnimation();
        }

        /** back: true — поглощено */
        boolean back() {
            // Returning false on the start menu lets the system handle back as usual. Every other
            // state maps to its parent and consumes the event.
            if (state == 0) return false;          // выход — обычный
            if (state == 6) state = 7;             // чемпионат → выбор режима
            else if (state == 5) state = achBack;    // ачивки → аккаунт / в меню
            else if (state == 8) state = 0;        // ВК → главное
            else if (state == 2 || state == 4 || state == 7) state = 1;
            else if (state == 12) { shopPolling = false; state = 3; } // магазин → настройки
            else if (state == 11) { if (OnlineSearch.running && !OnlineSearch.found) OnlineSearch.stop(); roomMode = 0; state = 9; } // комната → мультиплеер
            else state = 0;
            relabel(); return true;
        }

        /**
         * A slot with a null label counts as hidden and never registers a hit.
         */
        boolean hit(int i, float x, float y) {
            return btns[i] != null && btns[i].label != null && btns[i].contains(x, y);
        }

        void startOnline() {
            Settings.setLastMode("online");
            OnlineSearch.start();
            postInvalidateOnAnimation();
        }

        void launchOnlineGame() {
            Settings.setLastMode("online");
            MenuActivity.this.startActivity(new Intent(MenuActivity.this, GameActivity.class).putExtra("mode", "online"));
            MenuActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        void startAi(int level) {
            Settings.setLastMode("ai" + level);
            MenuActivity.this.startActivity(new Intent(MenuActivity.this, GameActivity.class).putExtra("mode", "ai")
                    .putExtra("level", level));
            MenuActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        void startTournament() {
            Settings.setLastMode("tournament");
            // сложность бота растёт с числом побед в турнирах
            int level = Settings.tourWins <= 1 ? 0 : Settings.tourWins <= 3 ? 1 : 2;
            MenuActivity.this.startActivity(new Intent(MenuActivity.this, GameActivity.class).putExtra("mode", "ai")
                    .putExtra("level", level).putExtra("tournament", true));
            MenuActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        /** клавиша цифровой клавиатуры кода комнаты: сетка 3×4 */
        RectF keyRect(int key) {
            float w = getWidth();
            float h = getHeight();
            float size = Math.min(0.19F * w, dp * 88.0F);
            float gap = dp * 12.0F;
            int row = key / 3;
            // The 3-column grid is centred horizontally; key 7 is row 2, column 1. Keys are at
            // most 19% of the width or 88 dp.
            float left = w / 2.0F - (3.0F * size + gap * 2.0F) / 2.0F + key % 3 * (size + gap);
            float top = h * 0.42F + row * (gap * 0.9F + size);
            return new RectF(left, top, left + size, size + top);
        }

        /** 0-8 цифры 1-9, 9 стереть, 10 ноль, 11 очистить; 4 цифры — вход в комнату */
        void keyTap(float x, float y) {
            // The keypad is locked while a join or host attempt is running, so the code cannot
            // change mid-request.
            if (OnlineSearch.running) {
                return;
            }
            for (int key = 0; key < 12; key++) {
                if (!keyRect(key).contains(x, y)) {
                    continue;
                }
                if (key < 9) {
                    if (roomEntry.length() < 4) {
                        // Keys 0–8 type digits '1'–'9'. Entry is capped at 4 digits.
                        roomEntry = roomEntry + (char) ('1' + key);
                    }
                } else if (key == 9) {
                    if (roomEntry.length() > 0) {
                        roomEntry = roomEntry.substring(0, roomEntry.length() - 1);
                    }
                } else if (key == 10) {
                    if (roomEntry.length() < 4) {
                        roomEntry = roomEntry + "0";
                    }
                } else {
                    roomEntry = "";
                }
                SoundFX.click();
                // A join is sent each time the entry reaches 4 digits, whichever key made it so.
                if (roomEntry.length() == 4) {
                    OnlineSearch.joinRoom(roomEntry);
                }
                break;
            }
        }
    }
}
