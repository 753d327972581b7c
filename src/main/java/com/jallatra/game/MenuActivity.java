/*
 * Runs the game's whole menu as one activity whose content is a single hand-drawn view, with every
 * sub-screen picked by an integer state on that view rather than by separate layouts. The activity
 * handles lifecycle, deep links, the VK sign-in and sign-out dialogs and a process-wide crash
 * handler, and it forwards back presses and resume events into the view. Inside the view, onDraw
 * renders the loading bar until assets arrive, then the splash and sign-in gate, then the scene
 * for the current state. onTouchEvent records what the finger went down on and, on release,
 * dispatches to tap(), which changes state and calls relabel() to set button labels, positions and
 * the pop-in clock. The asset loader, shop and account threads hand their results back to the UI
 * thread through post or runOnUiThread.
 */
package com.jallatra.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Activity around MenuView: it creates the view, routes intents that carry a VK callback or a
 * jallatra deep link, re-queues online play on resume, and turns the view's state machine into
 * native back behaviour.
 */
public class MenuActivity extends Activity {

    /**
     * Created in onCreate; the resume, dialog and back callbacks still null-check it before use.
     */
    MenuView menuView;

    /**
     * Installs the crash handler first, so failures while the view is being built are recorded
     * too. It then creates and shows the view, and only after that processes the launch intent,
     * because shopDeepLink writes into menuView and needs it to exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler becomes the default for every thread that has no handler of its own. It
        // appends the stack trace to crash.txt in the app's private files directory, tries one
        // short network report, and then ends the process with status 2. Every step is wrapped in
        // a catch, so a second failure inside the handler cannot stop the exit.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    // The first line names the crashing thread, so reports from the asset loader,
                    // the shop pollers and the main thread can be told apart.
                    final String trace = "FATAL " + t.getName() + "\n"
                            + Log.getStackTraceString(e);
                    try {
                        // The file is opened in append mode, so earlier crashes stay in it. A
                        // write failure is ignored, so the upload is still attempted.
                        FileWriter fw = new FileWriter(
                            new File(getFilesDir(), "crash.txt"), true);
                        fw.write(trace + "\n\n");
                        fw.close();
                    } catch (Throwable ignored) { }
                    // The report goes out from a fresh thread because the crashing thread may be
                    // the main thread, where Android refuses network access.
                    Thread up = new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Only the first 1400 characters are sent, which bounds the query
                                // string before URL encoding. Encoding can still make it several
                                // times longer, since each non-ASCII character becomes several
                                // percent-escapes.
                                String s = trace.length() > 1400
                                    ? trace.substring(0, 1400) : trace;
                                // The trace travels as the e query parameter of a GET request for
                                // a PNG path. The host comes from the jallatra.server system
                                // property, with a built-in fallback.
                                HttpURLConnection c = (HttpURLConnection)
                                    new URL("http://" + System.getProperty("jallatra.server", "203.0.113.10") + "/content/c.png?e="
                                    + URLEncoder.encode(s, "UTF-8"))
                                    .openConnection();
                                // Connect and read timeouts of 4 s each bound the two phases of
                                // the single attempt.
                                c.setConnectTimeout(4000);
                                c.setReadTimeout(4000);
                                // Opening the input stream is what actually sends the request. The
                                // response body is not read, only closed.
                                c.getInputStream().close();
                                c.disconnect();
                            } catch (Throwable ignored) { }
                        }
                    }, "crash-report");
                    // Connect and read together may take up to 8 s, so it is this join, not the
                    // timeouts, that bounds the delay before the process exits.
                    up.start();
                    up.join(5000);      // ждём аплоад не дольше 5 с, потом закрываемся
                } catch (Throwable ignored) { }
                // Reached whether or not the file write and the upload succeeded, since all their
                // exceptions are swallowed.
                System.exit(2);
            }
        });
        // The view starts its own asset loading in its constructor, so the first frames show the
        // loading bar while PetAction and the VK handling run below.
        menuView = new MenuView(this);
        setContentView(menuView);
        PetAction.init(this);
        // On a cold start from a VK redirect, the callback URI arrives here. For an ordinary
        // launcher start getData() is null, and it is passed through as is.
        VkLogin.handle(this, getIntent().getData());
        // Runs after the VK handling of the same intent.
        shopDeepLink(getIntent());
    }

    /** Диплинк со схемой jallatra — сразу открываем магазин */
    private void shopDeepLink(Intent it) {
        // Jumps straight to the top-up screen (state 12) when the activity is opened by a URI with
        // the jallatra scheme. Intents without data, other schemes and signed-out users are
        // ignored, so this path never bypasses the sign-in gate. relabel applies the state-12
        // layout, and shopEnter starts loading the packs and polling for payments.
        if (it == null || it.getData() == null) return;
        if (!"jallatra".equals(it.getData().getScheme())) return;
        // vkUserId stays null until a VK sign-in completes; the same check holds the splash gate
        // in onDraw.
        if (Settings.vkUserId == null) return;
        // The state is written directly, without going through tap(), so relabel and shopEnter
        // below must be called by hand exactly as tap() does for this screen.
        menuView.state = 12;
        menuView.relabel();
        menuView.shopEnter();
    }

    /**
     * Called instead of onCreate when the running activity receives a new intent, for example on
     * return from the browser. setIntent replaces the stored intent so later getIntent() calls see
     * the new one, and the URI then goes through the same VK and deep-link handling as at launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        VkLogin.handle(this, intent.getData());
        shopDeepLink(intent);
    }

    /**
     * Several one-shot jobs run on every return to the menu: relaunching online matchmaking,
     * refreshing labels, playing a pending cheer, and finally one check for purchase credit.
     */
    @Override protected void onResume() {
        super.onResume();
        // из онлайн-матча вернулись на сцену → сразу в очередь
        if (OnlinePlay.requeue) {
            // The flag is cleared before launching, so the requeue happens only once. Returning
            // early skips the label refresh, the cheer and the shop check until the next resume.
            OnlinePlay.requeue = false;
            startActivity(new Intent(this, GameActivity.class)
                    .putExtra("mode", "online"));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            return;
        }
        // Labels that depend on progress (the championship's next step) are rebuilt after a game.
        if (menuView != null && menuView.btns[0] != null) menuView.relabel();
        // pendingCheer is another one-shot flag. It is reset before cheerNow(), so the mascot
        // celebrates once per setting, with 2.6 s of party animation.
        if (Settings.pendingCheer) {
            Settings.pendingCheer = false;
            if (menuView != null) menuView.cheerNow();
        }
        // Checks once for payment credit on every resume. This covers the return from the browser
        // payment page even when the state-12 polling loop has already stopped.
        if (menuView != null) menuView.shopPollOnce();
    }

    /**
     * postInvalidate may be called from any thread, so code off the UI thread can use this to
     * request a redraw.
     */
    void refreshMenu() { if (menuView != null) menuView.postInvalidate(); }

    /**
     * Runs when the sign-in gate is tapped. If VkLogin reports it is not ready, a long toast is
     * shown instead of the login flow. Either way a redraw is requested so the gate's pressed look
     * is cleared.
     */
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
        // Confirmation dialog with three buttons: the neutral one opens the second,
        // account-deletion dialog, the positive one signs out locally, and Cancel just closes.
        // Signing out clears the stored VK data, drops the cached avatar bitmap and sends the view
        // back to the sign-in gate, where the intro replays.
        new AlertDialog.Builder(this)
            .setTitle("Выйти из ВК?")
            .setMessage("Имя и аватар вернутся к стандартным. Для игры понадобится повторный вход через ВК.")
            .setNeutralButton("Удалить аккаунт…", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { vkDelete(); } })
            .setPositiveButton("Выйти", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    Settings.clearVk();
                    // Without this reset, vkAvatar() would keep returning the decoded picture of
                    // the account that just signed out.
                    vkAva = null;
                    if (menuView != null) menuView.backToGate();
                    Toast.makeText(MenuActivity.this, "Вы вышли из ВК", Toast.LENGTH_SHORT).show();
                } })
            .setNegativeButton("Отмена", null)
            .show();
    }

    /** Удалить аккаунт: облачные данные — со сервера, потом локальный выход из ВК. */
    void vkDelete() {
        // Deletion needs the network, so CloudSave.delete() runs on a worker thread and its
        // boolean result is applied on the UI thread. The local sign-out happens only after the
        // server confirms; on failure the user stays signed in and sees a retry toast.
        new AlertDialog.Builder(this)
            .setTitle("Удалить аккаунт?")
            .setMessage("Облачные данные будут стёрты с сервера, игра выйдет из ВК. Прогресс на этом телефоне останется. Действие необратимо.")
            .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    Toast.makeText(MenuActivity.this, "Удаляем…", Toast.LENGTH_SHORT).show();
                    new Thread() { public void run() {
                        // Blocks only this worker thread for the length of the request. The result
                        // is held in a final local so the UI runnable can read it.
                        final boolean ok = CloudSave.delete();
                        runOnUiThread(new Runnable() { public void run() {
                            if (!ok) { Toast.makeText(MenuActivity.this,
                                    "Нет связи — попробуйте позже", Toast.LENGTH_LONG).show(); return; }
                            // The same local cleanup as the plain sign-out, run only on success.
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

    /**
     * Decoded VK avatar, cached across frames. vkAvatar() fills it lazily, and sign-out and
     * deletion reset it to null.
     */
    Bitmap vkAva;
    /**
     * Decodes the avatar file once and then serves the cached bitmap. Returns null when no path is
     * stored or the file is absent. If decoding itself yields null, the cache stays empty and
     * decoding is tried again on the next call, which comes on every frame that draws the profile
     * pill.
     */
    Bitmap vkAvatar() {
        if (vkAva == null && Settings.vkAvaPath != null
                && new File(Settings.vkAvaPath).exists())
            vkAva = BitmapFactory.decodeFile(Settings.vkAvaPath);
        return vkAva;
    }

    /**
     * The view's own back handling runs first. Only on the main menu (state 0), where back()
     * returns false, does the default behaviour finish the activity, with the slide animation
     * reversed.
     */
    @Override public void onBackPressed() {
        // нативный «назад» = как кнопка назад внутри
        if (menuView != null && menuView.back()) return;
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * onPause also fires when a game screen or the browser opens over the menu, so the flush runs
     * before each game and each payment, not only when the app is left.
     */
    @Override protected void onPause() {
        super.onPause();
        // вышли из меню — сбросить сохранения в облако
        CloudSave.flush(this);
    }

    /**
     * A single custom View that draws every menu screen and handles all touches. The int state
     * picks the sub-screen. relabel() must run after each state change to set button labels and
     * positions, and it needs layoutAll() to have created the five buttons first. Many hit areas
     * (profile pill, privacy pill, championship rows, frame cards, search clock) are recorded
     * while drawing, so touch handling tests against the last drawn frame.
     */
    private class MenuView extends View {

        /**
         * Accept and decline buttons of the "game found" dialog. They are created on the dialog's
         * first draw, so they stay null until a match has been found once.
         */
        UiButton accBtn;
        UiButton decBtn;
        /**
         * volatile because the polling thread reads it in its loop condition while the UI thread
         * clears it to stop polling.
         */
        volatile boolean shopPolling;
        /**
         * Shared paints reused for all drawing on the UI thread; callers set colour, style and
         * alpha before each use.
         */
        final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF bgRect = new RectF();
        final RectF mascotRect = new RectF();
        /**
         * Scratch rectangle that many draw methods reuse as a bitmap destination. Its contents are
         * valid only until the next draw call that sets it.
         */
        final RectF tmp = new RectF();
        /**
         * Display density; every dp-based size multiplies by it, so 1 dp equals dp pixels.
         */
        float dp;
        Vibrator vib;

        /**
         * Five button slots, created by layoutAll and reused by every state. A null label hides a
         * slot and makes hit() ignore it. tap() switches on the slot index, so the labels in
         * relabel and the branches in tap must agree.
         */
        final UiButton[] btns = new UiButton[5];
        /**
         * Championship setup rows with their avatar and name sub-areas. drawChamp fills them only
         * while no championship is active, and champTap reads them, so a tap before the first
         * setup draw finds nulls and is skipped.
         */
        final RectF[] champRow = new RectF[4];
        final RectF[] champAva = new RectF[4];
        final RectF[] champTxt = new RectF[4];

        // магазин
        final RectF[] cards = new RectF[20];
        /**
         * The eight tab rectangles in strip coordinates; both touch handling and drawing shift
         * them by tabScroll.
         */
        final RectF[] tabs = new RectF[8];
        /**
         * End of the party animation in uptime ms; -1 or a past value means no party. Pending
         * achievements and buying the treat push it forward.
         */
        long partyUntil = -1L;
        int shopTab = 0; // 0 доски, 1 фишки, 2 рамки, 3 фоны, 4 стены, 5 питомцы, 6 шапки, 7 эффекты победы
        /**
         * Current and target horizontal scroll of the tab strip. drawShop eases tabScroll towards
         * tabTarget each frame, and a finger drag sets both together so the easing does not fight
         * the finger.
         */
        float tabScroll = 0f;
        float tabTarget = 0f;
        float tabLastX = 0f;
        /**
         * Total finger travel since touch-down. Once it passes 10 dp the gesture counts as a drag,
         * and lifting the finger no longer selects a tab.
         */
        float tabAcc = 0f;
        boolean tabDown = false;
        boolean tabMoved = false;
        /**
         * Vertical scroll of the card list, using the same down, moved and travelled-distance
         * scheme as the tabs: under 10 dp of travel the lift is a card tap, beyond that the
         * gesture only scrolls.
         */
        float cardScroll = 0f;
        float cardLastY = 0f;
        float cardAcc = 0f;
        boolean cardDown = false;
        boolean cardMoved = false;

        /**
         * Square button in the top-right corner of state 1 that opens the skin shop. When pressed
         * it is drawn shrunk by 4 % of its width on each side.
         */
        final RectF boardBtn = new RectF();
        final Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Reusable path for rounded and circular clips, reset before each use.
         */
        final Path clipP = new Path();
        boolean boardBtnPressed = false;
        // нажатый элемент (чтобы не срабатывать от любого drag)
        int btnDownIdx = -1;
        /**
         * Set on touch-down: whether the finger started on the board button, the profile pill, the
         * sign-out pill or the privacy pill. A release triggers one of these only if the down also
         * landed on it, so sliding onto them from elsewhere does nothing.
         */
        boolean boardDownOn = false;
        boolean pillDownOn = false;
        boolean outDownOn = false;
        boolean privDownOn = false;
        /**
         * Coins granted by today's bonus, read at construction. While it is above zero the popup
         * shows on the main menu, and drawDailyBonus sets it back to 0 once the popup has run its
         * course.
         */
        int dailyBonus = 0;
        int dailyStreak = 1;
        /**
         * When the daily popup first appeared; -1 until drawDailyBonus first runs.
         */
        long popupAt = -1L;
        /**
         * Scroll offset of the achievements list; relabel resets it to 0 when state 5 is entered.
         */
        float achScroll = 0f;
        /**
         * Last finger y used for achievements scrolling; -1 means there is no earlier point.
         */
        float achLastY = -1f;
        long splashAt = -1;     // старт анимации входа
        boolean splashAnchored = false;
        /**
         * True until assets are ready. While it is set, onDraw draws only the loading screen and
         * onTouchEvent swallows every event.
         */
        volatile boolean loading = true;
        /**
         * Displayed loading fraction, eased towards the real progress so the bar moves smoothly.
         */
        float loadDisp = 0f;
        final RectF vkGateBtn = new RectF();
        boolean vkGatePressed = false;
        boolean vkGateHeld = false;      // сплэш держим пока не вошли через VK
        long gateOutAt = -1;             // момент начала плавного ухода гейта (после входа)
        long hopAt = -1;         // начало короткого прыжка маскота
        long nextHopAt = -1;     // момент следующего случайного прыжка
        long cheerUntil = -1;    // короткая радость маскота (случайный порыв)
        long nextCheerAt = -1;   // момент следующего случайного порыва
        /**
         * When the achievement banner now on screen started; -1 while none is showing.
         */
        long achAtM = -1L;
        // тряска карточки и подсказка «не хватает монеток»
        int shakeIdx = -1;
        /**
         * Start of the shake on card shakeIdx and of the "not enough coins" hint; hintNeed holds
         * the missing amount.
         */
        long shakeAt = -1L;
        long hintAt = -1L;
        /**
         * Missing coins shown in the hint, computed as price minus balance at the moment of the
         * failed tap.
         */
        int hintNeed = 0;
        /**
         * Eye frames for the idle mascot, shown in this order and repeating, 1.9 s each.
         */
        final int[] mcycle = {1, 2, 3, 5}; // кадры глаз маскота, сменяются по кругу

        // 0 стартовое меню, 1 выбор игры, 2 бот, 3 настройки, 4 коллекция, 5 ачивки, 6 чемпионат,
        // 7 играть, 8 аккаунт, 9 мультиплеер, 10 рамки, 11 комната, 12 магазин
        int state = 0;
        /**
         * Uptime when the scene first appeared after the splash. It drives the title and mascot
         * entry animations, so they play once per anchoring rather than on every sub-screen.
         */
        long introAt = -1;       // якорь интро-анимации (выезд)
        long stateAt = -1;       // момент последней смены подэкрана (для его выезда)

        /**
         * Sub-mode of the room screen (state 11): 0 shows the create and enter buttons, 1 shows
         * the host's code while waiting, 2 shows the keypad.
         */
        int roomMode = 0;            // 0 меню, 1 ждём соперника, 2 ввод кода
        /**
         * Digits typed so far, at most four; keyTap starts a join as soon as the fourth one
         * arrives.
         */
        String roomEntry = "";       // ввод кода комнаты
        /**
         * Hit area of the search hourglass next to the coin counter. It is set on each draw, and
         * tapping it cancels the search.
         */
        final RectF clockRect = new RectF();
        final Paint ofill = new Paint(Paint.ANTI_ALIAS_FLAG);
        // slot 0 is "no frame", the rest follow AvaFrame.ALL
        final RectF[] frameCard = new RectF[AvaFrame.ALL.length + 1];
        /**
         * Scroll state of the frame list in state 10, using the same scheme as the card list:
         * under 10 dp of travel the gesture counts as a tap.
         */
        float frameScroll = 0f;
        float frameLastY = -1f;
        float frameAcc = 0f;
        boolean frameDown = false;
        boolean frameMoved = false;
        /**
         * Hit areas set while drawing the profile pill, avatars, name and sign-out pill;
         * onTouchEvent tests against the last drawn positions.
         */
        final RectF profPill = new RectF();
        final RectF profAva = new RectF();
        final RectF profAvaBig = new RectF();
        final RectF profNameRect = new RectF();
        final RectF profOutBtn = new RectF();
        final RectF privRect = new RectF();
        /**
         * Pressed look for the sign-out and privacy pills, updated on every down and move.
         */
        boolean vkOutPressed = false;
        boolean privPressed = false;
        /**
         * State to return to from the achievements list. It starts as 0, the main menu, and the
         * profile sets it to 8 before opening the list.
         */
        int achBack = 0;   // куда вернуть экран ачивок (аккаунт / кнопка в меню)

        /**
         * If assets are already in memory, for example when the activity is recreated, the view
         * skips the loading screen entirely. Otherwise a background thread syncs downloadable
         * content, then loads the assets, and posts the rest of the set-up back to the UI thread.
         */
        MenuView(Context context) {
            super(context);
            // Read before anything else, since every size depends on it.
            dp = context.getResources().getDisplayMetrics().density;
            vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Splash assets load synchronously here, so the loading screen has its logo from the
            // first frame.
            Assets.loadSplash(context);
            text.setTypeface(Assets.font);
            if (Assets.loaded()) {
                loading = false;
                // Checked once per view construction; the streak shown is never below 1.
                dailyBonus = Settings.checkDailyBonus();
                dailyStreak = Math.max(Settings.bonusStreak, 1);
                return;
            }
            // контент и ассеты грузим в фоне, разметка — когда всё готово
            new Thread(new Runnable() {
                @Override public void run() {
                    // Content sync runs before asset loading. drawLoading shows the first half of
                    // the bar for this step and the second half for the assets.
                    ContentUpdate.sync(getContext());
                    Assets.load(getContext());
                    // Back on the UI thread, the remaining set-up runs in this order: bonus first,
                    // then the loading flag cleared, then layout.
                    post(new Runnable() {
                        @Override public void run() {
                            dailyBonus = Settings.checkDailyBonus();
                            dailyStreak = Math.max(Settings.bonusStreak, 1);
                            loading = false;
                            // onSizeChanged may already have run during loading, when layoutAll
                            // returned early for lack of the background bitmap, so the layout is
                            // repeated here. If the view has no size yet, onSizeChanged will do it
                            // later.
                            if (getWidth() > 0 && getHeight() > 0) layoutAll(getWidth(), getHeight());
                            postInvalidateOnAnimation();
                        }
                    });
                }
            }, "asset-load").start();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            // Every size change rebuilds all rectangles and buttons from the new width and height.
            layoutAll(w, h);
        }

        /**
         * Builds every fixed rectangle from the view size: the background scaled to cover, the
         * five buttons, the board button, the tab strip, the card rows and the mascot box. It
         * returns early while the current background bitmap is missing, leaving the buttons
         * unbuilt, so callers that use btns either check for null or wait until loading has ended.
         */
        void layoutAll(int w, int h) {
            Bitmap bg = Assets.get(BackgroundSkin.ALL[Settings.bgIdx].asset);
            if (bg == null) return;
            // Cover scaling: the larger ratio fills both directions, and the overflow is cropped
            // evenly. For a 1080×2340 view and a 1080×1920 bitmap the scale is max(1, 1.21875) =
            // 1.21875, giving 1316×2340 with about 118 px cut off each side.
            float scale = Math.max(w / (float) bg.getWidth(), h / (float) bg.getHeight());
            float bgw = bg.getWidth() * scale;
            float bgh = bg.getHeight() * scale;
            bgRect.set((w - bgw) / 2f, (h - bgh) / 2f, (w + bgw) / 2f, (h + bgh) / 2f);

            // Кнопки: 5 штук в столбик по центру
            float bw = w * 0.56f;
            // Height follows the button artwork's 2.75 width-to-height ratio. On a 1080 px wide
            // view, buttons are 604.8 × about 219.9 px with 16 dp gaps, starting at 40 % of the
            // height.
            float bh = bw / 2.75f;
            float gap = 16 * dp;
            float topY = h * 0.40f;
            for (int i = 0; i < 5; i++) {
                float cy = topY + i * (bh + gap);
                // New UiButton objects replace the old ones on each layout, so any pressed state
                // is lost. relabel below moves them to the current state's positions anyway.
                btns[i] = new UiButton(new RectF((w - bw) / 2f, cy, (w + bw) / 2f, cy + bh),
                    "", Assets.get("btn_normal"), Assets.get("btn_pressed"));
            }
            // квадратная кнопка в правом верхнем углу
            float bsz = w * 0.150f;
            // The right edge sits at 95.5 % of the width and the top at 3.5 % of the height; the
            // button is a square 15 % of the width on each side.
            float bR = w * 0.955f, bY = h * 0.035f;
            boardBtn.set(bR - bsz, bY, bR, bY + bsz);
            // Eight tabs, each 26 % of the width, with 8 dp gaps and starting 10 dp in, so the
            // strip is always wider than the screen and must scroll. At 1080 px and 3 px per dp,
            // tabs are 280.8 px wide on a 304.8 px pitch and the last ends at 2444.4 px, so
            // tabMax() is 2444.4 + 30 − 1080 = 1394.4.
            float tw = w * 0.26f, th = 38 * dp, tg = 8 * dp, tx = 10 * dp;
            for (int i = 0; i < 8; i++)
                tabs[i] = new RectF(tx + i * (tw + tg), h * 0.240f,
                        tx + i * (tw + tg) + tw, h * 0.240f + th);
            // After a resize the old scroll may exceed the new limit, so the current and target
            // values are clamped together.
            tabScroll = tabTarget = clampF(tabScroll, 0, tabMax());

            // Twenty card rows, each 7.4 % of the height with 0.8 % gaps, from 31.5 % down. At a
            // height of 2340 px each row is 173.2 px on a 191.9 px pitch, so only the first few
            // fit above the list's clip at 72.5 % and the rest are reached by scrolling.
            float sw = w * 0.86f, sh = h * 0.074f, sg = h * 0.008f;
            float sy0 = h * 0.315f;
            for (int i = 0; i < cards.length; i++)
                cards[i] = new RectF((w - sw) / 2f, sy0 + i * (sh + sg),
                                     (w + sw) / 2f, sy0 + i * (sh + sg) + sh);

            // маскот: правый нижний угол
            Bitmap eye = Assets.get(PetSkin.cur().e(1));
            // The mascot box is 19 % of the width, keeps the pet's eye-frame aspect ratio and is
            // anchored 1 % from the bottom-right corner. Without that bitmap the box keeps its
            // previous value.
            if (eye != null) {
                float mw = w * 0.19f, mh = mw * eye.getHeight() / eye.getWidth();
                mascotRect.set(w * 0.99f - mw, h * 0.99f - mh, w * 0.99f, h * 0.99f);
            }

            // Labels and per-state positions apply to the fresh button objects, so relabel runs
            // last.
            relabel();
        }

        /**
         * Chooses the labels for the current state, resets every button to the standard column,
         * applies the state's special arrangement, and restarts the pop-in clock. It reads
         * getWidth() and getHeight() and dereferences every btns slot, so it must not run before
         * the first layoutAll. Entering states 5 and 10 also resets their list scroll.
         */
        private void relabel() {
            String[] x;
            // Each array lists labels by slot. A null entry or a missing tail slot leaves that
            // button hidden, and tap() hit-tests by these same slot indices.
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
                // The skin shop keeps its back button in slot 3, which is the slot tap() tests in
                // state 4.
                case 4: x = new String[]{null, null, null, "Назад"}; break;
                case 5:   x = new String[]{null, null, null, "Назад"}; achScroll = 0f;  break;
                case 6: {
                    // Champ must be loaded before its names are read below.
                    Champ.ensure();
                    // Runs only between championships, and only while slot 0 still has the default
                    // name, so a name the user typed is never overwritten.
                    if (!Champ.active && Champ.names[0].equals("Игрок 1")) {      // replace the default player name with the profile's
                        Champ.names[0] = Settings.profileName; Champ.avatars[0] = Settings.profileAvatar; Champ.save();
                    }
                    // Index of the next unplayed match, or -1 when there is none or no
                    // championship is running.
                    int next = Champ.active ? Champ.nextMatch() : -1;
                    // Slot 0 starts, plays or restarts depending on progress. Slot 1, which ends
                    // the championship early, appears only while a match is still pending.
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
                    // While the host waits, only the cancel slot is shown; tap() maps it to
                    // stopping the search.
                    if (roomMode == 1) { x = new String[]{null, null, null, null, "Отмена"}; break; }
                    if (roomMode == 2) { x = new String[]{null, null, null, null, "Назад"}; break; }
                    x = new String[]{"Создать комнату", "Войти по коду", null, null, "Назад"};
                    break;
                }
                case 12:  x = new String[]{null, null, null, null, "Назад"}; break;
                // Covers state 0 and any state without its own case.
                default: x = new String[]{"Новая игра", "Мультиплеер", "Настройки"};
            }

            // layout depending on the state:
            float baseH = getWidth() * 0.56f / 2.75f;
            // Standard column: the same button size and 16 dp spacing as layoutAll, starting at 40
            // % of the height.
            float gap = dp * 16f;
            float base = getHeight() * 0.40f;
            if (state == 1) {            // shorter rows so all buttons fit
                // Caps the height so the four rows below the large first button fit into 40% of
                // the height with three gaps between them.
                baseH = Math.min(baseH, (getHeight() * 0.40f - gap * 3) / 4);
            }
            // All five rectangles are reset to the column before the special cases, so a layout
            // from the previous state never carries over into this one.
            float w = getWidth() * 0.56f;
            for (int i = 0; i < 5; i++) {
                btns[i].rect.left = (getWidth() - w) / 2; btns[i].rect.right = (getWidth() + w) / 2;
                btns[i].rect.top = base + i * (baseH + gap); btns[i].rect.bottom = btns[i].rect.top + baseH;
            }

            if (state == 1) {
                // the first button is wider and taller, the rest follow below it
                float mw = btns[1].rect.width() * 1.12f;
                // On the game-choice screen the first button is 12 % wider than the others and
                // spans 30 % to 43.5 % of the height; the other four start at 46.8 %. On a 2340 px
                // tall screen at 3 px per dp, the cap above makes those rows (936 − 144) / 4 = 198
                // px high instead of 219.9.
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
                // Each half button is 47.5 % of the column width, leaving 5 % between them; the
                // back button spans the full column one gap below.
                float half = (right - left) * 0.475f;
                float yEnd = y + baseH;
                btns[0].rect.set(left, y, left + half, yEnd);
                btns[1].rect.set(right - half, y, right, yEnd);
                float yB = yEnd + gap;
                btns[4].rect.set(left, yB, right, yB + baseH);
            }
            // Pins the back button low on screens whose content fills the middle: it starts at
            // 88.5 % of the height and never reaches past 98.5 %. On a 2340 px tall screen with
            // 219.9 px buttons it spans 2070.9 to 2290.8, under the 2304.9 cap.
            if (state == 10) {
                float y = getHeight() * 0.885f;
                btns[4].rect.set(btns[4].rect.left, y, btns[4].rect.right, Math.min(y + baseH, getHeight() * 0.985f));
            }
            // The same pinning for the top-up screen.
            if (state == 12) {
                float y = getHeight() * 0.885f;
                btns[4].rect.set(btns[4].rect.left, y, btns[4].rect.right, Math.min(y + baseH, getHeight() * 0.985f));
            }
            // The same pinning for the keypad; the waiting host and the room menu keep the normal
            // column.
            if (state == 11 && roomMode == 2) {
                float y = getHeight() * 0.885f;
                btns[4].rect.set(btns[4].rect.left, y, btns[4].rect.right, Math.min(y + baseH, getHeight() * 0.985f));
            }
            if (state == 6) {
                // "Завершить" and "Назад" share one row when a match is pending
                int nm = Champ.active && Champ.nextMatch() >= 0 ? 1 : 0;
                // With a pending match, slot 0 sits higher, at 68.8 %, so the second row with the
                // end and back buttons side by side, each 47 % of slot 0's width, still fits.
                // Otherwise slot 0 sits at 71.6 % with a full-width back button under it.
                float y1 = getHeight() * (nm != 0 ? 0.688f : 0.716f);
                btns[0].rect.top = y1; btns[0].rect.bottom = y1 + baseH;
                float yB = btns[0].rect.bottom + gap;
                if (nm != 0) {
                    float bw = btns[0].rect.width() * 0.47f;
                    btns[1].rect.set(btns[0].rect.left, yB, btns[0].rect.left + bw, yB + baseH);
                    btns[4].rect.set(btns[0].rect.right - bw, yB, btns[0].rect.right, yB + baseH);
                } else btns[4].rect.set(btns[0].rect.left, yB, btns[0].rect.right, yB + baseH);
            }

            // Slots beyond the array get a null label and are hidden.
            for (int i = 0; i < 5; i++) btns[i].setLabel(i < x.length ? x[i] : null);
            // Resetting stateAt replays the buttons' pop-in and the challenge pill's timeline on
            // every relabel, not only on real state changes.
            stateAt = SystemClock.uptimeMillis();
            postInvalidateOnAnimation();
        }

        /**
         * Runs every frame, since it always ends by requesting the next one. The phases are: the
         * loading bar while assets load; the splash, held at least 1.15 s and also until a VK
         * sign-in; then the scene for the current state with its overlays and the mascot, with a
         * fading copy of the splash drawn on top.
         */
        @Override protected void onDraw(Canvas canvas) {
            final long now = SystemClock.uptimeMillis();
            // пока ассеты не готовы — только экран загрузки
            if (loading) { drawLoading(canvas, now); postInvalidateOnAnimation(); return; }
            // Set on the first frame after loading, so the splash animation starts only once its
            // assets can be drawn.
            if (splashAt < 0) splashAt = now; // старт кат-сцены
            final float su = (now - splashAt) / 1000f;
            // The gate applies only before the scene is anchored. Once the scene is showing,
            // losing the VK id does not bring the gate back until backToGate resets
            // splashAnchored.
            final boolean vkGate = !splashAnchored && Settings.vkUserId == null;
            // сплэш держим пока не закончилась кат-сцена И не вошли через VK
            if (su < 1.15f || vkGate) {
                // vkGateHeld remembers whether the gate was holding on this frame, so the first
                // scene frame can tell an exit after sign-in from a plain timeout.
                drawSplash(canvas, now, 1f); vkGateHeld = vkGate;
                // The gate button is drawn only while nobody is signed in, so it disappears for
                // whatever splash time remains after a sign-in.
                if (Settings.vkUserId == null) drawVkGate(canvas, now); // кнопка входа
                postInvalidateOnAnimation(); return;
            }
            // Runs exactly once per anchoring. Both animation clocks start from this frame, so the
            // entry animation plays after the splash instead of partly underneath it.
            if (!splashAnchored) {
                // первый кадр уже после входа — вся анимация ОДИН РАЗ с этого момента,
                // а не сотни мс, когда сплэш прозрачно перекрыл начало
                if (vkGateHeld) { gateOutAt = now; vkGateHeld = false; } // плавный уход гейта после входа
                introAt = now; stateAt = now; splashAnchored = true;
            }
            // Defaults in case the clocks were never set; stateAt falls back to the intro time.
            if (introAt < 0) introAt = now;
            if (stateAt < 0) stateAt = introAt;
            final float t = now - introAt;        // мс с входа в сцену
            final float ts = now - stateAt;       // мс с вхождения в текущий подэкран
            final int w = getWidth(), h = getHeight();
            canvas.drawBitmap(Assets.get(BackgroundSkin.ALL[Settings.bgIdx].asset), null, bgRect, bmp);
            // Dimmed to 0.55 while the achievements list (state 5) is open, full strength
            // elsewhere.
            if (Settings.wallpaper) Wallpaper.draw(canvas, w, h, now, bmp, state == 5 ? 0.55f : 1f); // живые обои
            drawCoins(canvas);
            // The profile pill is not drawn on the game-choice screen, whose top-right corner
            // holds the board button; onTouchEvent also ignores the pill there.
            if (state != 1) drawProfile(canvas);
            // входное «выскакивание» заголовка/маскота упругим отскоком (easeOutBack)
            final float tT = easeOutBack(clamp01((t - 0) / 500f));      // заголовок
            // Staggered starts: the title at 0 ms, the second line at 130 ms, the mascot at 700
            // ms. easeOutBack overshoots, so at t = 960 the mascot factor is easeOutBack(0.5) ≈
            // 1.088 and it briefly passes its resting place.
            final float tB = easeOutBack(clamp01((t - 130f) / 500f));   // вторая строка заголовка
            final float tM = easeOutBack(clamp01((t - 700f) / 520f));   // маскот
            if (state == 8 || state == 10 || state == 11 || state == 12) {
                // With factor f, the title is shifted up by (1 − f) × 70 dp: fully above at f = 0,
                // in place at f = 1, and slightly below while overshooting.
                canvas.save(); canvas.translate(0, -(1f - tT) * 70f * dp);
                // States 8, 10, 11 and 12 share one header 25 dp lower than the two-line main
                // title; the nested conditionals pick its text.
                UiButton.cartoonText(canvas, text,
                        state == 8 ? "Профиль"
                        : state == 10 ? "Рамки"
                        : state == 11 ? "Игра по коду" : "Пополнить монетки",
                        w / 2f, h * 0.155f + 25f * dp, 46f * dp,
                        5f * dp, w * 0.92f, Paint.Align.CENTER, true, 1f);
                canvas.restore();
            } else if (state == 6) {
                canvas.save(); canvas.translate(0, -(1f - tT) * 70f * dp);
                UiButton.cartoonText(canvas, text, "Чемпионат",
                        w / 2f, h * 0.155f + 25f * dp, 46f * dp,
                        5f * dp, w * 0.92f, Paint.Align.CENTER, true, 1f);
                canvas.restore();
            } else {
                canvas.save(); canvas.translate(0, -(1f - tT) * 70f * dp);
                UiButton.cartoonText(canvas, text, "Крендельки", w / 2f, h * 0.155f,
                        46f * dp, 5f * dp, w * 0.92f, Paint.Align.CENTER, true, 1f);
                canvas.restore();
                canvas.save(); canvas.translate(0, -(1f - tB) * 70f * dp);
                UiButton.cartoonText(canvas, text, "Конфетки", w / 2f, h * 0.155f + 50f * dp,
                        46f * dp, 5f * dp, w * 0.92f, Paint.Align.CENTER, true, 1f);
                canvas.restore();
            }
            // The subtitle is hidden on list and form screens. It fades in and rises 10 dp between
            // t = 380 and 730 ms; at t = 555 both the alpha factor and the offset are half done.
            if (state != 4 && state != 5 && state != 8 && state != 10 && state != 11 && state != 12)
                UiButton.smallTextA(canvas, text,
                        state == 6 ? "каждый с каждым • очки 3/1/0" : "кто первый выложит три угощения в ряд",
                        w / 2f, h * 0.155f + 78f * dp + (1f - clamp01((t - 380f) / 350f)) * 10f * dp,
                        14f * dp, w * 0.92f, Paint.Align.CENTER, 0.85f * clamp01((t - 380f) / 350f));
            // The daily-challenge pill is timed from the sub-screen's start, so it replays each
            // time the main menu is entered again.
            if (state == 0) drawChallenge(canvas, ts);
            for (int bi = 0; bi < btns.length; bi++) {
                UiButton b = btns[bi];
                if (b == null || b.label == null) continue;
                // Buttons pop in one after another: each starts 240 ms after the sub-screen begins
                // plus 110 ms per slot, and takes 420 ms. At ts = 700, slot 2 is at (700 − 240 −
                // 220) / 420 ≈ 0.57 of its curve.
                float tt = easeOutBack(clamp01((ts - 240f - bi * 110) / 420f));
                if (tt <= 0.01f) continue;            // ещё не выскочила
                // Scaling about the button's centre makes it grow in place rather than slide.
                canvas.save();
                canvas.translate(b.rect.centerX(), b.rect.centerY());
                float sc = 0.6f + 0.4f * tt;          // упруго выезжает с уменьшения до 1
                canvas.scale(sc, sc);
                canvas.translate(-b.rect.centerX(), -b.rect.centerY());
                // The first two game-choice buttons carry extra subtitles, so they use their own
                // renderers.
                if (state == 1 && bi == 0) drawPlayBtn(canvas, b);
                else if (state == 1 && bi == 1) drawTournamentBtn(canvas, b);
                else b.draw(canvas, bmp, text);
                canvas.restore();
            }
            // Screen-specific content is drawn after the buttons, and the screen frame after that,
            // so the frame covers all of it.
            if (state == 1) drawBoardBtn(canvas);
            if (state == 11) drawRoomScreen(canvas, now);
            if (state == 12) drawDonateScreen(canvas, now);
            if (state == 6) drawChamp(canvas, now);
            if (state == 4) drawShop(canvas, now);
            if (state == 5) drawAchList(canvas);
            if (state == 10) drawFrameList(canvas);
            FrameSkin.draw(canvas, w, h, bmp); // рамка экрана
            // The achievement banner and the daily bonus come after the frame, so they stay
            // visible over it.
            drawAchBannerM(canvas, now);
            if (state == 0 && dailyBonus > 0) drawDailyBonus(canvas, now);
            if (state == 8) drawProfileScreen(canvas, now);
            // маскот выезжает сверху последним
            final float tY = (1f - tM) * 90f * dp;
            // While achievements are queued, the party end keeps moving 1.5 s ahead, so the party
            // lasts until 1.5 s after the last banner has left the queue.
            if (!Achievements.pending.isEmpty()) partyUntil = now + 1500;
            // A random cheer also counts as a party, which switches the mascot to fast bouncing
            // and rotation.
            boolean party = now < partyUntil || now < cheerUntil;
            // покачивание маскота; в пати он быстро подпрыгивает
            float bob = (float)Math.sin(now / 800.0) * 3f * dp - tY;
            // The bounce uses the absolute value of the sine, so every half-cycle of about 408 ms
            // is one hop upward, never downward.
            if (party) bob -= Math.abs((float)Math.sin(now / 130.0)) * 12f * dp;
            // если действие пета не рисуется само — рисуем обычного маскота
            if (state != 3 && !PetAction.drawAction(canvas, now, mascotRect, dp, bmp, text)) {
            // Reached only when PetAction did not draw the pet itself; state 3 skips the mascot
            // and its overlays entirely.
            PetSkin ps = PetSkin.cur();
            // Both schedules are set lazily on the first mascot frame: the first hop at 2.4 s, the
            // first cheer at 8 s.
            if (nextHopAt < 0) nextHopAt = now + 2400;
            if (nextCheerAt < 0) nextCheerAt = now + 8000;
            // Idle hops come every 3.4 to 8.6 s, with the sine of the current time spreading the
            // delays without a random generator. Hops and cheers are not started during a party;
            // one that falls due waits until the party ends.
            if (!party && now >= nextHopAt) { hopAt = now; nextHopAt = now + 3400 + (long)(Math.abs(Math.sin(now / 5.0)) * 5200); }
            // Cheers last 1.4 s and recur every 17 to 38 s, using the cosine of the time in the
            // same way.
            if (!party && now >= nextCheerAt) { cheerUntil = now + 1400; nextCheerAt = now + 17000 + (long)(Math.abs(Math.cos(now / 13.0)) * 21000); }
            float hopY = 0, scX = 1f, scY = 1f;
            // A hop lasts 520 ms: the body rises on a half-sine arc up to 24 dp while squashing
            // and stretching over one full sine. A quarter of the way through, the rise is
            // sin(π/4) × 24 ≈ 17 dp and the scale is 1.09 wide by 0.91 tall.
            if (hopAt >= 0) {
                float hu = (now - hopAt) / 520f;
                if (hu >= 1f) hopAt = -1; else {
                    float arc = (float)Math.sin(hu * Math.PI);
                    hopY = arc * 24f * dp;
                    scX = 1f + (float)Math.sin(hu * 2 * Math.PI) * 0.09f;
                    scY = 1f - (float)Math.sin(hu * 2 * Math.PI) * 0.09f;
                }
            }
            // дыхание + покачивание
            float breathe = (float)Math.sin(now / 900.0);
            // Breathing narrows the body slightly as it grows taller and the reverse, by 1.2 % and
            // 1.8 %, over a cycle of about 5.7 s.
            float brX = 1f - 0.012f * breathe, brY = 1f + breathe * 0.018f;
            // Tilt in degrees: ±6 at a fast pace during a party, ±2.5 slowly otherwise.
            float rot = party ? (float)Math.sin(now / 150.0) * 6f : (float)Math.sin(now / 1300.0) * 2.5f;
            // кадр глаз: в пати чередуются три кадра, иначе реакция на действие или цикл mcycle
            long slot = (now / 110) % 3;
            // Frame choice: during a party three frames alternate every 110 ms; otherwise a pet
            // reaction from PetAction takes priority; failing that, the idle cycle in mcycle
            // advances every 1.9 s, so at now = 5000 it shows index 2, frame 3.
            String file;
            if (party) file = slot == 0 ? ps.c(1) : slot == 1 ? ps.e(6) : ps.c(2);
            else if (PetAction.bubbleEmo() > 0) file = ps.e(PetAction.bubbleEmo()); // реакция на действие
            else file = ps.e(mcycle[(int)((now / 1900) % mcycle.length)]);
            // картинка привязана к низу, x по центру — кадры не прыгают друг относительно друга
            float cx = mascotRect.centerX(), baseY = mascotRect.bottom;
            // The image is anchored at the bottom centre of the mascot box, so frames of different
            // heights share the same foot position.
            Bitmap bitmap = Assets.get(file);
            // A missing frame falls back to eye frame 1.
            if (bitmap == null) bitmap = Assets.get(ps.e(1));
            // The width always fills the mascot box; the height follows each frame's own aspect
            // ratio.
            float dw = mascotRect.width(), dh = dw * bitmap.getHeight() / bitmap.getWidth();
            tmp.set(cx - dw / 2, baseY - dh, cx + dw / 2, baseY);
            canvas.save();
            // bob already includes the entry slide, so this one translation carries the slide, the
            // bobbing, the party bounce and the hop together.
            canvas.translate(0, bob - hopY);
            // Rotation and scale pivot on the bottom centre, so the feet stay put while the body
            // sways and squashes.
            canvas.rotate(rot, cx, baseY);
            canvas.scale(brX * scX, brY * scY, cx, baseY);
            canvas.drawBitmap(bitmap, null, tmp, bmp);
            // шляпа по тем же границам тела
            HatSkin.draw(canvas, tmp, bmp);
            // The restore comes after the hat, so the hat gets the same sway, squash and hop as
            // the body.
            canvas.restore();
            // Party particles rise from the untransformed mascot box.
            if (party) drawPartyBits(canvas, now);
            } // обычный маскот
            // Overlays are drawn even when PetAction drew the pet itself, but not in settings.
            if (state != 3) PetAction.drawOverlays(
                    canvas, now, mascotRect, dp, bmp, text);

            final float tF = clamp01((t - 900f) / 400f); // появление надписи версии
            // In settings the version line moves to the right edge with a narrower width, leaving
            // the left side for the privacy pill. Both fade in between 900 and 1300 ms after the
            // scene starts.
            if (state == 3) UiButton.smallTextA(canvas, text, "v2.9.68 • мелочи",
                    w - 12f * dp, h * 0.968f, 12f * dp, w * 0.42f, Paint.Align.RIGHT, 0.7f * tF);
            else UiButton.smallTextA(canvas, text, "v2.9.68 • мелочи",
                    w / 2f, h * 0.966f, 12f * dp, w * 0.9f, Paint.Align.CENTER, 0.7f * tF);
            // The privacy pill is sized from the measured text and privRect is refreshed on every
            // frame, so the touch test always matches what is drawn. While pressed, its background
            // is drawn more opaque.
            if (state == 3) {
                text.setTextSize(12f * dp);
                final String priv = "Политика конфиденциальности";
                float pw = 24f * dp + text.measureText(priv), ph = 26f * dp,
                            py = h * 0.968f; // на уровне строки версии
                privRect.set(10f * dp, py - ph / 2, 10f * dp + pw, py + ph / 2);
                pf.setStyle(Paint.Style.FILL);
                pf.setColor(privPressed ? 0x33776E65 : 0x14776E65); // полупрозрачная подложка
                canvas.drawRoundRect(privRect, ph / 2, ph / 2, pf);
                UiButton.smallTextA(canvas, text, priv, 10f * dp + pw / 2, py + 4f * dp,
                        12f * dp, pw, Paint.Align.CENTER, 0.95f * tF);
            }
            drawOnlineOverlay(canvas, now);
            // сплэш плавно гаснет: в конце кат-сцены или после ухода гейта
            final float fade = su < 1.5f ? (1.5f - su) / 0.35f
                    : gateOutAt < 0 ? 0f : 1f - (now - gateOutAt) / 500f;
            // The splash overlay on top of the scene. After a plain splash the fade runs from 1 at
            // su = 1.15 to 0 at su = 1.5, for example 0.5 at su = 1.325. Once su is past 1.5 and
            // an exit after sign-in was recorded, it instead fades over 500 ms from gateOutAt.
            // With neither, fade is 0 and nothing is drawn.
            if (fade > 0.01f) drawSplash(canvas, now, clamp01(fade));
            // Requesting the next frame every time keeps the whole menu animating continuously.
            postInvalidateOnAnimation();
        }

        /**
         * Always consumes the event. The checks run in this order: the loading screen ignores
         * touches; before anchoring only the VK gate responds; then PetAction may take the touch;
         * then comes the release handling (ACTION_UP) or the press and scroll tracking (DOWN and
         * MOVE).
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            if (loading) {
                return true;
            }
            // экран входа: реагирует только кнопка ВК
            if (!splashAnchored) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // A press counts only if nobody is signed in and the finger lands on the
                    // gate's hit area, which drawVkGate keeps empty until the gate has appeared.
                    vkGatePressed = Settings.vkUserId == null && vkGateBtn.contains(x, y);
                } else if (action == MotionEvent.ACTION_UP) {
                    // A tap needs both the down and the up inside the area.
                    boolean tapped = vkGatePressed && vkGateBtn.contains(x, y);
                    vkGatePressed = false;
                    if (tapped) {
                        SoundFX.click();
                        MenuActivity.this.vkTap();
                    }
                } else {
                    // Any ACTION_MOVE or cancel clears the press, so the finger must stay still
                    // between down and up.
                    vkGatePressed = false;
                }
                postInvalidateOnAnimation();
                return true;
            }
            // PetAction sees every touch after the gate and can consume it, in which case no
            // button, scroll or tab handling runs.
            if (PetAction.onTouch(MenuActivity.this, event, x, y, mascotRect, dp)) {
                postInvalidateOnAnimation();
                return true;
            }
            int action = event.getActionMasked();
            // ACTION_UP goes through a labelled block: the checks are tried in priority order and
            // the first one that applies breaks out, so a release triggers at most one action.
            if (action == MotionEvent.ACTION_UP) {
                release: {
                    // Computed from the down flag and the release position before the pressed
                    // flags are cleared.
                    boolean boardTap = state == 1 && boardDownOn && boardBtn.contains(x, y);
                    boardBtnPressed = false;
                    // Pressed looks are cleared on every release, before deciding what the release
                    // does.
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
                        // While a match is offered the dialog is modal: only the accept and
                        // decline buttons react, and every other release is ignored.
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
                    // Tapping the hourglass during a search calls both stop and reset, then
                    // confirms the cancellation with a toast.
                    if (OnlineSearch.running && clockRect.contains(x, y)) {
                        SoundFX.click();
                        OnlineSearch.stop();
                        OnlineSearch.reset();
                        Toast.makeText(MenuActivity.this,
                                "\u041f\u043e\u0438\u0441\u043a \u043e\u0442\u043c\u0435\u043d\u0451\u043d", Toast.LENGTH_SHORT)
                                .show();
                        postInvalidateOnAnimation();
                        break release;
                    }
                    // The board button leads to the skin shop. The strip snaps to the current tab
                    // without easing, and the card list starts at the top.
                    if (boardTap) {
                        SoundFX.click();
                        state = 4;
                        cardScroll = 0;
                        showTab(shopTab, true);
                        relabel();
                        break release;
                    }
                    // The profile pill opens the profile from every screen except game choice,
                    // where the pill is not drawn.
                    if (state != 1 && pillDownOn && profPill.contains(x, y)) {
                        SoundFX.click();
                        state = 8;
                        relabel();
                        break release;
                    }
                    // The privacy link opens in a browser. If no activity can handle the intent,
                    // the exception is caught and a toast is shown instead.
                    if (state == 3 && privDownOn && privRect.contains(x, y)) {
                        privPressed = false;
                        SoundFX.click();
                        try {
                            MenuActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://privacy-host.example/privacy.html")));
                        } catch (Exception e) {
                            Toast.makeText(MenuActivity.this,
                                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0431\u0440\u0430\u0443\u0437\u0435\u0440",
                                    Toast.LENGTH_LONG).show();
                        }
                        break release;
                    }
                    // Sign-out goes through the confirmation dialog in the activity.
                    if (state == 8 && outDownOn && profOutBtn.contains(x, y)) {
                        vkOutPressed = false;
                        SoundFX.click();
                        MenuActivity.this.vkLogout();
                        break release;
                    }
                    // Before a championship starts, releases in the upper 68 % of the screen go to
                    // the player rows; lower ones fall through to the buttons.
                    if (state == 6 && !Champ.active && y <= getHeight() * 0.68F) {
                        champTap(x, y);
                        break release;
                    }
                    // A tap in the frame list converts the screen y into list coordinates by
                    // subtracting the list top and adding the scroll. With h = 2340, a tap at y =
                    // 800 and a scroll of 100 lands at 800 − 573.3 + 100 = 326.7, inside row 1 of
                    // the 229.3 px rows.
                    if (state == 10 && frameDown && !frameMoved && y >= getHeight() * 0.245F
                            && y <= getHeight() * 0.745F) {
                        frameTap(x, y - getHeight() * 0.245F + frameScroll);
                        frameDown = false;
                        break release;
                    }
                    // Any other release ends a frame-list gesture.
                    if (state == 10) {
                        frameDown = false;
                    }
                    boolean consumed = false;
                    // Tab taps count only from a gesture that started on the strip, did not drag
                    // and ends on the strip. Adding tabScroll converts the screen x into strip
                    // coordinates.
                    if (state == 4 && tabDown) {
                        if (!tabMoved && y >= getHeight() * 0.228F && y <= getHeight() * 0.296F) {
                            float tabX = tabScroll + x;
                            for (int t = 0; t < 8; t++) {
                                RectF tab = tabs[t];
                                if (tab != null && tabX >= tab.left && tabX <= tabs[t].right) {
                                    // Switching to a different tab resets the card list and plays
                                    // a click; tapping the current tab only recentres it.
                                    if (shopTab != t) {
                                        shopTab = t;
                                        cardScroll = 0;
                                        SoundFX.click();
                                    }
                                    // snap is false, so drawShop eases the strip until the chosen
                                    // tab is centred.
                                    showTab(t, false);
                                    consumed = true;
                                    break;
                                }
                            }
                        }
                        tabDown = false;
                    }
                    // A card tap needs a gesture that started in the card area and did not drag.
                    // cardScroll converts the screen y into list coordinates, and only the cards
                    // present in this tab are tested.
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
                    // A button fires only if the release is on the same slot the finger went down
                    // on; the click sounds here, and tap() then decides what that slot does. On
                    // the championship, room and top-up screens, releases off the buttons also
                    // reach tap(), for the rows, keypad and packs.
                    if (!consumed) {
                        boolean onButton = false;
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
                // During down and move, each visible button shows as pressed while the finger is
                // over it, so sliding off a button un-presses it.
                for (UiButton button : btns) {
                    if (button != null && button.label != null) {
                        button.pressed = button.contains(x, y);
                    }
                }
                if (action == MotionEvent.ACTION_DOWN) {
                    // Recorded once per gesture; if rectangles overlapped, the highest slot index
                    // would win.
                    btnDownIdx = -1;
                    for (int b = 0; b < btns.length; b++) {
                        UiButton button = btns[b];
                        if (button != null && button.label != null && btns[b].contains(x, y)) {
                            btnDownIdx = b;
                        }
                    }
                    // Each down flag requires its own screen, except the profile pill's, whose
                    // screen check happens on release.
                    boardDownOn = state == 1 && boardBtn.contains(x, y);
                    pillDownOn = profPill.contains(x, y);
                    outDownOn = state == 8 && profOutBtn.contains(x, y);
                    privDownOn = state == 3 && privRect.contains(x, y);
                }
                // Pressed looks follow the finger on every move, regardless of where the gesture
                // began.
                boardBtnPressed = state == 1 && boardBtn.contains(x, y);
                vkOutPressed = state == 8 && profOutBtn.contains(x, y);
                privPressed = state == 3 && privRect.contains(x, y);
                float h = getHeight();
                // палец ушёл с полосы вкладок вниз — продолжаем как прокрутку карточек
                if (state == 4 && tabDown && action == MotionEvent.ACTION_MOVE) {
                    // Leaving the strip vertically ends the tab drag. This band, 22 % to 30.4 % of
                    // the height, is a little wider than the 22.8 % to 29.6 % band that starts a
                    // tab gesture, so small wobbles do not end the drag.
                    if (y < 0.22F * h || y > h * 0.304F) {
                        tabDown = false;
                        // Sliding down into the cards hands the gesture over to card scrolling.
                        // cardMoved is set and the travelled distance preset past the 10 dp
                        // threshold, so the list scrolls at once and the final release cannot
                        // count as a card tap.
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
                    // A new tab gesture starts with zero travel and is not yet a drag.
                    tabDown = true;
                    tabLastX = x;
                    tabAcc = 0;
                    tabMoved = false;
                } else if (state == 4 && tabDown && y >= 0.228F * h && y <= h * 0.296F) {
                    // Moves scroll only after 10 dp of total travel. Dragging right lowers the
                    // scroll, so the content follows the finger. Setting tabTarget along with
                    // tabScroll stops drawShop's easing from pulling the strip back.
                    float dx = x - tabLastX;
                    tabAcc += Math.abs(dx);
                    if (!tabMoved && tabAcc > dp * 10.0F) {
                        tabMoved = true;
                    }
                    if (tabMoved) {
                        tabTarget = tabScroll = clampF(tabScroll - dx, 0.0F, tabMax());
                    }
                    tabLastX = x;
                }
                // вертикальная прокрутка карточек
                if (state == 4 && action == MotionEvent.ACTION_DOWN && y >= h * 0.308F && y <= h * 0.725F) {
                    // The card band, 30.8 % to 72.5 % of the height, matches the clip drawShop
                    // uses.
                    cardDown = true;
                    cardLastY = y;
                    cardAcc = 0;
                    cardMoved = false;
                } else if (state == 4 && cardDown) {
                    // Moves outside the card band do not scroll, but cardLastY still follows the
                    // finger, so coming back into the band causes no jump.
                    if (y >= 0.308F * h && y <= h * 0.725F) {
                        float dy = y - cardLastY;
                        cardAcc += Math.abs(dy);
                        if (!cardMoved && cardAcc > dp * 10.0F) {
                            cardMoved = true;
                        }
                        if (cardMoved) {
                            // Clamped between 0 and cardMax(), which depends on the current tab's
                            // card count.
                            cardScroll = clampF(cardScroll - dy, 0.0F, cardMax());
                        }
                    }
                    cardLastY = y;
                }
                // прокрутка списка рамок
                if (state == 10 && action == MotionEvent.ACTION_DOWN && y >= 0.245F * h && y <= h * 0.745F) {
                    // Frame-list gestures start only inside its visible band, 24.5 % to 74.5 % of
                    // the height.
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
                        // The list is half the screen tall, so the maximum scroll is the height of
                        // all rows, the no-frame row included, minus 50 % of the height. With,
                        // say, 10 frames and h = 2340 that is 11 × 229.32 − 1170 ≈ 1352.5; with
                        // only a few frames it is 0.
                        float max = Math.max(0.0F, (AvaFrame.ALL.length + 1) * (0.098F * h) - h * 0.5F);
                        frameScroll = Math.max(0.0F, Math.min(frameScroll, max));
                    }
                    frameLastY = y;
                }
                // прокрутка ачивок
                if (action == MotionEvent.ACTION_MOVE && state == 5) {
                    // Achievement scrolling has no drag threshold, so every move scrolls. The
                    // maximum is all rows at 7.5 % of the height minus the 48 % visible band; for
                    // example, 20 achievements on a 2340 px screen give 20 × 175.5 − 1123.2 =
                    // 2386.8.
                    if (achLastY >= 0) {
                        achScroll -= y - achLastY;
                        float row = getHeight() * 0.075F;
                        float max = Math.max(0.0F, Achievements.NAMES.length * row - getHeight() * 0.48F);
                        achScroll = Math.max(0.0F, Math.min(achScroll, max));
                    }
                    achLastY = y;
                } else {
                    // On down, and on moves in other states, the y is still recorded, so the first
                    // move in the list already has a starting point.
                    achLastY = y;
                }
            }
            postInvalidateOnAnimation();
            return true;
        }

        /**
         * Maps a released button, or a screen-specific tap, to an action for the current state.
         * Most branches only set state and rely on the relabel() at the end. Branches that open
         * another activity still reach it, except the local game, which returns, and the top-up
         * screen, which relabels itself before starting the shop.
         */
        void tap(float x, float y) {
            if (state == 0) {
                // Main menu slots: 0 opens game choice, 1 multiplayer, 2 settings.
                if (hit(0, x, y)) state = 1;
                else if (hit(1, x, y)) state = 9;
                else if (hit(2, x, y)) state = 3;
            } else if (state == 1) {
                // Game choice slots: 0 replays the last mode, 1 starts a tournament, 2 two players
                // on one phone, 3 the computer opponent, 4 back.
                if (hit(0, x, y)) quickPlay();
                else if (hit(1, x, y)) startTournament();
                else if (hit(2, x, y)) state = 7;
                else if (hit(3, x, y)) state = 2;
                else if (hit(4, x, y)) state = 0;
            } else if (state == 7) {
                // A quick local game on one phone. It is recorded as the last mode, so the
                // quick-play button repeats it.
                if (hit(0, x, y)) {
                    Settings.setLastMode("local");
                    MenuActivity.this.startActivity(new Intent(MenuActivity.this, GameActivity.class)
                            .putExtra("mode", "local"));
                    MenuActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;
                }
                // Slot 1 opens the championship; slot 2 goes back to game choice.
                if (hit(1, x, y)) state = 6;
                else if (hit(2, x, y)) state = 1;
            } else if (state == 9) {
                // Multiplayer slots: 0 a random online opponent, 1 a room by code, 2 Bluetooth, 3
                // back.
                if (hit(0, x, y)) {
                    startOnline();
                } else if (hit(1, x, y)) {
                    // The room screen always opens in its menu sub-mode.
                    state = 11;
                    roomMode = 0;
                } else if (hit(2, x, y)) {
                    MenuActivity.this.startActivity(new Intent(MenuActivity.this, BluetoothActivity.class));
                    MenuActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else if (hit(3, x, y)) {
                    state = 0;
                }
            } else if (state == 11) {
                // While waiting as host only the cancel slot is shown; it stops the search and
                // returns to the room menu.
                if (roomMode == 1) {
                    if (hit(4, x, y)) {
                        OnlineSearch.stop();
                        roomMode = 0;
                    }
                } else if (roomMode == 2) {
                    // Back stops a join that is still in progress but leaves an already found
                    // match alone; any other tap goes to the keypad.
                    if (hit(4, x, y)) {
                        if (OnlineSearch.running && !OnlineSearch.found) OnlineSearch.stop();
                        roomMode = 0;
                    } else {
                        keyTap(x, y);
                    }
                } else if (hit(0, x, y)) {
                    // Creating a room starts hosting at once; drawRoomScreen shows the code once
                    // OnlineSearch has one.
                    OnlineSearch.hostRoom();
                    roomMode = 1;
                } else if (hit(1, x, y)) {
                    // Entering a code starts from an empty entry.
                    roomEntry = "";
                    roomMode = 2;
                } else if (hit(4, x, y)) {
                    state = 9;
                }
            } else if (state == 2) {
                // Computer-opponent slots 0 to 2 map to the three difficulty levels.
                if (hit(0, x, y)) startAi(AiPlayer.EASY);
                else if (hit(1, x, y)) startAi(AiPlayer.MEDIUM);
                else if (hit(2, x, y)) startAi(AiPlayer.HARD);
                else if (hit(3, x, y)) state = 1;
            } else if (state == 4) {
                if (hit(3, x, y)) state = 1;
            } else if (state == 5) {
                // Returns to wherever the list was opened from and relabels; the relabel at the
                // end then runs again, which only restarts the animations.
                if (hit(3, x, y)) {
                    state = achBack;
                    relabel();
                }
            } else if (state == 8) {
                // Profile: slot 0 opens achievements and marks the profile as the place to return
                // to, slot 1 opens frames, slot 4 returns to the main menu.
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
                // Ends any frame-list gesture before deciding; the back slot returns to the
                // profile.
                frameDown = false;
                if (hit(4, x, y)) {
                    state = 8;
                    relabel();
                } else if (!frameMoved && y >= getHeight() * 0.245F && y <= getHeight() * 0.745F) {
                    frameTap(x, y - getHeight() * 0.245F + frameScroll);
                }
            } else if (state == 6) {
                // Slot 0 starts a championship, plays the next match, or, once every match is
                // played, resets it so a new one can start.
                if (hit(0, x, y)) {
                    if (!Champ.active) Champ.start();
                    else if (Champ.nextMatch() >= 0) playChampMatch();
                    else Champ.reset();
                    relabel();
                } else if (hit(1, x, y)) {
                    // Slot 1 ends a running championship early.
                    if (Champ.active) {
                        Champ.reset();
                        relabel();
                    }
                } else if (hit(4, x, y)) {
                    state = 7;
                    relabel();
                } else if (!Champ.active) {
                    // Outside the buttons, taps before the championship starts edit the player
                    // rows.
                    champTap(x, y);
                }
            } else if (state == 3) {
                if (hit(0, x, y)) {
                    // Each toggle is stored through Settings and confirmed with a short vibration
                    // when vibration is on; the click plays only if sound is on after the change.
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
                    // The top-up screen is entered with its own relabel and shopEnter, then the
                    // method returns so the common relabel does not run a second time.
                    state = 12;
                    relabel();
                    shopEnter();
                    return;
                } else if (hit(4, x, y)) {
                    state = 0;
                }
            } else if (state == 12) {
                // Taps on the top-up screen test each pack against packRect, the same rectangles
                // drawDonateScreen uses, and buy at most one pack.
                if (!hit(4, x, y)) {
                    for (int p = 0; p < Shop.packs.length; p++) {
                        if (packRect(p).contains(x, y)) {
                            shopBuy(p);
                            break;
                        }
                    }
                } else {
                    // Leaving clears the polling flag; the loop also checks the state on each
                    // pass.
                    shopPolling = false;
                    state = 3;
                }
            }
            // Runs after every state change above, setting labels, positions and the pop-in clock
            // for the new state.
            relabel();
        }

        /**
         * A 15 ms pulse, only with vibration on and a vibrator present.
         */
        void feedback() {
            if (Settings.vibration && vib != null) {
                vib.vibrate(15L);
            }
        }

        /**
         * 2.6 s of party animation from now; onResume calls this when pendingCheer is set.
         */
        void cheerNow() {
            cheerUntil = SystemClock.uptimeMillis() + 2600L;
            postInvalidateOnAnimation();
        }

        /** возврат к экрану входа с анимацией заново */
        void backToGate() {
            // Restarting the splash clock and clearing splashAnchored puts the view back behind
            // the sign-in gate, routes touches there, and replays the entry animation after the
            // next sign-in.
            state = 0; relabel();
            splashAt = SystemClock.uptimeMillis();
            splashAnchored = false; vkGatePressed = false; vkGateHeld = false; gateOutAt = -1;
            postInvalidateOnAnimation();
        }

        /** back: true — поглощено */
        boolean back() {
            // Native back mirrors the on-screen back buttons for each state and returns true when
            // it handled the press. The shop and room branches also stop polling or an unfinished
            // join, as their back buttons do. Any state not listed returns to the main menu.
            if (state == 0) return false;          // выход — обычный
            if (state == 6) state = 7;             // чемпионат → выбор режима
            else if (state == 5) state = achBack;    // ачивки → аккаунт / в меню
            else if (state == 8) state = 0;        // ВК → главное
            else if (state == 10) state = 8;       // рамки → аккаунт
            else if (state == 2 || state == 4 || state == 7) state = 1;
            else if (state == 12) { shopPolling = false; state = 3; } // магазин → настройки
            else if (state == 11) { if (OnlineSearch.running && !OnlineSearch.found) OnlineSearch.stop(); roomMode = 0; state = 9; } // комната → мультиплеер
            else state = 0;
            relabel(); return true;
        }

        /**
         * True only for a visible button whose rectangle contains the point; it works before
         * layout because null slots are skipped.
         */
        boolean hit(int i, float x, float y) {
            return btns[i] != null && btns[i].label != null && btns[i].contains(x, y);
        }

        /**
         * Only starts matchmaking. The hourglass, the found dialog and the game launch are driven
         * each frame by drawOnlineOverlay as OnlineSearch's flags change.
         */
        void startOnline() {
            Settings.setLastMode("online");
            OnlineSearch.start();
            postInvalidateOnAnimation();
        }

        /**
         * Called from drawOnlineOverlay once OnlineSearch signals launch.
         */
        void launchOnlineGame() {
            Settings.setLastMode("online");
            MenuActivity.this.startActivity(new Intent(MenuActivity.this, GameActivity.class).putExtra("mode", "online"));
            MenuActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        void startAi(int level) {
            // Stored as "ai" followed by the level number. lastModeLabel and quickPlay read it
            // back as "ai0" and "ai2" and treat every other value as the middle level, so this
            // format and those checks must stay in step.
            Settings.setLastMode("ai" + level);
            MenuActivity.this.startActivity(new Intent(MenuActivity.this, GameActivity.class).putExtra("mode", "ai")
                    .putExtra("level", level));
            MenuActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        void startTournament() {
            Settings.setLastMode("tournament");
            // сложность бота растёт с числом побед в турнирах
            int level = Settings.tourWins <= 1 ? AiPlayer.EASY : Settings.tourWins <= 3 ? AiPlayer.MEDIUM : AiPlayer.HARD;
            // The level passed here comes from tourWins: 0 or 1 wins give EASY, 2 or 3 give
            // MEDIUM, and 4 or more give HARD.
            MenuActivity.this.startActivity(new Intent(MenuActivity.this, GameActivity.class).putExtra("mode", "ai")
                    .putExtra("level", level).putExtra("tournament", true));
            MenuActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        /** клавиша цифровой клавиатуры кода комнаты: сетка 3×4 */
        RectF keyRect(int key) {
            // Keypad cell for key 0 to 11 in a three-column grid, centred horizontally and
            // starting at 42 % of the height. Cells are 19 % of the width but at most 88 dp. At
            // 1080 px width and 3 px per dp, cells are 205.2 px with 36 px gaps, the grid spans
            // 687.6 px from x = 196.2, and key 4 (row 1, column 1) starts at x = 437.4. Rows are
            // spaced by the cell size plus 0.9 of a gap.
            float w = getWidth();
            float h = getHeight();
            float size = Math.min(0.19F * w, dp * 88.0F);
            float gap = dp * 12.0F;
            int row = key / 3;
            float left = w / 2.0F - (3.0F * size + gap * 2.0F) / 2.0F + key % 3 * (size + gap);
            float top = h * 0.42F + row * (gap * 0.9F + size);
            return new RectF(left, top, left + size, size + top);
        }

        /** 0-8 цифры 1-9, 9 стереть, 10 ноль, 11 очистить; 4 цифры — вход в комнату */
        void keyTap(float x, float y) {
            // While a join is in progress the keypad is locked, so the code cannot change
            // underneath it.
            if (OnlineSearch.running) {
                return;
            }
            // Finds the key under the finger. At most one key reacts, and a tap between keys does
            // nothing and plays no click.
            for (int key = 0; key < 12; key++) {
                if (!keyRect(key).contains(x, y)) {
                    continue;
                }
                if (key < 9) {
                    if (roomEntry.length() < 4) {
                        // Keys 0 to 8 add the digits '1' to '9' by character arithmetic: key 0
                        // gives '1' and key 8 gives '9'.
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
                    // Key 11 clears the whole entry.
                    roomEntry = "";
                }
                SoundFX.click();
                // Only a digit key can bring the length to 4, so the join starts the moment the
                // last digit is typed. After a failure with the "nocode" code, drawOnlineOverlay
                // clears the entry for a new try.
                if (roomEntry.length() == 4) {
                    OnlineSearch.joinRoom(roomEntry);
                }
                break;
            }
        }

        void drawRoomScreen(Canvas c, long now) {
            float w = getWidth(), h = getHeight();
            // Only the joining side shows the connecting text; the host shows its code instead.
            boolean searching = OnlineSearch.running && !OnlineSearch.hosting && !OnlineSearch.found;
            // Mode 0 draws nothing here; the room menu consists of its buttons only.
            switch (roomMode) {
                case 1: {
                    UiButton.cartoonText(c, text, "Код комнаты",
                            w / 2f, h * 0.30f, 24 * dp, 3 * dp, w * 0.92f,
                            Paint.Align.CENTER, true, 1f);
                    // Placeholder dots until OnlineSearch has the room code.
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
                    // Four digit boxes, each 15 % of the width but at most 72 dp, with 14 dp gaps,
                    // at 33.5 % of the height, above the keypad's 42 % start.
                    float kw = Math.min(w * 0.15f, 72 * dp);
                    float gap = 14 * dp;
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
                        // Typed digits fill the boxes from the left; the rest stay empty.
                        if (i < roomEntry.length()) {
                            UiButton.cartoonText(c, text, roomEntry.substring(i, i + 1),
                                    x + kw / 2f, sy + kw * 0.72f, 34 * dp, 4 * dp, kw * 0.9f,
                                    Paint.Align.CENTER, true, 1f);
                        }
                    }
                    // Labels follow keyTap's numbering: keys 0 to 8 show 1 to 9, key 9 is
                    // backspace, key 10 is zero and key 11 clears.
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
            // Rectangle of pack i, shared by drawing and tap(), so the hit areas match exactly.
            // Packs are 84 % of the width wide and 20.35 % of the width tall, stacked from 31.5 %
            // of the height with 16 dp gaps. At 1080×2340 and 3 px per dp that is 907.2 × 219.8 px
            // on a 267.8 px pitch.
            float w = getWidth(), h = getHeight();
            float top = h * 0.315f;
            float rw = w * 0.84f;
            float rh = w * 0.2035f;
            top += i * (rh + 16 * dp);
            return new RectF((w - rw) / 2f, top, (w + rw) / 2f, top + rh);
        }

        void drawDonateScreen(Canvas c, long now) {
            float w = getWidth();
            // When the shop is off, packs are drawn at 55 % opacity but stay tappable; shopBuy
            // then reports the reason from Shop.err.
            float dim = Shop.enabled ? 1f : 0.55f;
            Bitmap coin = Assets.get("coin");
            for (int i = 0; i < Shop.packs.length; i++) {
                Shop.Pack p = Shop.packs[i];
                RectF r = packRect(i);
                pf.setStyle(Paint.Style.FILL);
                pf.setColor(0xFFA89888);
                // setColor also sets alpha, so the alpha is applied after each colour and set back
                // to 255 afterwards.
                pf.setAlpha((int) (255 * dim));
                c.drawRoundRect(r, 12 * dp, 12 * dp, pf);
                pf.setStyle(Paint.Style.STROKE);
                pf.setStrokeWidth(2 * dp);
                pf.setColor(0xFF776E65);
                pf.setAlpha((int) (255 * dim));
                c.drawRoundRect(r, 12 * dp, 12 * dp, pf);
                pf.setStyle(Paint.Style.FILL);
                pf.setAlpha(255);

                // The coin icon is 52 % of the row height, placed 24 % of the row height from the
                // left edge and centred vertically.
                float cs = r.height() * 0.52f;
                tmp.set(r.left + r.height() * 0.24f, r.centerY() - cs / 2,
                        r.left + r.height() * 0.24f + cs, r.centerY() + cs / 2);
                bmp.setAlpha((int) (255 * dim));
                c.drawBitmap(coin, null, tmp, bmp);
                bmp.setAlpha(255);

                // Amounts of a thousand or more are written in whole thousands followed by " 000",
                // so 5000 becomes "5 000 монеток"; smaller packs show the plain number.
                String coins = p.coins >= 1000 ? (p.coins / 1000 + " 000 монеток")
                        : (p.coins + " монеток");
                UiButton.cartoonText(c, text, coins,
                        r.left + r.height() * 0.24f + cs + 14 * dp, r.centerY(), 26 * dp,
                        3 * dp, r.width() * 0.52f, Paint.Align.LEFT, true, dim);
                // The price is right-aligned 16 dp from the edge, in roubles.
                UiButton.smallTextA(c, text, p.price + " ₽",
                        r.right - 16 * dp, r.centerY() + 8 * dp, 26 * dp,
                        r.width() * 0.30f, Paint.Align.RIGHT, dim);
            }
            if (!Shop.enabled) {
                UiButton.smallTextA(c, text, "Донат подключается — совсем скоро заработает",
                        w / 2f, getHeight() * 0.78f, 14 * dp, w * 0.92f, Paint.Align.CENTER, 0.85f);
            }
        }

        /**
         * Loads the pack data off the UI thread and then redraws; polling starts at once without
         * waiting for the load.
         */
        void shopEnter() {
            new Thread() {
                @Override public void run() {
                    Shop.load();
                    post(new Runnable() { @Override public void run() { postInvalidateOnAnimation(); } });
                }
            }.start();
            shopPollStart();
        }

        void shopBuy(final int packIndex) {
            // Shop.busy keeps a second tap from starting another purchase until the first result
            // arrives. It is set on the UI thread and cleared there in the posted runnable.
            if (Shop.busy) return;
            Shop.busy = true;
            SoundFX.click();
            postInvalidateOnAnimation();
            new Thread() {
                @Override public void run() {
                    // Shop.buy returns a payment URL, or null with the reason left in Shop.err.
                    final String url = Shop.buy(packIndex);
                    post(new Runnable() {
                        @Override public void run() {
                            Shop.busy = false;
                            // The payment page opens in the browser; the credit arrives later
                            // through the polling loop or the check in onResume.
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
                                // Known error codes map to specific messages; any other failure,
                                // including a missing code, is shown as a connection problem.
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
            // Only one polling loop runs at a time: the flag is set before the thread starts, so a
            // second call returns at once.
            if (shopPolling) return;
            shopPolling = true;
            new Thread() {
                @Override public void run() {
                    // Polls every 3 s and stops once the flag is cleared or the screen has left
                    // state 12, checking both after each sleep.
                    while (shopPolling && state == 12) {
                        // Any positive amount is credited on the UI thread, where coins, sound and
                        // the toast are handled.
                        final int got = Shop.status();
                        if (got > 0) {
                            post(new Runnable() { @Override public void run() { shopCredit(got); } });
                        }
                        // An interrupt during the sleep ends the loop.
                        try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
                    }
                }
            }.start();
        }

        /**
         * A single status check on a worker thread, used on resume; credit is applied the same way
         * as in the loop.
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
         * Adds the coins and celebrates with the win sound, a double vibration pulse when enabled,
         * and a toast naming the amount.
         */
        void shopCredit(int got) {
            Settings.addCoins(got);
            SoundFX.win();
            // The pattern is no delay, 20 ms on, 60 ms off, 20 ms on; -1 means it does not repeat.
            if (Settings.vibration && vib != null)
                vib.vibrate(new long[]{0, 20, 60, 20}, -1);
            Toast.makeText(MenuActivity.this,
                    "+" + got + " монеток! Спасибо!", Toast.LENGTH_LONG).show();
            postInvalidateOnAnimation();
        }

        /**
         * Called every frame to turn OnlineSearch's flags into UI. A failure picks a message,
         * calls reset() and shows a toast. launch is a one-shot flag that opens the game. While a
         * match is offered, the modal dialog is drawn; otherwise a running search shows the
         * hourglass.
         */
        void drawOnlineOverlay(Canvas c, long now) {
            if (OnlineSearch.fail != null) {
                // Failure codes map to messages for nobody found, opponent declined, unknown room
                // code and closed room; anything else gets the connection message.
                String m = "timeout".equals(OnlineSearch.fail)
                        ? "Никого не нашлось — попробуйте ещё раз"
                        : "declined".equals(OnlineSearch.fail)
                        ? "Соперник не принял игру"
                        : "nocode".equals(OnlineSearch.fail)
                        ? "Комната не найдена — проверьте код"
                        : "gone".equals(OnlineSearch.fail)
                        ? "Комната закрыта — создайте новую"
                        : "Нет связи — попробуйте позже";
                // A wrong code empties the entry, so the next four digits start fresh.
                if ("nocode".equals(OnlineSearch.fail)) roomEntry = "";
                OnlineSearch.reset();
                Toast.makeText(MenuActivity.this, m, Toast.LENGTH_LONG).show();
            }
            // The launch flag is cleared before the activity starts, so the game opens once even
            // though this runs every frame.
            if (OnlineSearch.launch) {
                OnlineSearch.launch = false;
                OnlineSearch.reset();
                roomMode = 0;
                launchOnlineGame();
                return;
            }
            if (OnlineSearch.found) {
                drawFoundDialog(c, now);
                return;
            }
            if (OnlineSearch.running) {
                drawSearchClock(c, now);
            }
        }

        /**
         * Sits right after the coin counter, using drawCoins' sizes (21 dp icon, 14 dp text, 8 dp
         * and 12 dp padding), so it starts 9 dp past the counter's pill. The hourglass turns 75°
         * per second and pulses by 4 %.
         */
        void drawSearchClock(Canvas c, long now) {
            float cs = 21 * dp;
            String bal = String.valueOf(Settings.coins);
            text.setTextSize(14 * dp);
            float balW = text.measureText(bal);
            float balX = getWidth() * 0.05f + cs + 8 * dp + balW + 12 * dp;
            float balY = getHeight() * 0.075f;
            float x = balX + 9 * dp;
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

            // The dots cycle from 0 to 3, one step every 0.45 s: at t = 1.0 s, 1.0 / 0.45 ≈ 2.2
            // gives two dots.
            int dots = ((int) (t / 0.45f)) % 4;
            // The host shows the waiting label; a joiner or a random search shows the searching
            // label.
            String label = OnlineSearch.hosting ? "ждём" : "поиск";
            for (int i = 0; i < dots; i++) label += ".";
            UiButton.smallTextA(c, text, label, x + cs + 7 * dp, balY + cs * 0.26f,
                    13 * dp, getWidth(), Paint.Align.LEFT, 0.95f);

            // hit area is sized for the longest label so it does not jitter with the dots
            text.setTextSize(13 * dp);
            // The hit area extends 6 dp to the left of the clock and 22 dp above and below its
            // centre line.
            clockRect.set(x - 6 * dp, balY - 22 * dp,
                    x + cs + 7 * dp + text.measureText("поиск...") + 4 * dp,
                    balY + 22 * dp);
        }

        /**
         * Modal "game found" dialog over a dimmed screen, showing the opponent's avatar or
         * initial, frame, shortened name, a status line, and the accept and decline buttons that
         * onTouchEvent tests.
         */
        void drawFoundDialog(Canvas canvas, long now) {
            float w = getWidth();
            float h = getHeight();
            ofill.setColor(-937092850);
            canvas.drawRect(0.0F, 0.0F, w, h, ofill);
            // The box is 88 % of the width but at most 420 dp wide, 350 dp tall, and centred.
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
            // A loaded picture is drawn round with a 3 dp ring. Otherwise a coloured circle shows
            // the first character of the trimmed name, or "?" when the name is empty.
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
                String name = OnlineSearch.oppName.trim();
                String initial = name.isEmpty() ? "?" : name.substring(0, 1);
                UiButton.cartoonText(canvas, text, initial, ava.centerX(), ava.centerY() + 15.0F * dp, dp * 40.0F,
                        dp * 4.0F, avaSize, Paint.Align.CENTER);
            }
            // The opponent's frame is drawn over either form of avatar.
            AvaFrame.draw(canvas, OnlineSearch.oppFrame, ava, bmp);
            float nameW = 0.8F * boxW;
            text.setTextSize(dp * 18.0F);   // measured at the size it is drawn
            // The name is limited to 80 % of the box and shortened with an ellipsis by clipName.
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
            // Created on first use and kept; only their rectangles are recomputed each frame to
            // follow the dialog.
            if (accBtn == null) {
                accBtn = new UiButton(new RectF(), "\u041f\u0440\u0438\u043d\u044f\u0442\u044c",
                        Assets.get("btn_normal"), Assets.get("btn_pressed"));
                decBtn = new UiButton(new RectF(), "\u041e\u0442\u043a\u043b\u043e\u043d\u0438\u0442\u044c",
                        Assets.get("btn_normal"), Assets.get("btn_pressed"));
            }
            float margin = boxW * 0.04F;
            // The buttons sit 4 % of the box width in from each side and 16 dp above the bottom,
            // each 42 % of the box wide with the button art's 2.75 aspect.
            accBtn.rect.set(box.left + margin, box.bottom - btnH - dp * 16.0F, box.left + margin + btnW,
                    box.bottom - dp * 16.0F);
            decBtn.rect.set(box.right - margin - btnW, box.bottom - btnH - dp * 16.0F, box.right - margin,
                    box.bottom - dp * 16.0F);
            // After accepting, the accept button stays pressed while the other player decides.
            accBtn.pressed = OnlineSearch.accepted;
            accBtn.draw(canvas, bmp, text);
            decBtn.draw(canvas, bmp, text);
        }

        // shortens the name with an ellipsis until it fits maxWidth
        String clipName(String name, float maxWidth) {
            // A name that fits is returned unchanged. Otherwise characters are dropped from the
            // end until the name plus an ellipsis fits, keeping at least one character even if
            // that still overflows.
            if (text.measureText(name) <= maxWidth) {
                return name;
            }
            while (name.length() > 1 && text.measureText(name + "\u2026") > maxWidth) {
                name = name.substring(0, name.length() - 1);
            }
            return name + "\u2026";
        }

        /**
         * Draws the frame list for state 10. Rows are laid out in list coordinates from 0, shifted
         * on screen by the list top minus the scroll and clipped to 24.5 %–74.5 % of the height.
         * frameCard keeps the unshifted rectangles, which is why taps are converted before
         * frameTap.
         */
        void drawFrameList(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float listTop = 0.245F * h;
            float rowH = h * 0.098F;
            // Row 0 is "no frame"; row i shows AvaFrame.ALL[i − 1].
            int count = AvaFrame.ALL.length + 1;
            UiButton.smallTextA(canvas, text, "\u0440\u0430\u043c\u043e\u043a: " + AvaFrame.ALL.length, w / 2.0F,
                    h * 0.225F, dp * 13.0F, w, Paint.Align.CENTER, 0.8F);
            // The user's own avatar is shown in every row, so each frame is previewed around it;
            // without one, a plain coloured circle is drawn.
            Bitmap avatar = MenuActivity.this.vkAvatar();
            canvas.save();
            canvas.clipRect(0.0F, listTop, w, 0.745F * h);
            canvas.translate(0.0F, listTop - frameScroll);
            for (int i = 0; i < count; i++) {
                float rowY = i * rowH;
                // Rectangles are allocated once per slot and reused on every frame.
                if (frameCard[i] == null) {
                    frameCard[i] = new RectF();
                }
                RectF card = frameCard[i];
                card.set(0.05F * w, rowY + dp * 2.0F, w * 0.95F, rowY + rowH - dp * 2.0F);
                // Settings.avaIdx uses the same numbering as the rows, with 0 meaning no frame.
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
                    // Frames for sale show their price; free ones show the requirement, its target
                    // value and the user's current progress.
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
                // The badge choice mirrors frameTap: selected; not owned and priced, buy; free but
                // not yet earned, locked and dimmed; earned but not yet claimed, claim; owned or
                // row 0, wear.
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
                text.setTextSize(dp * 12.0F);
                // The badge width is the measured word plus 22 dp of padding, right-aligned at 93
                // % of the width.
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
         * y must already be in list coordinates. The tapped row either claims an earned free
         * frame, explains a missing requirement, buys a priced frame when coins suffice, refuses
         * when they do not, or, for owned frames and row 0, simply selects it. Only the first
         * matching row is handled.
         */
        void frameTap(float x, float y) {
            for (int i = 0; i < frameCard.length; i++) {
                RectF card = frameCard[i];
                if (card != null && card.contains(x, y)) {
                    if (i != 0 && !AvaFrame.owned(i)) {
                        AvaFrame.F frame = AvaFrame.ALL[i - 1];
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
            // Until the gate has popped in, the hit area stays empty, so an early tap cannot start
            // the login.
            if (appear <= 0.01F) {
                vkGateBtn.setEmpty();
                return;
            }
            // The logo breathes by 3 % on a sine with a period of about 2.9 s and scales in with
            // the easeOutBack pop; its size is 17 % of the width, at most 68 dp.
            float pulse = (float) Math.sin(now / 460.0) * 0.03F + 1.0F;
            float logoSize = Math.min(0.17F * w, dp * 68.0F) * appear * pulse;
            float badgeSize = Math.min(w, h) * 0.185F;
            float cx = w / 2.0F;
            // Placed below the splash badge but never closer than 132 dp to the bottom. On a
            // 1080×2340 screen at 3 px per dp, with a 199.8 px badge, that is min(982.8 + 199.8 +
            // 408, 1944) = 1590.6.
            float logoY = Math.min(0.42F * h + badgeSize + 136.0F * dp, h - dp * 132.0F);
            // While pressed, the logo and its shadow shift 3 dp down.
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
            // The tap area is at least half the screen wide and runs from just above the logo to
            // below the second caption, so it is larger than the logo itself.
            vkGateBtn.set(cx - btnHalfW, logoY - half - 6.0F * dp, cx + btnHalfW, labelY + dp * 32.0F);
        }

        void drawLoading(Canvas canvas, long now) {
            // The splash is the backdrop here, so moving on to the splash phase causes no visible
            // jump.
            drawSplash(canvas, now, 1.0F);
            int width = getWidth();
            int height = getHeight();
            float target;
            String label;
            // first half of the bar is the content update, second half the asset loading
            if (ContentUpdate.progress >= 0.0F && ContentUpdate.progress < 1.0F) {
                // While a content update is in progress (progress in [0, 1)), it fills the first
                // half of the bar. Otherwise asset progress fills the second half; for example,
                // assets at 40 % show as 0.7.
                target = ContentUpdate.progress * 0.5F;
                label = "\u041e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u043c \u043c\u0430\u0433\u0430\u0437\u0438\u043d\u2026";
            } else {
                target = Assets.progress * 0.5F + 0.5F;
                label = "\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c \u0432\u043a\u0443\u0441\u043d\u044f\u0448\u043a\u0438\u2026";
            }
            // The displayed value closes 18 % of the remaining gap each frame and snaps to full
            // once it is within 1 % of a complete target.
            loadDisp += (target - loadDisp) * 0.18F;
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
            // The fill is never narrower than the bar's height, so its rounded ends always show.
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

        /**
         * Shared by the loading screen, the splash phase and the fade-out over the scene: fade
         * scales the alpha of the background, the logo and the captions. The logo pops in over
         * 0.55 s from 30 % size, and the title and subtitle fade in between 0.45 s and 0.85 s
         * after splashAt.
         */
        void drawSplash(Canvas canvas, long now, float fade) {
            int width = getWidth();
            int height = getHeight();
            int alpha = (int) (255.0F * fade);
            pf.setColor(-13754349);
            pf.setAlpha(alpha);
            float w = width;
            float h = height;
            canvas.drawRect(0.0F, 0.0F, w, h, pf);
            pf.setAlpha(255);
            float elapsed = (now - splashAt) / 1000.0F;
            float pop = easeOutBack(clamp01(elapsed / 0.55F));
            float badgeSize = Math.min(width, height) * 0.185F * (pop * 0.7F + 0.3F);
            float cx = w / 2.0F;
            float cy = h * 0.42F;
            Bitmap logo = Assets.get("logo_badge");
            // The logo box is 2.3 badge sizes wide. A wide logo keeps that width, with its height
            // from the aspect ratio, so a 2:1 logo ends up 2.3 × 1.15 badge sizes.
            float logoW = 2.3F * badgeSize;
            float aspect = (float) logo.getWidth() / logo.getHeight();
            float logoH = logoW / aspect;
            // tall logo: fit the height into the box instead
            if (logoH > logoW) {
                // A tall logo instead gets a height of 2.3 badge sizes and a narrower width, so a
                // 1:2 logo ends up 1.15 × 2.3.
                logoH = logoW;
                logoW = aspect * logoW;
            }
            bmp.setAlpha(alpha);
            float halfW = logoW / 2.0F;
            float halfH = logoH / 2.0F;
            tmp.set(cx - halfW, cy - halfH, halfW + cx, halfH + cy);
            canvas.drawBitmap(logo, null, tmp, bmp);
            bmp.setAlpha(255);
            float titleAlpha = clamp01((elapsed - 0.45F) / 0.4F) * fade;
            float titleY = cy + badgeSize;
            UiButton.cartoonText(canvas, text,
                    "\u041a\u0440\u0435\u043d\u0434\u0435\u043b\u044c\u043a\u0438-\u041a\u043e\u043d\u0444\u0435\u0442\u043a\u0438",
                    cx, titleY + 46.0F * dp, dp * 26.0F, dp * 4.0F, w * 0.92F, Paint.Align.CENTER, true, titleAlpha);
            UiButton.smallTextA(canvas, text,
                    "\u0441\u043b\u0430\u0434\u043a\u0438\u0435 \u043a\u0440\u0435\u0441\u0442\u0438\u043a\u0438-\u043d\u043e\u043b\u0438\u043a\u0438",
                    cx, titleY + 72.0F * dp, dp * 13.0F, w * 0.9F, Paint.Align.CENTER, titleAlpha * 0.8F);
        }

        /**
         * Shown on the main menu while dailyBonus is positive, timed from its first draw. After
         * 4.4 s it sets dailyBonus to zero, so it appears once per view construction.
         */
        void drawDailyBonus(Canvas canvas, long now) {
            if (popupAt < 0) popupAt = now;
            float t = (now - popupAt) / 1000f;
            float total = 4.4f;
            if (t > total) { dailyBonus = 0; return; }
            // Slides in over the first 0.45 s with an overshoot; the fade-out starts at 4.0 s, so
            // at t = 4.2 the leave factor is 0.2/0.4 = 0.5.
            float enter = easeOutBack(clamp01(t / 0.45f));
            float leave = clamp01((total - t) / 0.4f);
            float alpha = clamp01(Math.min(enter, leave));
            if (alpha <= 0.01f) return;

            int w = getWidth(), h = getHeight();
            float bw = w * 0.80f, bh = 46 * dp;
            // Slides down 26 dp into place at 31.5 % of the height, overshooting slightly with
            // easeOutBack.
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
            // Streak and amount, for example "Бонус за день 3  •  +50".
            String txt = "Бонус за день " + dailyStreak + "  •  +" + dailyBonus;
            UiButton.smallTextA(canvas, text, txt, r.left + 16 * dp + glyph + 10 * dp,
                    cy + bh * 0.17f, 15 * dp, bw, Paint.Align.LEFT, alpha);
        }

        /**
         * Draws the statistics card between cy and bottomY, 86 % of the width, with a shadow, a
         * header and eight label and value rows.
         */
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
            // The win rate is rounded to a whole percent, so 7 wins in 12 games gives 58 %; with
            // no games played it shows a dash.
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
            // The header takes 24 % of the card and each row 9.6 %, so the eighth baseline sits at
            // 91.2 % of the card height.
            float headerH = r.height() * 0.24f;
            float rowH = r.height() * 0.096f;
            for (int i = 0; i < rows.length; i++) {
                float ry = r.top + headerH + i * rowH;
                UiButton.smallTextA(canvas, text, rows[i][0], r.left + 18 * dp, ry,
                        13 * dp, sw, Paint.Align.LEFT, 0.80f);
                UiButton.smallTextA(canvas, text, rows[i][1], r.right - 18 * dp, ry,
                        15 * dp, sw, Paint.Align.RIGHT, 0.95f);
            }
        }

        /**
         * Shows the current board skin inside the game-choice screen's top-right button, clipped
         * to an inner rounded rectangle and fitted by aspect ratio.
         */
        void drawBoardBtn(Canvas canvas) {
            BoardSkin bs = BoardSkin.ALL[Settings.boardIdx];
            Bitmap bm = Assets.get(bs.asset);
            RectF r = new RectF(boardBtn);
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
            canvas.save();
            canvas.clipPath(clipP);
            float ar = bm.getWidth() / (float) bm.getHeight();
            float dw = inner.width(), dh = dw / ar;
            // Fits inside: it starts from the full inner width and switches to the height when the
            // image would be too tall, so a square bitmap in a square inner box fills it exactly.
            if (dh > inner.height()) { dh = inner.height(); dw = dh * ar; }
            canvas.drawBitmap(bm, null, new RectF(inner.centerX() - dw / 2,
                    inner.centerY() - dh / 2, inner.centerX() + dw / 2,
                    inner.centerY() + dh / 2), bmp);
            canvas.restore();
        }

        /**
         * Two modes. Before a championship: four player rows for setup, whose rectangles are
         * stored for champTap. During one: standings sorted by points, the count of matches
         * played, and either the next pairing or the champion.
         */
        void drawChamp(Canvas canvas, long now) {
            int w = getWidth(), h = getHeight();
            if (!Champ.active) {
                float rh = h * 0.072f, gap = h * 0.014f;
                float top = h * 0.275f;
                for (int i = 0; i < 4; i++) {
                    RectF r = new RectF(w * 0.06f, top, w * 0.94f, top + rh);
                    champRow[i] = r;
                    champAva[i] = new RectF(r.left + rh * 0.13f, r.top + rh * 0.13f,
                            r.left + rh * 0.87f, r.bottom - rh * 0.13f);
                    champTxt[i] = new RectF(r.left + rh * 1.1f, r.top, r.right - rh * 1.5f, r.bottom);
                    // Active slots are bright with a gold edge and a pulsing avatar; inactive ones
                    // are faded, with their avatar drawn at 82 %.
                    boolean on = Champ.slotOn[i];
                    pf.setStyle(Paint.Style.FILL);
                    pf.setColor(on ? 0xFFF5EFE3 : 0x99E8E0D0);
                    canvas.drawRoundRect(r, rh / 2, rh / 2, pf);
                    pf.setStyle(Paint.Style.STROKE);
                    pf.setStrokeWidth(2.5f * dp);
                    pf.setColor(on ? 0xFFEDC22E : 0x66776E65);
                    canvas.drawRoundRect(r, rh / 2, rh / 2, pf);
                    pf.setStyle(Paint.Style.FILL);
                    // Each row's pulse is offset by 160 ms, so the rows ripple instead of beating
                    // together.
                    float pulse = on ? 1f + 0.05f * (float) Math.sin((now + i * 160) / 460.0) : 0.82f;
                    RectF ar2 = new RectF(champAva[i]);
                    ar2.inset(ar2.width() * (1 - pulse) / 2, ar2.height() * (1 - pulse) / 2);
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
            // score(i)[0] holds points, and [1] to [3] hold wins, draws and losses, as drawn
            // below.
            int n = Champ.countPlayers();
            int[] sc = new int[n];
            for (int i = 0; i < n; i++) sc[i] = Champ.score(i)[0];
            // rank by points
            int[] order = new int[n];
            // Insertion sort on points, highest first. Equal scores keep their slot order because
            // only strictly smaller scores are shifted: scores 3, 6, 6 for slots 0, 1, 2 give the
            // order 1, 2, 0.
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
                // The leader's row is highlighted.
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
            // A result of -1 marks a match not yet played.
            int total = Champ.pairs.length, played = 0;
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
                // With no match left, the leader is named; a negative leader() index shows a
                // neutral all-played message instead.
                int ldr = Champ.leader();
                UiButton.cartoonText(canvas, text, ldr >= 0 ? ("Чемпион: "
                                + Champ.names[ldr] + "!") : "Все матчи сыграны!",
                        w / 2f, h * 0.652f, 24 * dp, 4 * dp, w * 0.9f,
                        Paint.Align.CENTER, true, 1f);
            }
        }

        /**
         * Hit-tests the setup rows in order of precedence: the avatar first, then the name area,
         * then the rest of the row, since the first two lie inside the row. An avatar tap cycles
         * through Champ.AVATARS, a name tap opens a rename dialog, and any other tap on the row
         * toggles participation.
         */
        void champTap(float x, float y) {
            for (int i = 0; i < 4; i++) {
                // Rows not yet drawn are skipped.
                if (champRow[i] == null) continue;
                if (champAva[i].contains(x, y)) {
                    Champ.avatars[i] = (Champ.avatars[i] + 1) % Champ.AVATARS.length;
                    SoundFX.click();
                    return;
                }
                if (champTxt[i].contains(x, y)) {
                    askName(i);
                    return;
                }
                if (champRow[i].contains(x, y)) {
                    // Active slots are counted first. Turning a slot on is always allowed, but
                    // turning one off only when more than two are active: with three on, one can
                    // be switched off, leaving two.
                    int on = 0;
                    for (boolean b : Champ.slotOn) if (b) on++;
                    if (Champ.slotOn[i] && on <= 2) return; // keep at least 2 players
                    Champ.slotOn[i] = !Champ.slotOn[i];
                    SoundFX.click();
                    return;
                }
            }
        }

        /**
         * Rename dialog prefilled with the current name. The result is trimmed and stripped of ';'
         * and '|', then stored and saved only when it is non-empty and different; relabel then
         * refreshes the screen.
         */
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
                            String s = et.getText().toString().trim().replaceAll("[;|]", "");
                            if (!s.isEmpty() && !s.equals(Champ.names[slot])) {
                                Champ.names[slot] = s;
                                Champ.save();
                            }
                            relabel();
                        }
                    })
                    .setNegativeButton("Отмена", null).show();
        }

        void playChampMatch() {
            // Does nothing when no match is pending.
            int m = Champ.nextMatch();
            if (m < 0) return;
            Settings.setLastMode("champ");
            // The match index is passed along with both player names, looked up through the
            // pairing's two slot numbers.
            startActivity(new Intent(MenuActivity.this, GameActivity.class)
                    .putExtra("mode", "local")
                    .putExtra("champA", Champ.names[Champ.pairs[m][0]])
                    .putExtra("champB", Champ.names[Champ.pairs[m][1]])
                    .putExtra("champMi", m));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        /**
         * Coin counter at the top left: a translucent pill sized to the number's width, the coin
         * icon and the count. drawSearchClock positions itself with the same sizes, so a change
         * here must be mirrored there.
         */
        void drawCoins(Canvas canvas) {
            Bitmap coin = Assets.get("coin");
            float size = 21 * dp;
            String txt = String.valueOf(Settings.coins);
            text.setTextSize(14 * dp);
            float tw = text.measureText(txt);
            // The pill starts 5 % of the width from the left and is centred at 7.5 % of the
            // height.
            float pad = 12 * dp, gapC = 8 * dp, x = getWidth() * 0.05f,
                    y = getHeight() * 0.075f;
            pf.setStyle(Paint.Style.FILL);
            pf.setColor(0x59776E65);
            canvas.drawRoundRect(new RectF(x,
                    y - size * 0.95f, x + size + gapC + tw + pad, y + size * 0.95f),
                    size, size, pf);
            tmp.set(x + 5 * dp, y - size / 2,
                    x + 5 * dp + size, y + size / 2);
            canvas.drawBitmap(coin, null, tmp, bmp);
            UiButton.smallTextA(canvas, text, txt, x + 5 * dp + size + gapC, y + size * 0.26f,
                    16 * dp, getWidth(), Paint.Align.LEFT, 0.95f);
        }

        /**
         * Marks items from a per-tab index onward with the "new" badge. The frames tab never has
         * any, and in the hats tab the treat card after the hats is excluded.
         */
        boolean isNewItem(int i) {
            if (shopTab == 0) return i >= 8;        // доски
            if (shopTab == 1) return i >= 5;        // фишки
            if (shopTab == 3) return i >= 4;        // фоны
            if (shopTab == 4) return i >= 5;        // стены
            if (shopTab == 5) return i >= 1;        // питомцы
            if (shopTab == 6) return i >= 5 && i < HatSkin.ALL.length; // шапки
            if (shopTab == 7) return i >= 1;        // эффекты победы
            return false;
        }

        /**
         * Card count for the current tab; tab 6, and any other tab number, counts the hats plus
         * the treat card. It must not exceed the 20 card rectangles.
         */
        int shopCount() {
            if (shopTab == 0) return BoardSkin.ALL.length;
            if (shopTab == 1) return PieceSkin.ALL.length;
            if (shopTab == 2) return FrameSkin.ALL.length;
            if (shopTab == 3) return BackgroundSkin.ALL.length;
            if (shopTab == 4) return WallSnack.ALL.length;
            if (shopTab == 5) return PetSkin.ALL.length;
            if (shopTab == 7) return WinFx.ALL.length;
            return HatSkin.ALL.length + 1;           // + «лакомство»
        }

        /**
         * How far the tab strip can scroll: the last tab's right edge plus a 10 dp margin, minus
         * the view width, never below 0.
         */
        float tabMax() { return Math.max(0, tabs[7].right + 10 * dp - getWidth()); }
        float cardMax() {
            int n = shopCount();
            // Scrolls until the last card's bottom meets the clip edge at 72.5 %, or 0 when all
            // cards fit. For 20 cards at h = 2340 that is 4556.0 − 1696.5 ≈ 2859.5.
            return Math.max(0, cards[n - 1].bottom - getHeight() * 0.725f);
        }

        /** Прокручивает ряд вкладок так, чтобы вкладка t стала по центру; snap — сразу, без доезда. */
        void showTab(int t, boolean snap) {
            // The scroll that centres tab t, clamped to the strip's range. At 1080 px, tab 5 has
            // its centre at 30 + 5 × 304.8 + 140.4 = 1694.4, so the target is 1154.4, within the
            // 1394.4 limit; tab 0 clamps to 0.
            float need = clampF(tabs[t].centerX() - getWidth() / 2f, 0, tabMax());
            // With snap the strip moves at once; otherwise only the target changes and drawShop
            // eases towards it.
            if (snap) tabScroll = need;
            tabTarget = need;
        }

        /* ---------- магазин: вкладки и сетка ---------- */
        void drawShop(Canvas c, long now) {
            // плавно доезжаем до целевой вкладки
            if (Math.abs(tabTarget - tabScroll) > 0.5f) tabScroll += (tabTarget - tabScroll) * 0.25f;
            else tabScroll = tabTarget;
            // Tab names follow shopTab's numbering. The easing just above moves the strip a
            // quarter of the remaining distance per frame and snaps once within half a pixel.
            String[] names = {"Доски", "Фишки", "Рамки", "Обои", "Вкусняшки", "Питомцы", "Шапки", "Эффекты"};
            c.save();
            // The strip is drawn in strip coordinates shifted by the scroll. The selected tab uses
            // the button art; the others are translucent pills.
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
                // Scroll indicator under the tabs. The thumb's width is the visible share of the
                // strip, at least 14 dp, for example 324 × 1080 / (1394.4 + 1080) ≈ 141.4 px on a
                // 1080 px screen, and its position follows tabScroll / tabMax().
                float iw = getWidth() * 0.3f, ix = (getWidth() - iw) / 2f, iy = tabs[0].bottom + 6 * dp;
                pf.setStyle(Paint.Style.FILL); pf.setColor(0x33776E65);
                c.drawRoundRect(ix, iy, ix + iw, iy + 3 * dp, 2 * dp, 2 * dp, pf);
                float tw = Math.max(iw * getWidth() / (tabMax() + getWidth()), 14 * dp);
                float tx = ix + (iw - tw) * (tabScroll / tabMax());
                pf.setColor(0xFFEDC22E);
                c.drawRoundRect(tx, iy, tx + tw, iy + 3 * dp, 2 * dp, 2 * dp, pf);
            }

            // карточки; клиппинг от шапки до меню, контент скроллится
            Bitmap coinBmp = Assets.get("coin");
            c.save();
            // Cards are clipped to 30.8 %–72.5 % of the height, the same band the touch code uses,
            // and drawn in list coordinates shifted by cardScroll.
            c.clipRect(0, getHeight() * 0.308f, getWidth(), getHeight() * 0.725f);
            c.translate(0, -cardScroll);
            for (int i = 0; i < shopCount(); i++) {
                // Every tab fills the same set of fields: name, price, seasonal flag, selected,
                // owned, and up to two preview bitmaps.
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
                    a = Assets.get(pk.e(1));
                } else if (shopTab == 7) {
                    WinFx fx = WinFx.ALL[i]; name = fx.name; sel = Settings.fxIdx == i;
                    owned = Settings.ownedFx(i); price = fx.price; seasonal = false;
                    a = Assets.get(fx.preview);
                } else {
                    // The hats tab ends with one extra treat card, with a fixed price of 25, never
                    // owned or selected.
                    if (i < HatSkin.ALL.length) {
                        HatSkin h = HatSkin.ALL[i]; name = h.name; sel = Settings.hatIdx == i;
                        owned = Settings.ownedHat(i); price = h.effPrice(); seasonal = h.inSeason(); a = null;
                    } else { // последняя карточка — «лакомство»
                        name = "Лакомство"; sel = false; owned = false; price = 25;
                        seasonal = false; a = Assets.get("o_candy");
                    }
                }
                // A card is dimmed to 55 % when it is neither owned nor affordable.
                boolean affordable = owned || Settings.coins >= price;
                float cAlpha = affordable ? 1f : 0.55f;

                RectF r = new RectF(cards[i]);
                // A failed purchase shakes its card for 450 ms with decaying amplitude: halfway
                // through, the offset is at most 1.2 % × 0.5 of the card width. The shake index is
                // cleared when it ends.
                if (i == shakeIdx && shakeAt > 0) { // затухающая тряска карточки
                    float p = (now - shakeAt) / 450f;
                    if (p < 1) r.offset((float) Math.sin(p * 26) * r.width() * 0.012f * (1 - p), 0);
                    else shakeIdx = -1;
                }
                // The selected card grows by 3 dp on each side and gets a thicker gold edge.
                if (sel) r.inset(-3 * dp, -3 * dp);
                pf.setStyle(Paint.Style.FILL);
                pf.setColor(owned ? 0xFFBBADA0 : 0xFFA89888);
                pf.setAlpha((int) (255 * cAlpha));
                c.drawRoundRect(r, 12 * dp, 12 * dp, pf);
                pf.setStyle(Paint.Style.STROKE);
                pf.setStrokeWidth(sel ? 4 * dp : 2 * dp);
                pf.setColor(sel ? 0xFFEDC22E : 0xFF776E65);
                pf.setAlpha((int) (255 * cAlpha));
                c.drawRoundRect(r, 12 * dp, 12 * dp, pf);
                pf.setStyle(Paint.Style.FILL);
                pf.setAlpha(255);

                // бейдж «новинка» — поверх карточки, с заливкой и обводкой
                if (isNewItem(i) && !owned) {
                    // The "new" badge for unowned new items sits at the top right, sized to the
                    // measured word.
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
                // A square preview 74 % of the card's height, inset from the left by 10 % of the
                // height.
                RectF prev = new RectF(r.left + r.height() * 0.10f, r.centerY() - ph / 2,
                        r.left + r.height() * 0.10f + pw, r.centerY() + ph / 2);
                RectF prev2 = null;
                // Frames have no preview bitmap: a dark tile with a light inset, plus the frame's
                // corner art when it has one.
                if (shopTab == 2) {
                    // эскиз рамки: светлая плашка в тёмной рамке + угловой эскиз
                    pf.setStyle(Paint.Style.FILL); pf.setColor(0xFF3B2A1A); pf.setAlpha((int) (255 * cAlpha));
                    c.drawRoundRect(prev, 8 * dp, 8 * dp, pf);
                    RectF pin = new RectF(prev); pin.inset(3 * dp, 3 * dp);
                    pf.setColor(0xFFFAF8EF); c.drawRoundRect(pin, 6 * dp, 6 * dp, pf);
                    pf.setAlpha(255);
                    FrameSkin f = FrameSkin.ALL[i];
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
                    // The wallpaper preview is cropped to fill the tile (cover scaling), whereas
                    // the other tabs fit their bitmaps inside.
                    c.save(); c.clipPath(clipP);
                    float sc = Math.max(prev.width() / a.getWidth(), prev.height() / a.getHeight());
                    float dw = a.getWidth() * sc, dh = a.getHeight() * sc;
                    tmp.set(prev.centerX() - dw / 2, prev.centerY() - dh / 2, prev.centerX() + dw / 2, prev.centerY() + dh / 2);
                    bmp.setAlpha((int) (255 * cAlpha)); c.drawBitmap(a, null, tmp, bmp); c.restore();
                    bmp.setAlpha(255);
                } else if (shopTab == 6 && i < HatSkin.ALL.length) {
                    // превью шапки: текущий питомец с надетой шапочкой
                    Bitmap eye = Assets.get(PetSkin.cur().e(1));
                    // The hat preview draws the current pet's eye frame, 62 % of the tile's height
                    // and starting 30 % down, and puts the hat on it.
                    float phh = pw * 0.62f, phw = phh * eye.getWidth() / eye.getHeight();
                    RectF pr = new RectF(prev.centerX() - phw / 2, prev.top + pw * 0.30f,
                            prev.centerX() + phw / 2, prev.top + pw * 0.30f + phh);
                    clipP.reset(); clipP.addRoundRect(prev, 8 * dp, 8 * dp, Path.Direction.CW);
                    c.save(); c.clipPath(clipP); bmp.setAlpha((int) (255 * cAlpha));
                    c.drawBitmap(eye, null, pr, bmp);
                    HatSkin.drawHat(c, HatSkin.ALL[i], pr, bmp);
                    c.restore(); bmp.setAlpha(255);
                } else {
                    // Items with a second bitmap get a second tile 4 dp to the right, and the name
                    // moves past it.
                    if (a2 != null) {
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
                // The name sits at 44 % of the card's height; the line below it holds a
                // seasonal-discount note or the treat's description.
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
                // Unowned cards show the price right-aligned 12 dp from the edge, with the coin
                // icon 6 dp before it; owned cards show whether the item is in use.
                if (!owned) {
                    float ch = r.height() * 0.3f;
                    String ps = String.valueOf(price);
                    text.setTextSize(r.height() * 0.26f);
                    float pwd = text.measureText(ps);
                    float endX = r.right - 12 * dp;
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
                // The hint fades in over 200 ms and out over the last 400 ms of its 1.8 s; at 1600
                // ms its alpha is 1 × 200/400 = 0.5.
                float t = clamp01((now - hintAt) / 200f) * clamp01((1800 - (now - hintAt)) / 400f);
                UiButton.smallTextA(c, text, "Не хватает " + hintNeed + " монеток — играйте и зарабатывайте!",
                        getWidth() / 2f, getHeight() * 0.727f, 13 * dp, getWidth() * 0.9f,
                        Paint.Align.CENTER, t);
            }
        }

        /**
         * Fits the bitmap inside dst, centred, keeping its aspect ratio. A 200×100 bitmap (ratio
         * 2) in a 100×100 box (ratio 1) fills the width and becomes 100×50.
         */
        void fitInto(Canvas c, Bitmap bitmap, RectF dst) {
            float ar = (float) bitmap.getWidth() / bitmap.getHeight(), br = dst.width() / dst.height();
            float w = br < ar ? dst.width() : dst.height() * ar, h = w / ar;
            tmp.set(dst.centerX() - w / 2, dst.centerY() - h / 2, dst.centerX() + w / 2, dst.centerY() + h / 2);
            c.drawBitmap(bitmap, null, tmp, bmp);
        }
        /**
         * Every tab follows the same flow. The selected item does nothing; an owned one is
         * selected with a click and a short buzz; an affordable one is bought, achievements are
         * rechecked and a fanfare plays; otherwise the card shakes and the hint reports the
         * shortfall, so a price of 300 with 120 coins gives 180.
         */
        void tapCard(int i) {
            long now = SystemClock.uptimeMillis();
            if (shopTab == 0) {
                BoardSkin s = BoardSkin.ALL[i];
                boolean active = Settings.boardIdx == i, unlocked = Settings.owned(i);
                int price = s.effPrice();
                if (active) return;
                if (unlocked) { Settings.setBoard(i); SoundFX.click(); if (Settings.vibration && vib != null) vib.vibrate(12); }
                else if (Settings.coins >= price) { Settings.buy(i, price); Achievements.checkShop(); SoundFX.win(); if (Settings.vibration && vib != null) vib.vibrate(new long[]{0, 20, 60, 20}, -1); }
                else { shakeIdx = i; shakeAt = hintAt = now; hintNeed = price - Settings.coins; }
            } else if (shopTab == 1) {
                PieceSkin s = PieceSkin.ALL[i];
                boolean active = Settings.pieceIdx == i, unlocked = Settings.ownedPiece(i);
                int price = s.effPrice();
                if (active) return;
                if (unlocked) { Settings.setPiece(i); SoundFX.click(); if (Settings.vibration && vib != null) vib.vibrate(12); }
                else if (Settings.coins >= price) { Settings.buyPiece(i, price); Achievements.checkShop(); SoundFX.win(); if (Settings.vibration && vib != null) vib.vibrate(new long[]{0, 20, 60, 20}, -1); }
                else { shakeIdx = i; shakeAt = hintAt = now; hintNeed = price - Settings.coins; }
            } else if (shopTab == 2) {
                FrameSkin s = FrameSkin.ALL[i];
                boolean active = Settings.frameIdx == i, unlocked = Settings.ownedFrame(i);
                int price = s.price;
                if (active) return;
                if (unlocked) { Settings.setFrame(i); SoundFX.click(); if (Settings.vibration && vib != null) vib.vibrate(12); }
                else if (Settings.coins >= price) { Settings.buyFrame(i, price); Achievements.checkShop(); SoundFX.win(); if (Settings.vibration && vib != null) vib.vibrate(new long[]{0, 20, 60, 20}, -1); }
                else { shakeIdx = i; shakeAt = hintAt = now; hintNeed = price - Settings.coins; }
            } else if (shopTab == 3) {
                BackgroundSkin s = BackgroundSkin.ALL[i];
                boolean active = Settings.bgIdx == i, unlocked = Settings.ownedBg(i);
                int price = s.effPrice();
                if (active) return;
                if (unlocked) { Settings.setBg(i); SoundFX.click(); if (Settings.vibration && vib != null) vib.vibrate(12); }
                else if (Settings.coins >= price) { Settings.buyBg(i, price); Achievements.checkShop(); SoundFX.win(); if (Settings.vibration && vib != null) vib.vibrate(new long[]{0, 20, 60, 20}, -1); }
                else { shakeIdx = i; shakeAt = hintAt = now; hintNeed = price - Settings.coins; }
            } else if (shopTab == 4) {
                WallSnack s = WallSnack.ALL[i];
                boolean active = Settings.snackIdx == i, unlocked = Settings.ownedSnack(i);
                int price = s.price;
                if (active) return;
                if (unlocked) { Settings.setSnack(i); SoundFX.click(); if (Settings.vibration && vib != null) vib.vibrate(12); }
                else if (Settings.coins >= price) { Settings.buySnack(i, price); Achievements.checkShop(); SoundFX.win(); if (Settings.vibration && vib != null) vib.vibrate(new long[]{0, 20, 60, 20}, -1); }
                else { shakeIdx = i; shakeAt = hintAt = now; hintNeed = price - Settings.coins; }
            } else if (shopTab == 5) {
                PetSkin s = PetSkin.ALL[i];
                boolean active = Settings.petIdx == i, unlocked = Settings.ownedPet(i);
                int price = s.price;
                if (active) return;
                if (unlocked) { Settings.setPet(i); SoundFX.click(); if (Settings.vibration && vib != null) vib.vibrate(12); }
                else if (Settings.coins >= price) { Settings.buyPet(i, price); Achievements.checkShop(); SoundFX.win(); if (Settings.vibration && vib != null) vib.vibrate(new long[]{0, 20, 60, 20}, -1); }
                else { shakeIdx = i; shakeAt = hintAt = now; hintNeed = price - Settings.coins; }
            } else if (shopTab == 7) {
                WinFx fx = WinFx.ALL[i];
                boolean active = Settings.fxIdx == i, unlocked = Settings.ownedFx(i);
                int price = fx.price;
                if (active) return;
                if (unlocked) { Settings.setFx(i); SoundFX.click(); if (Settings.vibration && vib != null) vib.vibrate(12); }
                else if (Settings.coins >= price) { Settings.buyFx(i, price); Achievements.checkShop(); SoundFX.win(); if (Settings.vibration && vib != null) vib.vibrate(new long[]{0, 20, 60, 20}, -1); }
                else { shakeIdx = i; shakeAt = hintAt = now; hintNeed = price - Settings.coins; }
            } else {
                if (i < HatSkin.ALL.length) {
                    HatSkin s = HatSkin.ALL[i];
                    boolean active = Settings.hatIdx == i, unlocked = Settings.ownedHat(i);
                    int price = s.effPrice();
                    if (active) return;
                    if (unlocked) { Settings.setHat(i); SoundFX.click(); if (Settings.vibration && vib != null) vib.vibrate(12); }
                    else if (Settings.coins >= price) { Settings.buyHat(i, price); Achievements.checkShop(); SoundFX.win(); if (Settings.vibration && vib != null) vib.vibrate(new long[]{0, 20, 60, 20}, -1); }
                    else { shakeIdx = i; shakeAt = hintAt = now; hintNeed = price - Settings.coins; }
                } else {
                    // Card past the hats is the pet treat: fixed price, starts a 10 s party
                    if (Settings.coins >= 25) { Settings.buyTreat(); partyUntil = now + 10000; SoundFX.win(); if (Settings.vibration && vib != null) vib.vibrate(new long[]{0, 20, 60, 20}, -1); }
                    else { shakeIdx = i; shakeAt = hintAt = now; hintNeed = 25 - Settings.coins; }
                }
            }
            // Redraws after a select, buy or refusal; the early returns for the already selected
            // item skip it.
            postInvalidateOnAnimation();
        }

        /**
         * Achievement rows, each 7.5 % of the height, inside a 24.5 %–72.5 % clip shifted by
         * achScroll. Locked rows are at half opacity, and only unlocked rows show their reward.
         */
        void drawAchList(Canvas c) {
            int w = getWidth(), h = getHeight();
            float top = h * 0.245f, bot = h * 0.725f, rowH = h * 0.075f;
            int n = Achievements.NAMES.length;
            UiButton.smallTextA(c, text, "открыто " + Achievements.unlockedCount() + " из " + n,
                w / 2f, h * 0.225f, dp * 13f, w, Paint.Align.CENTER, 0.8f);
            Bitmap star = Assets.get("particle_star");
            c.save();
            c.clipRect(0, top, w, bot);
            c.translate(0, top - achScroll);
            for (int i = 0; i < n; i++) {
                boolean got = Achievements.unlocked(i);
                float a = got ? 1f : 0.5f;
                float y = i * rowH, s = rowH * 0.42f;
                bmp.setAlpha((int)(255 * a));
                tmp.set(w * 0.07f, y + rowH * 0.5f - s / 2, w * 0.07f + s, y + rowH * 0.5f + s / 2);
                c.drawBitmap(star, null, tmp, bmp);
                bmp.setAlpha(255);
                UiButton.smallTextA(c, text, Achievements.NAMES[i], w * 0.07f + s + dp * 10, y + rowH * 0.42f,
                    dp * 14f, w * 0.7f, Paint.Align.LEFT, a);
                UiButton.smallTextA(c, text, Achievements.DESCS[i], w * 0.07f + s + dp * 10, y + rowH * 0.74f,
                    dp * 10f, w * 0.7f, Paint.Align.LEFT, a * 0.75f);
                if (got) UiButton.smallTextA(c, text, "+" + Achievements.REWARDS[i], w * 0.93f, y + rowH * 0.42f,
                    dp * 13f, w * 0.2f, Paint.Align.RIGHT, 0.9f);
            }
            c.restore();
        }

        /**
         * Shows queued achievements one at a time for 3 s each. The head of Achievements.pending
         * is displayed and removed when its time is up, and the next one starts on the following
         * frame with a fresh clock. Each fades in over 0.25 s and out over the last 0.4 s.
         */
        void drawAchBannerM(Canvas c, long nowM) {
            if (Achievements.pending.isEmpty()) { achAtM = -1; return; }
            if (achAtM < 0) achAtM = nowM;
            float t = (nowM - achAtM) / 1000f;
            if (t > 3f) { Achievements.pending.remove(0); achAtM = -1; return; }
            float a = clamp01(t / 0.25f) * clamp01((3f - t) / 0.4f);
            int id = Achievements.pending.get(0);
            int w = getWidth(), h = getHeight();
            float bh = dp * 34f;
            RectF r = new RectF((w - w * 0.86f) / 2, h * 0.36f - bh / 2, (w + w * 0.86f) / 2, h * 0.36f + bh / 2);
            pf.setColor(0xFFFAF8EF);
            pf.setAlpha((int)(255 * a));
            c.drawRoundRect(r, bh / 2, bh / 2, pf);
            pf.setColor(mulA(0xFFEDC22E, a));
            pf.setStyle(Paint.Style.STROKE);
            pf.setStrokeWidth(dp * 2.5f);
            c.drawRoundRect(r, bh / 2, bh / 2, pf);
            pf.setStyle(Paint.Style.FILL);
            pf.setAlpha(255);
            Bitmap star = Assets.get("particle_star");
            float s = bh * 0.55f;
            tmp.set(r.left + dp * 14, h * 0.36f - s / 2, r.left + dp * 14 + s, h * 0.36f + s / 2);
            bmp.setAlpha((int)(255 * a));
            c.drawBitmap(star, null, tmp, bmp);
            bmp.setAlpha(255);
            UiButton.smallTextA(c, text, "Достижение: " + Achievements.NAMES[id] + "  +" + Achievements.REWARDS[id],
                r.left + dp * 14 + s + dp * 10, h * 0.36f + bh * 0.17f, dp * 14f, w * 0.86f, Paint.Align.LEFT, a);
        }

        /**
         * Timeline from the sub-screen's start: it fades in while rising 20 dp during the first
         * 450 ms, holds until 4.6 s, then fades out while floating 34 dp up until 5.3 s. After
         * that nothing is drawn until the next relabel restarts the clock.
         */
        void drawChallenge(Canvas cv, float at) {
            float a; float dy;
            if (at < 450) { float t = at / 450f; a = t; dy = (1 - t) * 20 * dp; }
            else if (at < 4600) { a = 1f; dy = 0; }
            else if (at < 5300) { float t = (at - 4600) / 700f; a = 1 - t; dy = -t * 34 * dp; }
            else return;
            // Challenge.ensure() runs before the text and reward are read.
            Challenge.ensure();
            boolean done = Settings.challengeDone;
            String label = done ? "Вызов дня выполнен  ✓" : Challenge.text();
            float pad = dp * 12f, icon = dp * 16f, gap = dp * 8f, hgt = dp * 34f;
            text.setTextSize(dp * 13f);
            // The width is measured including the reward suffix until the challenge is done, and
            // the pill is capped at 94 % of the width.
            float tw = text.measureText(label) + (done ? 0 : text.measureText("   •  +" + Challenge.reward()));
            float wPill = Math.min(getWidth() * 0.94f, pad + icon + gap + tw + pad);
            RectF r = new RectF((getWidth() - wPill) / 2, getHeight() * 0.262f - hgt / 2,
                (getWidth() + wPill) / 2, getHeight() * 0.262f + hgt / 2);
            r.offset(0, dy);
            // Three passes on the same pill: a translucent fill, an opaque fill and a gold
            // outline, each scaled by the current alpha.
            pill(cv, r, mulA(0x59776E65, a), false);
            pill(cv, r, mulA(0xFFFAF8EF, a), false);
            pill(cv, r, mulA(0xFFEDC22E, a), true);
            Bitmap star = Assets.get("particle_star");
            tmp.set(r.left + pad, r.centerY() - icon / 2, r.left + pad + icon, r.centerY() + icon / 2);
            bmp.setAlpha((int)((done ? 150 : 255) * a));
            cv.drawBitmap(star, null, tmp, bmp); bmp.setAlpha(255);
            UiButton.smallTextA(cv, text, done ? label : label + "  •  +" + Challenge.reward(),
                r.left + pad + icon + dp * 8, r.centerY() + dp * 5, dp * 13f, getWidth(), Paint.Align.LEFT, 0.92f * a);
        }

        /**
         * Draws a fully rounded pill as a fill or a stroke and leaves the paint set to FILL.
         */
        void pill(Canvas cv, RectF r, int color, boolean stroke) {
            pf.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
            pf.setStrokeWidth(dp * 2.5f);
            pf.setColor(color);
            cv.drawRoundRect(r, r.height() / 2, r.height() / 2, pf);
            pf.setStyle(Paint.Style.FILL);
        }
        /**
         * Circular avatar: it clips to the largest circle in r, scales the bitmap to cover that
         * circle, and optionally draws a ring inset by half its width so the ring lies within the
         * circle.
         */
        void drawRoundAvatar(Canvas c, Bitmap b, RectF r, float ringW, int ringColor) {
            float rad = Math.min(r.width(), r.height()) / 2f;
            clipP.reset(); clipP.addCircle(r.centerX(), r.centerY(), rad, Path.Direction.CW);
            c.save(); c.clipPath(clipP);
            float s = Math.max(rad * 2f / b.getWidth(), rad * 2f / b.getHeight());
            float wd = b.getWidth() * s, hd = b.getHeight() * s;
            tmp.set(r.centerX() - wd / 2, r.centerY() - hd / 2, r.centerX() + wd / 2, r.centerY() + hd / 2);
            c.drawBitmap(b, null, tmp, bmp);
            c.restore();
            if (ringW > 0) {
                pf.setStyle(Paint.Style.STROKE);
                pf.setStrokeWidth(ringW);
                pf.setColor(ringColor);
                c.drawCircle(r.centerX(), r.centerY(), rad - ringW / 2 + 0.5f, pf);
                pf.setStyle(Paint.Style.FILL);
            }
        }
        /**
         * The same ellipsis shortening as clipName, applied to the profile name with the given
         * paint.
         */
        String shortName(Paint p, float maxW) {
            String n = Settings.profileName;
            if (p.measureText(n) <= maxW) return n;
            while (n.length() > 1 && p.measureText(n + "…") > maxW) n = n.substring(0, n.length() - 1);
            return n + "…";
        }
        /**
         * Profile pill at the top right. Its left edge moves with the measured name width, which
         * is capped at 30 % of the screen, and profPill is refreshed for the touch test. A VK
         * avatar is drawn round; otherwise the chosen built-in avatar is used, and the selected
         * frame goes on top.
         */
        void drawProfile(Canvas c) {
            float A = dp * 21;
            text.setTextSize(dp * 16);
            String name = shortName(text, getWidth() * 0.30f);
            float tw = text.measureText(name);
            float ch = getHeight() * 0.075f, rx = getWidth() * 0.95f;
            profPill.set(rx - A - dp * 8 - tw - dp * 14, ch - A * 0.95f,
                rx, ch + A * 0.95f);
            pf.setStyle(Paint.Style.FILL);
            pf.setColor(0x59776E65);
            c.drawRoundRect(profPill, A, A, pf);
            profAva.set(profPill.left + dp * 5, ch - A / 2, profPill.left + dp * 5 + A, ch + A / 2);
            Bitmap avaB = vkAvatar();
            if (avaB != null) drawRoundAvatar(c, avaB, profAva, dp * 2f, 0xFFFAF8EF);
            else c.drawBitmap(Assets.get(Champ.AVATARS[Settings.profileAvatar]), null, profAva, bmp);
            AvaFrame.draw(c, Settings.avaIdx, profAva, bmp);
            UiButton.smallTextA(c, text, name, profAva.right + dp * 8, ch + A * 0.26f,
                dp * 16, getWidth(), Paint.Align.LEFT, 0.95f);
        }

        // ---- экран «Профиль» ----
        void drawProfileScreen(Canvas c, long now) {
            // Profile screen: a large breathing avatar at 25.2 % of the height, the name, a
            // sign-out pill whose rectangle is kept for touch, the statistics card from 41.5 % to
            // 64.5 %, and the achievement count.
            int w = getWidth(), h = getHeight();
            // большая аватарка с мягким «дыханием»
            float base = w * 0.15f;
            // The avatar is 15 % of the width and breathes by ±4 %.
            float br = base * (1f + 0.04f * (float) Math.sin(now / 460.0));
            float ay = h * 0.252f;
            profAvaBig.set(w / 2f - br / 2, ay - br / 2, w / 2f + br / 2, ay + br / 2);
            Bitmap vk = vkAvatar();
            if (vk != null) {
                pf.setStyle(Paint.Style.FILL);
                pf.setColor(0x59241708);
                c.drawCircle(w / 2f + 2 * dp, ay + 5 * dp, br / 2, pf);
                drawRoundAvatar(c, vk, profAvaBig, 4 * dp, 0xFFEDC22E);
            } else {
                c.drawBitmap(Assets.get(Champ.AVATARS[Settings.profileAvatar]), null, profAvaBig, bmp);
            }
            AvaFrame.draw(c, Settings.avaIdx, profAvaBig, bmp);
            // имя + кнопка выхода из ВК
            profNameRect.set(w * 0.10f, h * 0.315f, w * 0.90f, h * 0.395f);
            UiButton.cartoonText(c, text, Settings.profileName, w / 2f, h * 0.352f, 26 * dp, 4 * dp, w * 0.86f, Paint.Align.CENTER, true, 1f);

            String lbl = "выйти из ВК";
            text.setTextSize(12 * dp);
            float bw = text.measureText(lbl) + 26 * dp, bh = 24 * dp;
            float cy = h * 0.386f + 6 * dp;
            // The pill's width is the measured label plus 26 dp.
            profOutBtn.set(w / 2f - bw / 2, cy - bh / 2, w / 2f + bw / 2, cy + bh / 2);
            pf.setStyle(Paint.Style.FILL);
            pf.setColor(vkOutPressed ? 0x99776E65 : 0x59776E65);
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
            // Readable label for Settings.lastMode. Any value not matched, including "ai1" and
            // "online", shows the middle-level computer label, matching quickPlay's default.
            String m = Settings.lastMode;
            if (m.equals("ai0")) return "Против компьютера • Новичок";
            if (m.equals("ai2")) return "Против компьютера • Профи";
            if (m.equals("local")) return "Вдвоём • быстрая партия";
            if (m.equals("tournament")) return "Турнир • серия побед";
            if (m.equals("champ")) return "Чемпионат • домашний";
            return "Против компьютера • Любитель";
        }

        void drawPlayBtn(Canvas c, UiButton b) {
            b.draw(c, bmp, text);
            float off = b.pressed ? b.rect.height() * 0.03f : 0f;
            UiButton.smallTextA(c, text, lastModeLabel(), b.rect.centerX(),
                b.rect.centerY() + b.rect.height() * 0.27f + off, 13 * dp, b.rect.width() * 0.92f,
                Paint.Align.CENTER, 0.95f);
        }

        /**
         * Replays the last mode. A championship without a pending match opens the championship
         * screen instead, and any unrecognised mode, such as online, starts the computer at the
         * middle level.
         */
        void quickPlay() {
            String m = Settings.lastMode;
            if (m.equals("local")) {
                Settings.setLastMode("local");
                startActivity(new Intent(MenuActivity.this, GameActivity.class).putExtra("mode", "local"));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (m.equals("tournament")) {
                startTournament();
            } else if (m.equals("champ")) {
                if (Champ.active && Champ.nextMatch() >= 0) playChampMatch();
                else { state = 6; relabel(); }
            } else {
                startAi(m.equals("ai0") ? AiPlayer.EASY : m.equals("ai2") ? AiPlayer.HARD : AiPlayer.MEDIUM);
            }
        }

        // ---- кубок недели ----
        void drawTournamentBtn(Canvas c, UiButton b) {
            // When dedicated art exists for the label, the art is drawn directly, with its pressed
            // variant. Otherwise the button is built from the background, the label image and a
            // star to its left.
            String art = UiButton.artSlugFor(b.label);
            if (art != null) {
                c.drawBitmap(Assets.get(b.pressed ? art + "_pressed" : art), null, b.rect, bmp);
                float off = b.pressed ? b.rect.height() * 0.03f : 0f;
                // The subtitle shows the weekly cup as taken when the current week equals the
                // stored tournament week; otherwise it shows progress out of 5 wins and the +150
                // cup.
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
            float lh = b.rect.height() * 0.42f, lw = lh * lbl.getWidth() / (float) lbl.getHeight();
            float star = b.rect.height() * 0.26f;
            float gap = 7 * dp;
            // The label image is centred horizontally, and the star sits 7 dp to its left.
            float lblRight = b.rect.centerX() + lw / 2f;
            tmp.set(lblRight - lw, ty - lh / 2, lblRight, ty + lh / 2);
            c.drawBitmap(lbl, null, tmp, bmp);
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
            // Six particles, alternating star and bonbon. Each loops every 1.25 s, offset by a
            // sixth of the cycle, rising 1.25 mascot heights from the mascot's bottom while fading
            // in and out on a half-sine and swaying sideways.
            Bitmap star = Assets.get("particle_star");
            Bitmap bon = Assets.get("particle_bonbon");
            float t = now / 1000f;
            for (int i = 0; i < 6; i++) {
                float ph = (t * 0.8f + i * 0.167f) % 1f;
                float al = (float) Math.sin(ph * Math.PI);
                if (al <= 0.02f) continue;
                float x = mascotRect.centerX()
                    + (float) Math.sin(t * 1.7f + i * 2.4f) * mascotRect.width() * 0.55f;
                float y = mascotRect.bottom - ph * mascotRect.height() * 1.25f;
                float s = mascotRect.width() * (0.16f + 0.06f * (i % 3));
                tmp.set(x - s / 2f, y - s / 2f, x + s / 2f, y + s / 2f);
                bmp.setAlpha((int) (230 * al));
                c.drawBitmap((i % 2 == 0) ? star : bon, null, tmp, bmp);
            }
            bmp.setAlpha(255);
        }

        // ---- хелперы анимации ----
        float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
        /**
         * Clamps v into [lo, hi].
         */
        float clampF(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
        /**
         * Back-out easing: 0 at v = 0 and 1 at v = 1, overshooting to about 1.10 near v = 0.6
         * before settling, which gives the springy pop-ins.
         */
        float easeOutBack(float v) { float overshoot = 1.70158f, cubic = overshoot + 1f,
            x = v - 1f; return 1f + cubic * x * x * x + overshoot * x * x; }
        /**
         * Scales only the alpha byte of a colour and keeps its RGB, so 0xFFEDC22E at a = 0.5 gets
         * alpha 127.
         */
        int mulA(int argb, float a) { return (argb & 0x00FFFFFF) | ((int) (((argb >>> 24) & 0xFF) * a) << 24); }
    }
}
