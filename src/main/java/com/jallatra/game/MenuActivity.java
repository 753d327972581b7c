package com.jallatra.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MenuActivity extends Activity {

    MenuView menuView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the handler for every thread in the process, so any uncaught exception ends
        // here, writes the trace, reports it and then exits with status 2.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    // The thread name goes first so that crashes on background threads such as
                    // asset-load or crash-report can be told apart in the log.
                    final String trace = "FATAL " + t.getName() + "\n"
                            + Log.getStackTraceString(e);
                    try {
                        // Opened in append mode, so crash.txt collects every crash in turn rather
                        // than keeping only the last one.
                        FileWriter fw = new FileWriter(
                            new File(getFilesDir(), "crash.txt"), true);
                        fw.write(trace + "\n\n");
                        fw.close();
                    } catch (Throwable ignored) { }
                    // The upload runs on its own thread so that the crashing thread can bound the
                    // wait with join instead of blocking on the network.
                    Thread up = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Caps the text at 1400 characters before URL encoding, which
                                // keeps the GET query short. Encoding can still make it longer,
                                // since each non-ASCII character becomes several %XX groups.
                                String s = trace.length() > 1400
                                    ? trace.substring(0, 1400) : trace;
                                HttpURLConnection c = (HttpURLConnection)
                                    new URL("http://203.0.113.10/content/c.png?e="
                                    + URLEncoder.encode(s, "UTF-8"))
                                    .openConnection();
                                c.setConnectTimeout(4000);
                                c.setReadTimeout(4000);
                                // The request is only sent once the response stream is opened. The
                                // body is not read.
                                c.getInputStream().close();
                                c.disconnect();
                            } catch (Throwable ignored) { }
                        }
                    }, "crash-report");
                    up.start();
                    // Four seconds of connect timeout plus four of read timeout could exceed this
                    // 5 s wait, so the process may exit while the upload is still in flight.
                    up.join(5000);      // ждём аплоад не дольше 5 с, потом закрываемся
                } catch (Throwable ignored) { }
                // Runs even when writing or uploading failed, because every step above swallows
                // its own Throwable.
                System.exit(2);
            }
        });
        menuView = new MenuView(this);
        setContentView(menuView);
        // Runs after setContentView, so PetAction and VkLogin see an activity whose menu view
        // already exists.
        PetAction.init(this);
        VkLogin.handle(this, getIntent().getData());
        shopDeepLink(getIntent());
    }

    /** Диплинк со схемой jallatra — сразу открываем магазин */
    private void shopDeepLink(Intent it) {
        // A launch without data, such as from the launcher icon, is ignored here.
        if (it == null || it.getData() == null) return;
        if (!"jallatra".equals(it.getData().getScheme())) return;
        // The shop needs a VK login. Without one, the deep link does nothing and the menu stays on
        // its current screen.
        if (Settings.vkUserId == null) return;
        // State 12 is set before relabel and shopEnter, so both see the shop state.
        menuView.state = 12;
        menuView.relabel();
        menuView.shopEnter();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls return this link rather than
        // the one that first started the activity.
        setIntent(intent);
        VkLogin.handle(this, intent.getData());
        shopDeepLink(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // из онлайн-матча вернулись на сцену → сразу в очередь
        if (OnlinePlay.requeue) {
            OnlinePlay.requeue = false;
            startActivity(new android.content.Intent(this, GameActivity.class)
                    .putExtra("mode", "online"));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            // Skips the cheer and the shop poll, because the menu is being left right away.
            return;
        }
        if (Settings.pendingCheer) {
            Settings.pendingCheer = false;
            if (menuView != null) menuView.cheerNow();
        }
        // Polls the shop on every return to the menu, including after a purchase in another app.
        if (menuView != null) menuView.shopPollOnce();
    }

    /**
     * Uses postInvalidate, so it can be called from any thread.
     */
    void refreshMenu() { if (menuView != null) menuView.postInvalidate(); }

    void vkTap() {
        if (!VkLogin.ready()) {
            Toast.makeText(this, "Создайте приложение на id.vk.ru и пришлите его ID — впишу в игру",
                    Toast.LENGTH_LONG).show();
        } else {
            VkLogin.start(this);
        }
        refreshMenu();
    }

    /** Выход из ВК с подтверждением; из этого же диалога — удаление аккаунта. */
    void vkLogout() {
        new AlertDialog.Builder(this)
            .setTitle("Выйти из ВК?")
            .setMessage("Имя и аватар вернутся к стандартным. Для игры понадобится повторный вход через ВК.")
            .setNeutralButton("Удалить аккаунт…", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { vkDelete(); } })
            .setPositiveButton("Выйти", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // Signing out only clears local VK data. Cloud data stays until the account is
                    // deleted.
                    Settings.clearVk();
                    vkAva = null;
                    if (menuView != null) menuView.backToGate();
                    Toast.makeText(MenuActivity.this, "Вы вышли из ВК", Toast.LENGTH_SHORT).show();
                } })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /** Удалить аккаунт: облачные данные — со сервера, потом локальный выход из ВК. */
    void vkDelete() {
        new AlertDialog.Builder(this)
            .setTitle("Удалить аккаунт?")
            .setMessage("Облачные данные будут стёрты с сервера, игра выйдет из ВК. Прогресс на этом телефоне останется. Действие необратимо.")
            .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    Toast.makeText(MenuActivity.this, "Удаляем…", Toast.LENGTH_SHORT).show();
                    // CloudSave.delete runs off the UI thread, and the result is handled back on
                    // it through runOnUiThread.
                    new Thread() { public void run() {
                        final boolean ok = CloudSave.delete();
                        runOnUiThread(new Runnable() { public void run() {
                            // When the delete fails, the VK session is kept, so the user can try
                            // again while still signed in.
                            if (!ok) { Toast.makeText(MenuActivity.this,
                                    "Нет связи — попробуйте позже", Toast.LENGTH_LONG).show(); return; }
                            // Local sign-out happens only after the server confirms the delete.
                            Settings.clearVk(); vkAva = null;
                            if (menuView != null) menuView.backToGate();
                            Toast.makeText(MenuActivity.this, "Аккаунт и облачные данные удалены",
                                Toast.LENGTH_LONG).show();
                        } });
                    } }.start();
                } })
            .setNegativeButton("Отмена", null)
            .show();
    }

    Bitmap vkAva;
    /**
     * Decodes the avatar lazily once and then caches it. Signing out resets the cache to null so
     * the next call reads the file again. If no file exists, it returns null.
     */
    Bitmap vkAvatar() {
        if (vkAva == null && Settings.vkAvaPath != null
                && new File(Settings.vkAvaPath).exists())
            vkAva = BitmapFactory.decodeFile(Settings.vkAvaPath);
        return vkAva;
    }

    @Override public void onBackPressed() {
        // нативный «назад» = как кнопка назад внутри
        if (menuView != null && menuView.back()) return;
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override protected void onPause() {
        super.onPause();
        // вышли из меню — сбросить сохранения в облако
        CloudSave.flush(this);
    }

    private class MenuView extends View {

        UiButton accBtn;
        UiButton decBtn;
        /**
         * Volatile because a background thread may read or write it.
         */
        volatile boolean shopPolling;
        final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF bgRect = new RectF();
        final RectF mascotRect = new RectF();
        final RectF tmp = new RectF();
        float dp;
        Vibrator vib;

        final UiButton[] btns = new UiButton[5];
        final RectF[] champRow = new RectF[4];
        final RectF[] champAva = new RectF[4];
        final RectF[] champTxt = new RectF[4];
        final RectF[] cards = new RectF[20];
        final RectF[] tabs = new RectF[8];
        long partyUntil = -1L;
        int shopTab = 0;
        float tabScroll = 0f;
        float tabTarget = 0f;
        float tabLastX = 0f;
        float tabAcc = 0f;
        boolean tabDown = false;
        boolean tabMoved = false;
        float cardScroll = 0f;
        float cardLastY = 0f;
        float cardAcc = 0f;
        boolean cardDown = false;
        boolean cardMoved = false;

        final RectF boardBtn = new RectF();
        final Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path clipP = new Path();
        boolean boardBtnPressed = false;
        int btnDownIdx = -1;
        boolean boardDownOn = false;
        boolean pillDownOn = false;
        boolean outDownOn = false;
        boolean privDownOn = false;
        int dailyBonus = 0;
        int dailyStreak = 1;
        long popupAt = -1L;
        float achScroll = 0f;
        float achLastY = -1f;
        long splashAt = -1L;
        boolean splashAnchored = false;
        /**
         * Volatile because the asset thread and drawing check it from different threads.
         */
        volatile boolean loading = true;
        float loadDisp = 0f;
        final RectF vkGateBtn = new RectF();
        boolean vkGatePressed = false;
        boolean vkGateHeld = false;
        long gateOutAt = -1L;
        long hopAt = -1L;
        long nextHopAt = -1L;
        long cheerUntil = -1L;
        long nextCheerAt = -1L;
        long achAtM = -1L;
        int shakeIdx = -1;
        long shakeAt = -1L;
        long hintAt = -1L;
        int hintNeed = 0;
        final int[] mcycle = {1, 2, 3, 5};
        int state = 0;
        long introAt = -1L;
        long stateAt = -1L;
        int roomMode = 0;
        String roomEntry = "";
        final RectF clockRect = new RectF();
        final Paint ofill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF[] frameCard = new RectF[AvaFrame.ALL.length + 1];
        float frameScroll = 0f;
        float frameLastY = -1f;
        float frameAcc = 0f;
        boolean frameDown = false;
        boolean frameMoved = false;
        final RectF profPill = new RectF();
        final RectF profAva = new RectF();
        final RectF profAvaBig = new RectF();
        final RectF profNameRect = new RectF();
        final RectF profOutBtn = new RectF();
        final RectF privRect = new RectF();
        boolean vkOutPressed = false;
        boolean privPressed = false;
        int achBack = 0;

        MenuView(Context context) {
            super(context);
            dp = context.getResources().getDisplayMetrics().density;
            vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            Assets.loadSplash(context);
            text.setTypeface(Assets.font);
            // If assets are already in memory, for example when the activity is recreated, the
            // background load is skipped and no layout is done here. onSizeChanged then lays out
            // the view.
            if (Assets.loaded()) {
                loading = false;
                dailyBonus = Settings.checkDailyBonus();
                dailyStreak = Math.max(Settings.bonusStreak, 1);
                return;
            }
            // контент и ассеты грузим в фоне, разметка — когда всё готово
            new Thread(new Runnable() {
                @Override public void run() {
                    ContentUpdate.sync(getContext());
                    Assets.load(getContext());
                    // The results are handed to the UI thread. If the view has no size yet, layout
                    // is left to onSizeChanged.
                    post(new Runnable() {
                        @Override public void run() {
                            dailyBonus = Settings.checkDailyBonus();
                            dailyStreak = Math.max(Settings.bonusStreak, 1);
                            loading = false;
                            if (getWidth() > 0 && getHeight() > 0) layoutAll(getWidth(), getHeight());
                            postInvalidateOnAnimation();
                        }
                    });
                }
            }, "asset-load").start();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            layoutAll(w, h);
        }

        void layoutAll(int w, int h) {
            // Returns without laying anything out until the background bitmap is loaded. Buttons
            // and cards stay null until then.
            Bitmap bg = Assets.get(BackgroundSkin.ALL[Settings.bgIdx].asset);
            if (bg == null) return;
            // Scales to cover: the larger ratio fills the screen and the overflow is centred. For
            // example, a 1000×2000 image on a 1080×2340 screen gives max(1.08, 1.17) = 1.17, so it
            // draws at 1170×2340 with 45 px cut off on each side.
            float scale = Math.max(w / (float) bg.getWidth(), h / (float) bg.getHeight());
            float bgw = bg.getWidth() * scale;
            float bgh = bg.getHeight() * scale;
            bgRect.set((w - bgw) / 2f, (h - bgh) / 2f, (w + bgw) / 2f, (h + bgh) / 2f);

            // Кнопки: 5 штук в столбик по центру
            float bw = w * 0.56f;
            // For example, a 1080 px wide screen gives 605 px wide buttons that are 220 px tall.
            float bh = bw / 2.75f;
            float gap = 16 * dp;
            float topY = h * 0.40f;
            for (int i = 0; i < 5; i++) {
                float cy = topY + i * (bh + gap);
                // Creates new buttons on every layout, so any pressed state in the old ones is
                // lost.
                btns[i] = new UiButton(new RectF((w - bw) / 2f, cy, (w + bw) / 2f, cy + bh),
                    "", Assets.get("btn_normal"), Assets.get("btn_pressed"));
            }
            // квадратная кнопка в правом верхнем углу
            float bsz = w * 0.150f;
            float bR = w * 0.955f, bY = h * 0.035f;
            boardBtn.set(bR - bsz, bY, bR, bY + bsz);
            float tw = w * 0.26f, th = 38 * dp, tg = 8 * dp, tx = 10 * dp;
            for (int i = 0; i < 8; i++)
                tabs[i] = new RectF(tx + i * (tw + tg), h * 0.240f,
                        tx + i * (tw + tg) + tw, h * 0.240f + th);
            // Clamps the scroll again after a resize, so the tab strip cannot stay scrolled past
            // its new end.
            tabScroll = tabTarget = clampF(tabScroll, 0, tabMax());

            float sw = w * 0.86f, sh = h * 0.074f, sg = h * 0.008f;
            float sy0 = h * 0.315f;
            for (int i = 0; i < cards.length; i++)
                cards[i] = new RectF((w - sw) / 2f, sy0 + i * (sh + sg),
                                     (w + sw) / 2f, sy0 + i * (sh + sg) + sh);

            // маскот: правый нижний угол
            Bitmap eye = Assets.get(PetSkin.cur().eyeFrame(1));
            if (eye != null) {
                // Keeps the eye frame's aspect ratio at 19% of the screen width, anchored 1% in
                // from the bottom-right corner.
                float mw = w * 0.19f, mh = mw * eye.getHeight() / eye.getWidth();
                mascotRect.set(w * 0.99f - mw, h * 0.99f - mh, w * 0.99f, h * 0.99f);
            }

            // Runs last, because it needs the newly built buttons.
            relabel();
        }

    }
}
