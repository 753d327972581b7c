/*
 * Lets the player start a Bluetooth match by hosting and waiting, or by picking a paired phone to
 * connect to. One custom view draws the background, title, status line and up to six stacked
 * buttons, and tracks which of four screens it shows; each screen change goes through relabel,
 * which decides which buttons are visible and what they say. The view registers as the
 * BluetoothService listener, so success or failure comes back as callbacks. On success it opens
 * the game in "bt" mode and sets launched, so onDestroy leaves the connection open for the game
 * screen.
 */
package com.jallatra.game;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Set;

/** Экран игры по Bluetooth: создать игру и ждать или подключиться к сопряжённому телефону. */
public class BluetoothActivity extends Activity {

    /**
     * The only content view; Back presses are offered to it before the activity handles them.
     */
    BtView btView;
    /** Игра открыта — связь передана GameView, закрывать её при уходе с экрана нельзя. */
    boolean launched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Assets.load(this);
        btView = new BtView(this);
        setContentView(btView);
    }

    @Override public void onBackPressed() {
        // back() returns false only on the role screen, so only there does Back close the activity
        // with a slide-right transition.
        if (btView.back()) return;
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The shared service is reset unless onConnected has already handed the link to the game
        // screen.
        if (!launched) BluetoothService.reset();
    }

    private class BtView extends View implements BluetoothService.Listener {
        final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF bgRect = new RectF();
        final float dp;
        /**
         * The slots are created in onSizeChanged, so they are null until the first layout; a null
         * label hides a button and makes it ignore touches.
         */
        final UiButton[] btns = new UiButton[6];
        /**
         * Button i on the list screen connects to devices.get(i), which only works because relabel
         * fills the labels in list order.
         */
        final ArrayList<BluetoothDevice> devices = new ArrayList<>();
        /** 0 выбор роли, 1 ждём соперника, 2 список устройств, 3 подключаемся. */
        int screen = 0;
        /**
         * Drawn above the buttons; null draws nothing because smallTextA returns early.
         */
        String status;

        BtView(Context ctx) {
            super(ctx);
            dp = ctx.getResources().getDisplayMetrics().density;
            text.setTypeface(Assets.font);
            // Connection results from BluetoothService arrive in this view's callbacks from the
            // moment it is built.
            BluetoothService.get().listener = this;
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            android.graphics.Bitmap bg = Assets.get(BackgroundSkin.ALL[Settings.bgIdx].asset);
            // The larger ratio makes the background cover the view and crop the excess. For
            // example, a 1080x1920 view and a 1000x1000 bitmap give s = 1.92, a centred 1920x1920
            // rectangle, and 420 px cut off each side.
            float s = Math.max(w / (float) bg.getWidth(), h / (float) bg.getHeight());
            bgRect.set((w - bg.getWidth() * s) / 2, (h - bg.getHeight() * s) / 2,
                    (w + bg.getWidth() * s) / 2, (h + bg.getHeight() * s) / 2);
            // Buttons are 70% of the width, and their height is 0.56w/2.75; at w = 1080 that is
            // 756 by about 220 px, stacked from 36% of the height with a 12 dp gap.
            float bw = w * 0.7f, bh = w * 0.56f / 2.75f, gap = 12 * dp;
            for (int i = 0; i < btns.length; i++) {
                float top = h * 0.36f + i * (bh + gap);
                btns[i] = new UiButton(new RectF((w - bw) / 2, top, (w + bw) / 2, top + bh), null,
                        Assets.get("btn_normal"), Assets.get("btn_pressed"));
            }
            // relabel does nothing before the buttons exist, so labels are applied here once
            // layout creates them.
            relabel();
        }

        /** Подписи кнопок текущего экрана; последняя видимая — «Назад»/«Отмена». */
        void relabel() {
            if (btns[0] == null) return;
            // All labels are cleared first, so no button from the previous screen stays visible.
            for (UiButton b : btns) b.setLabel(null);
            BluetoothService bt = BluetoothService.get();
            // Create and Connect appear only when Bluetooth exists and is on; otherwise the status
            // explains why and only Back shows, in slot 2.
            if (screen == 0) {
                if (!bt.available(getContext())) status = "На этом телефоне нет Bluetooth";
                else if (!bt.enabled()) status = "Bluetooth выключен — включите его в настройках";
                else {
                    btns[0].setLabel("Создать игру");
                    btns[1].setLabel("Подключиться");
                }
                btns[2].setLabel("Назад");
            } else if (screen == 2) {
                // n is capped at five so Back always has a slot. Eight paired devices show the
                // first five plus Back in slot 5; no devices put Back in slot 0.
                int n = Math.min(devices.size(), btns.length - 1);
                for (int i = 0; i < n; i++) btns[i].setLabel(bt.deviceName(devices.get(i)));
                btns[n].setLabel("Назад");
            } else {
                // The waiting and connecting screens (1 and 3) show only Cancel.
                btns[0].setLabel("Отмена");
            }
            invalidate();
        }

        /** Назад внутри экрана: true — поглощено. */
        boolean back() {
            if (screen == 0) return false;
            // Leaving the waiting or connecting screen resets the service to drop what it has
            // open; the device list has nothing open, so it is left alone.
            if (screen != 2) BluetoothService.reset();
            // Registers again after a possible reset, so later callbacks still reach this view.
            BluetoothService.get().listener = this;
            screen = 0; status = null;
            relabel();
            return true;
        }

        void tap(int i) {
            UiButton b = btns[i];
            BluetoothService bt = BluetoothService.get();
            // Back and Cancel are matched by text, not by slot, because their slot moves: slot 2
            // on screen 0, slot n on the list, slot 0 on screens 1 and 3.
            if ("Назад".equals(b.label) || "Отмена".equals(b.label)) {
                // On the role screen back() declines, so the activity's own Back handling closes
                // the screen.
                if (!back()) onBackPressed();
                return;
            }
            if (screen == 0 && i == 0) {
                screen = 1; status = "Ждём соперника… Пусть он выберет «Подключиться»";
                bt.startServer();
            } else if (screen == 0 && i == 1) {
                Set<BluetoothDevice> paired = bt.pairedDevices();
                devices.clear();
                // A null device set is reported as missing permission, and the view stays on the
                // role screen.
                if (paired == null) { status = "Нет разрешения на Bluetooth"; relabel(); return; }
                devices.addAll(paired);
                screen = 2;
                status = devices.isEmpty() ? "Нет сопряжённых устройств — сопрягите телефоны в настройках"
                        : "Выберите телефон соперника";
            } else if (screen == 2) {
                // On the list screen, any button that is not Back is a device, and its index
                // matches the devices list.
                status = "Подключаемся к " + b.label + "…";
                screen = 3;
                bt.connectTo(devices.get(i));
            }
            relabel();
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            int act = e.getActionMasked();
            for (int i = 0; i < btns.length; i++) {
                UiButton b = btns[i];
                if (b == null || b.label == null) continue;
                boolean in = b.contains(e.getX(), e.getY());
                // A tap fires only on ACTION_UP inside a button already pressed by DOWN or MOVE.
                // break stops the loop because tap may relabel every button.
                if (act == MotionEvent.ACTION_UP && b.pressed && in) { b.pressed = false; SoundFX.click(); tap(i); break; }
                // The pressed state follows the finger: true while DOWN or MOVE is inside, false
                // on an UP outside the button or on any other action.
                b.pressed = in && (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE);
            }
            invalidate();
            // Returning true claims the whole gesture, so MOVE and UP events keep arriving.
            return true;
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            c.drawBitmap(Assets.get(BackgroundSkin.ALL[Settings.bgIdx].asset), null, bgRect, bmp);
            UiButton.cartoonText(c, text, "По Bluetooth", w / 2, h * 0.17f, 40 * dp, 5 * dp, w * 0.9f,
                    Paint.Align.CENTER, true, 1f);
            UiButton.smallTextA(c, text, status, w / 2, h * 0.29f, 15 * dp, w * 0.92f, Paint.Align.CENTER, 1f);
            for (UiButton b : btns) if (b != null && b.label != null) b.draw(c, bmp, text);
        }

        @Override public void onConnected() {
            // Set before finish() so onDestroy does not reset the link the game now uses.
            launched = true;
            // GameActivity maps "bt" to GameView.MODE_BT.
            startActivity(new Intent(BluetoothActivity.this, GameActivity.class).putExtra("mode", "bt"));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        }

        @Override public void onFailed(String message) {
            // Any failure returns to the role screen and shows the message as the status.
            screen = 0; status = message;
            relabel();
        }

        /**
         * Moves and rematch requests only matter during a game; an opponent leaving is treated
         * like a failure.
         */
        @Override public void onMove(int cell) { }
        @Override public void onRematch() { }
        @Override public void onOpponentLeft(String message) { onFailed(message); }
    }
}
