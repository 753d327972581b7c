package com.jallatra.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

public class MenuActivity extends Activity {

    private class MenuView extends View {
        final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF tmp = new RectF();
        float dp;
        int state = 0;
        Vibrator vib;
        final Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);
        int roomMode = 0;
        String roomEntry = "";
        volatile boolean shopPolling;
        final RectF clockRect = new RectF();

        void drawRoomScreen(Canvas c, long now) {
            float w = getWidth(), h = getHeight();
            // Searching means a join attempt is in flight: the search runs, this device is not the
            // host, and no match has been found yet. Only then does the entry screen show the
            // connecting title.
            boolean searching = OnlineSearch.running && !OnlineSearch.hosting && !OnlineSearch.found;
            switch (roomMode) {
                case 1: {
                    UiButton.cartoonText(c, text, "Код комнаты",
                            w / 2f, h * 0.30f, 24 * dp, 3 * dp, w * 0.92f,
                            Paint.Align.CENTER, true, 1f);
                    // Placeholder dots are shown until a room code has been assigned.
                    String code = OnlineSearch.roomCode != null ? OnlineSearch.roomCode : "····";
                    UiButton.cartoonText(c, text, code,
                            w / 2f, h * 0.385f + 30 * dp, 64 * dp, 7 * dp, w * 0.92f,
                            Paint.Align.CENTER, true, 1f);
                    UiButton.smallTextA(c, text, "Скажите код другу — и играйте",
                            w / 2f, h * 0.47f, 14 * dp, w * 0.92f, Paint.Align.CENTER, 0.9f);
                    break;
                }
                case 2: {
                    UiButton.cartoonText(c, text, searching ? "Подключаемся..." : "Введите код",
                            w / 2f, h * 0.30f, 24 * dp, 3 * dp, w * 0.92f,
                            Paint.Align.CENTER, true, 1f);
                    // Cells take 15% of the width but never more than 72dp, so on wide screens
                    // they stop growing.
                    float kw = Math.min(w * 0.15f, 72 * dp);
                    float gap = 14 * dp;
                    // Left edge that centres the row of four code cells: total width is 4 cells
                    // plus 3 gaps. With kw = 72dp and gap 14dp the row is 330dp wide, so it starts
                    // 165dp left of centre.
                    float sx = w / 2f - (kw * 4 + gap * 3) / 2f;
                    float sy = h * 0.335f;
                    for (int i = 0; i < 4; i++) {
                        float x = sx + i * (kw + gap);
                        pf.setStyle(Paint.Style.FILL);
                        pf.setColor(0x33776E65);
                        c.drawRoundRect(x + 3 * dp, sy + 4 * dp,
                                x + kw + 3 * dp, sy + kw + 4 * dp, 12 * dp, 12 * dp, pf);
                        pf.setColor(0xFFFAF8EF);
                        c.drawRoundRect(x, sy, x + kw, sy + kw, 12 * dp, 12 * dp, pf);
                        pf.setStyle(Paint.Style.STROKE);
                        pf.setStrokeWidth(2 * dp);
                        pf.setColor(0xFF776E65);
                        c.drawRoundRect(x, sy, x + kw, sy + kw, 12 * dp, 12 * dp, pf);
                        pf.setStyle(Paint.Style.FILL);
                        // Cells past the typed length stay empty; roomEntry is drawn one character
                        // per cell, so only its first four characters ever show.
                        if (i < roomEntry.length()) {
                            UiButton.cartoonText(c, text, roomEntry.substring(i, i + 1),
                                    x + kw / 2f, sy + kw * 0.72f, 34 * dp, 4 * dp, kw * 0.9f,
                                    Paint.Align.CENTER, true, 1f);
                        }
                    }
                    // Twelve keys in keypad order: indices 0–8 are digits 1–9, 9 is backspace, 10
                    // is zero and 11 is close. The labels must stay in step with keyRect(i) and
                    // with whatever handles taps on the same indices.
                    for (int i = 0; i < 12; i++) {
                        RectF r = keyRect(i);
                        String label;
                        if (i < 9) label = String.valueOf(i + 1);
                        else if (i == 9) label = "⌫";
                        else if (i == 10) label = "0";
                        else label = "✕";
                        pf.setStyle(Paint.Style.FILL);
                        pf.setColor(0x33776E65);
                        c.drawRoundRect(r.left + 3 * dp, r.top + 4 * dp,
                                r.right + 3 * dp, r.bottom + 4 * dp, 14 * dp, 14 * dp, pf);
                        pf.setColor(0xFFFAF8EF);
                        c.drawRoundRect(r, 14 * dp, 14 * dp, pf);
                        pf.setStyle(Paint.Style.STROKE);
                        pf.setStrokeWidth(2 * dp);
                        pf.setColor(0xFF776E65);
                        c.drawRoundRect(r, 14 * dp, 14 * dp, pf);
                        pf.setStyle(Paint.Style.FILL);
                        UiButton.cartoonText(c, text, label,
                                r.centerX(), r.centerY() + r.height() * 0.18f, 26 * dp, 3 * dp,
                                r.width() * 0.8f, Paint.Align.CENTER, true, 1f);
                    }
                    break;
                }
            }
        }

        /** пак-кнопка i — совпадает с drawDonateScreen. */
        RectF packRect(int i) {
            float w = getWidth(), h = getHeight();
            float top = h * 0.315f;
            float rw = w * 0.84f;
            // Height is tied to the width rather than the height, so pack buttons keep the same
            // shape on every screen. Each next pack sits one button height plus 16dp lower.
            float rh = w * 0.2035f;
            top += i * (rh + 16 * dp);
            return new RectF((w - rw) / 2f, top, (w + rw) / 2f, top + rh);
        }

        void drawDonateScreen(Canvas c, long now) {
            float w = getWidth();
            // While the shop is disabled the packs are drawn at 55% opacity. Every alpha change is
            // put back to 255 afterwards because the shared paints are reused by other drawing.
            float dim = Shop.enabled ? 1f : 0.55f;
            Bitmap coin = Assets.get("coin");
            for (int i = 0; i < Shop.packs.length; i++) {
                Shop.Pack p = Shop.packs[i];
                RectF r = packRect(i);
                pf.setStyle(Paint.Style.FILL);
                pf.setColor(0xFFA89888);
                pf.setAlpha((int) (255 * dim));
                c.drawRoundRect(r, 12 * dp, 12 * dp, pf);
                pf.setStyle(Paint.Style.STROKE);
                pf.setStrokeWidth(2 * dp);
                pf.setColor(0xFF776E65);
                pf.setAlpha((int) (255 * dim));
                c.drawRoundRect(r, 12 * dp, 12 * dp, pf);
                pf.setStyle(Paint.Style.FILL);
                pf.setAlpha(255);

                float cs = r.height() * 0.52f;
                tmp.set(r.left + r.height() * 0.24f, r.centerY() - cs / 2,
                        r.left + r.height() * 0.24f + cs, r.centerY() + cs / 2);
                bmp.setAlpha((int) (255 * dim));
                c.drawBitmap(coin, null, tmp, bmp);
                bmp.setAlpha(255);

                // Integer division drops any remainder, so 1500 coins reads as "1 000". The text
                // is only exact for whole thousands.
                String coins = p.coins >= 1000 ? (p.coins / 1000 + " 000 монеток")
                        : (p.coins + " монеток");
                UiButton.cartoonText(c, text, coins,
                        r.left + r.height() * 0.24f + cs + 14 * dp, r.centerY(), 26 * dp,
                        3 * dp, r.width() * 0.52f, Paint.Align.LEFT, true, dim);
                UiButton.smallTextA(c, text, p.price + " ₽",
                        r.right - 16 * dp, r.centerY() + 8 * dp, 26 * dp,
                        r.width() * 0.30f, Paint.Align.RIGHT, dim);
            }
            if (!Shop.enabled) {
                UiButton.smallTextA(c, text, "Донат подключается — совсем скоро заработает",
                        w / 2f, getHeight() * 0.78f, 14 * dp, w * 0.92f, Paint.Align.CENTER, 0.85f);
            }
        }

        void shopEnter() {
            new Thread() {
                @Override public void run() {
                    // Loading runs off the UI thread; the redraw is posted back so the loaded
                    // packs appear. Polling starts at once, without waiting for the load to
                    // finish.
                    Shop.load();
                    post(new Runnable() { @Override public void run() { postInvalidateOnAnimation(); } });
                }
            }.start();
            shopPollStart();
        }

        void shopBuy(final int packIndex) {
            // Busy guards against a second purchase while one is pending. It is set and cleared on
            // the UI thread, and only cleared once the result has been posted back.
            if (Shop.busy) return;
            Shop.busy = true;
            SoundFX.click();
            postInvalidateOnAnimation();
            new Thread() {
                @Override public void run() {
                    // A null url means the purchase could not start; Shop.err then chooses which
                    // message is shown.
                    final String url = Shop.buy(packIndex);
                    post(new Runnable() {
                        @Override public void run() {
                            Shop.busy = false;
                            if (url != null) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    Toast.makeText(MenuActivity.this,
                                            "Открываю оплату…", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(MenuActivity.this,
                                            "Не удалось открыть браузер", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                String msg;
                                if ("vk".equals(Shop.err))
                                    msg = "Сначала войдите через ВК";
                                else if ("unconfigured".equals(Shop.err))
                                    msg = "Донат подключается — совсем скоро";
                                else
                                    msg = "Нет связи — попробуйте позже";
                                Toast.makeText(MenuActivity.this, msg, Toast.LENGTH_LONG).show();
                            }
                            postInvalidateOnAnimation();
                        }
                    });
                }
            }.start();
        }

        void shopPollStart() {
            // Only one poll thread runs at a time. It stops when shopPolling is cleared or when
            // the state leaves 12, checked once every 3 seconds, so it can outlive the screen by
            // up to one sleep.
            if (shopPolling) return;
            shopPolling = true;
            new Thread() {
                @Override public void run() {
                    while (shopPolling && state == 12) {
                        final int got = Shop.status();
                        // A positive count is credited on the UI thread; zero or less means
                        // nothing has arrived yet.
                        if (got > 0) {
                            post(new Runnable() { @Override public void run() { shopCredit(got); } });
                        }
                        try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
                    }
                }
            }.start();
        }

        /**
         * A single status check with no loop, unlike shopPollStart, and it does not touch
         * shopPolling.
         */
        void shopPollOnce() {
            new Thread() {
                @Override public void run() {
                    final int got = Shop.status();
                    if (got > 0) {
                        post(new Runnable() { @Override public void run() { shopCredit(got); } });
                    }
                }
            }.start();
        }

        /**
         * Must run on the UI thread because it shows a Toast; both pollers post it there.
         */
        void shopCredit(int got) {
            Settings.addCoins(got);
            SoundFX.win();
            if (Settings.vibration && vib != null)
                vib.vibrate(new long[]{0, 20, 60, 20}, -1);
            Toast.makeText(MenuActivity.this,
                    "+" + got + " монеток! Спасибо!", Toast.LENGTH_LONG).show();
            postInvalidateOnAnimation();
        }

        void drawOnlineOverlay(Canvas c, long now) {
            // A failure is reported once: reset() clears it, so the next frame does not show the
            // toast again. A wrong code also empties the entry so the player can type a new one.
            if (OnlineSearch.fail != null) {
                String m = "timeout".equals(OnlineSearch.fail)
                        ? "Никого не нашлось — попробуйте ещё раз"
                        : "declined".equals(OnlineSearch.fail)
                        ? "Соперник не принял игру"
                        : "nocode".equals(OnlineSearch.fail)
                        ? "Комната не найдена — проверьте код"
                        : "gone".equals(OnlineSearch.fail)
                        ? "Комната закрыта — создайте новую"
                        : "Нет связи — попробуйте позже";
                if ("nocode".equals(OnlineSearch.fail)) roomEntry = "";
                OnlineSearch.reset();
                Toast.makeText(MenuActivity.this, m, Toast.LENGTH_LONG).show();
            }
            // The launch flag is cleared and the search reset before starting the game, so later
            // frames do not launch it a second time. Room mode returns to the menu.
            if (OnlineSearch.launch) {
                OnlineSearch.launch = false;
                OnlineSearch.reset();
                roomMode = 0;
                launchOnlineGame();
                return;
            }
            // The found dialog takes priority over the search clock; only one of them is drawn.
            if (OnlineSearch.found) {
                drawFoundDialog(c, now);
                return;
            }
            if (OnlineSearch.running) {
                drawSearchClock(c, now);
            }
        }

        void drawSearchClock(Canvas c, long now) {
            float cs = 21 * dp;
            String bal = String.valueOf(Settings.coins);
            text.setTextSize(14 * dp);
            float balW = text.measureText(bal);
            // The clock sits just right of the coin balance, so its x follows the balance's
            // measured text width. The text size is set first so measureText returns the right
            // width.
            float balX = getWidth() * 0.05f + cs + 8 * dp + balW + 12 * dp;
            float balY = getHeight() * 0.075f;
            float x = balX + 9 * dp;
            // Seconds since the search began drive the spin, at 75 degrees per second, and a small
            // pulse of about plus or minus 4%.
            float t = (now - OnlineSearch.t0) / 1000f;

            Bitmap img = Assets.get("sand_clock");
            if (img != null) {
                float pulse = 1f + 0.04f * (float) Math.sin(t * 7f);
                c.save();
                c.rotate(75f * t, x + cs / 2, balY);
                tmp.set(x + cs / 2 - pulse * cs / 2, balY - pulse * cs / 2,
                        x + cs / 2 + pulse * cs / 2, balY + pulse * cs / 2);
                c.drawBitmap(img, null, tmp, bmp);
                c.restore();
            }

            // Cycles through 0 to 3 dots, adding one every 0.45s.
            int dots = ((int) (t / 0.45f)) % 4;
            String label = OnlineSearch.hosting ? "ждём" : "поиск";
            for (int i = 0; i < dots; i++) label += ".";
            UiButton.smallTextA(c, text, label, x + cs + 7 * dp, balY + cs * 0.26f,
                    13 * dp, getWidth(), Paint.Align.LEFT, 0.95f);

            // hit area is sized for the longest label so it does not jitter with the dots
            text.setTextSize(13 * dp);
            clockRect.set(x - 6 * dp, balY - 22 * dp,
                    x + cs + 7 * dp + text.measureText("поиск...") + 4 * dp,
                    balY + 22 * dp);
        }

    }
}
