/*
 * Runs the pet's interactive layer as static methods that share one state machine: a state code
 * with its start time, timers for idle thought bubbles and tablet scenes, a particle pool, and
 * scratch drawing objects. drawOverlays advances the idle timers, which may start a tablet scene
 * or show a bubble, and then paints the bubble and the menu. drawAction paints whichever timed
 * scene is running, and each scene returns to idle through endAction when its time is up; sleep
 * instead lasts until a tap calls wake. onTouch opens the menu, fires a chosen item through pick
 * (which checks coins and starts a scene), wakes a sleeping pet or startles one reading the
 * tablet. drawAction, drawOverlays and onTouch each catch any Throwable and reset the state to
 * NONE.
 */
package com.jallatra.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Toast;

/** Интерактив питомца: пузырьки-мысли, меню действий, кормёжка, сонный цикл. */
final class PetAction {
    /**
     * Not instantiable; every member is static and shared.
     */
    private PetAction() {}

    /**
     * Activity used only for toasts; onTouchCore replaces it on every touch, so toasts work after
     * the first touch even without init.
     */
    static Activity act;
    static void init(Activity a) { act = a; }

    // ===================== СОСТОЯНИЕ =====================
    static final int NONE = 0, MENU = 1, MENU_FOOD = 2, FEED = 3, PLAY = 4,
            POKE = 5, POTTY = 6, SLEEP = 7, TABLET = 8, WAKE = 9, STARTLE = 10;

    /**
     * Rows 0–4 of the main menu; the index matches ACT_PRICE and the branches in pick.
     */
    static final String[] MENU_LABELS = {"Покормить", "Поиграть", "Тыкнуть", "Горшок", "Спать"};
    /**
     * FOOD_ID, FOOD_NAME, FOOD_PRICE and FOOD_FRAMES are parallel arrays indexed by foodIdx, one
     * entry per food-menu row 0–3; row 4 of that menu is "Назад".
     */
    static final String[] FOOD_ID   = {"cola", "donut", "juice", "cocktail"};
    static final String[] FOOD_NAME = {"Крендель-кола", "Пончик", "Сок", "Коктейль"};
    static final int[] FOOD_PRICE = {25, 30, 20, 50};
    /**
     * Entry [0] is 0 because the feeding price depends on the dish; drawMenu shows no price for
     * row 0.
     */
    static final int[] ACT_PRICE  = {0, 15, 5, 10, 10};   // [1]=Поиграть [2]=Тыкнуть [3]=Горшок [4]=Спать

    /**
     * drawFeed gives each frame 0.56 s, so a 5-frame dish shows for 2.8 s and a 4-frame dish for
     * 2.24 s.
     */
    static final int[] FOOD_FRAMES = {5, 4, 4, 5};        // число кадров анимации каждого блюда

    /**
     * One of the constants above; the menu states draw the menu, and every other non-NONE state is
     * a timed scene.
     */
    static int state = NONE;
    /**
     * Uptime milliseconds when the current state began; all scene and menu timings are measured
     * from it; -1 after endAction.
     */
    static long stateAt = -1;
    static int foodIdx = 0;
    static int pressed = -1;     // на какой пункт меню нажали
    /**
     * Last play frame for which the sound was handled; start resets it to -1 so frame 0 is
     * registered silently.
     */
    static int lastPlayF = -1;
    /**
     * Makes the bump sound in the sprite poke scene play once rather than on every frame.
     */
    static boolean pokeHit = false;
    /**
     * Uptime of the last refused purchase; drawMenu shakes unaffordable rows for 350 ms after it.
     */
    static long shakeAt = -1;
    /**
     * Uptime deadlines; -1 means not scheduled yet (tickIdle fills them), and bubbleUntil -1 means
     * no bubble is showing.
     */
    static long nextTabletAt = -1, nextBubbleAt = -1, bubbleUntil = -1;
    static String bubbleText;
    /**
     * Emotion index passed to showBubble, reported by bubbleEmo while the bubble lasts.
     */
    static int bubbleEmoIdx = -1;
    /**
     * Scene rectangle, recomputed by drawActionCore each frame before any scene method reads it.
     */
    static final RectF stage = new RectF();
    /**
     * Scratch rectangle reused by most draw methods; its contents hold only until the next drawing
     * call.
     */
    static final RectF tmpR = new RectF();
    /**
     * Rectangle of the last drawn bubble, kept so bubbleHit can test taps against it.
     */
    static final RectF bubbleR = new RectF();
    /**
     * menuBox and menuItems are filled by layoutMenu; hitMenu reads menuItems, whose slots stay
     * null until the first layout.
     */
    static final RectF menuBox = new RectF();
    static final RectF[] menuItems = new RectF[5];
    /**
     * Reused path for the menu's tail triangle, reset before each use.
     */
    static final android.graphics.Path tailP = new android.graphics.Path();
    /**
     * Shared paint for vector shapes; each method sets style and color itself and leaves the style
     * at FILL.
     */
    static final Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * True for the eight scene states, false for NONE, MENU and MENU_FOOD.
     */
    static boolean busy() {
        return state == FEED || state == PLAY || state == POKE || state == POTTY
                || state == SLEEP || state == TABLET || state == WAKE || state == STARTLE;
    }

    // ===================== РЕСУРСЫ =====================
    static String foodAsset(int idx, int f) { return "food_" + PetSkin.cur().prefix + "_" + FOOD_ID[idx] + "_f" + f; }
    /** Кормить можно, только если у текущего скина есть кадры еды. */
    static boolean canFeed() { return Assets.get(foodAsset(0, 1)) != null; }
    /**
     * Builds sprite keys the same way foodAsset does; for example actAsset("play", 3) gives "act_"
     * + skin prefix + "_play_f3", and each scene checks frame 1 to choose between sprite frames
     * and transformed pet frames.
     */
    static String actAsset(String act, int f) { return "act_" + PetSkin.cur().prefix + "_" + act + "_f" + f; }
    /**
     * Reads act once into a local and does nothing when no activity is set.
     */
    static void toast(String s) { Activity a = act; if (a != null) Toast.makeText(a, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Resets the per-scene flags so each new scene plays its sound, particle burst and first frame
     * afresh; partsUntil -1 lets the scene spawn its burst once.
     */
    static void start(int s, long now) {
        state = s; stateAt = now; pressed = -1; partsUntil = -1; lastPlayF = -1; pokeHit = false;
    }
    /**
     * Leaves stateAt untouched; nothing reads it while the state is NONE.
     */
    static void closeMenu() { state = NONE; pressed = -1; }
    /**
     * After any scene ends, the next bubble is due in 30 s and the next tablet scene in 45–105 s,
     * replacing whatever tickIdle had scheduled.
     */
    static void endAction() {
        state = NONE; stateAt = -1; partsUntil = -1;
        long now = SystemClock.uptimeMillis();
        nextBubbleAt = now + 30000;
        nextTabletAt = now + 45000 + (long) (Math.random() * 60000);
    }

    // ===================== ИНТЕРПОЛЯЦИЯ =====================
    static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    /**
     * Eases with overshoot: 0 maps to 0 and 1 to 1, but 0.5 maps to about 1.088, so a growing
     * element briefly exceeds its final size.
     */
    static float easeOutBack(float t) { float c=1.70158f, u=t-1; return 1+(c+1)*u*u*u+c*u*u; }

    /** Рисует текущее действие; false, если действия нет или отрисовка упала (тогда состояние сбрасывается). */
    static boolean drawAction(Canvas c, long now, RectF r, float s,
                              Paint p, Paint tp) {
        // The menu states are drawn by drawMenu, so false tells the caller that no scene was
        // drawn.
        if (state == NONE || state == MENU || state == MENU_FOOD) return false;
        // Any failure in a scene drops the state to NONE, so a broken scene is not retried on
        // every frame.
        try { drawActionCore(c, now, r, s, p, tp); return true; }
        catch (Throwable e) { state = NONE; return false; }
    }

    static void drawActionCore(Canvas c, long now, RectF r, float s, Paint p, Paint tp) {
        // Scene time in seconds since the state began.
        float t = (now - stateAt) / 1000f;
        // сцена вырастает из правого нижнего угла r
        float k = easeOutBack(clamp01(t / 0.35f));
        // Over the first 0.35 s the stage grows from the lower-right corner of r; because of
        // easeOutBack it swells to about 109% of r and then settles.
        stage.set(r.right - r.width() * k, r.bottom - r.height() * k, r.right, r.bottom);
        PetSkin sk = PetSkin.cur();
        // States without a case draw nothing, but drawAction still reports them as drawn.
        switch (state) {
            case FEED:  drawFeed(c, now, t, sk, s, p, tp); break;
            case PLAY:  drawPlay(c, now, t, sk, s, p, tp); break;
            case POKE:  drawPoke(c, now, t, sk, s, p, tp); break;
            case POTTY: drawPotty(c, now, t, sk, s, p, tp); break;
            case SLEEP: drawSleep(c, now, t, sk, s, p, tp); break;
            case TABLET:drawTabletScene(c, now, t, sk, s, p, tp); break;
            case WAKE:  drawWake(c, now, t, sk, s, p, tp); break;
            case STARTLE:drawStartle(c, now, t, sk, s, p, tp); break;
        }
    }

    // ===================== СПРАЙТ ПИТОМЦА =====================
    /** Отрисовать спрайт «снизу по центру» со сжатием и наклоном вокруг точки (cx, groundY). */
    static void pet(Canvas c, Paint p, String key, float cx, float groundY,
                    float w, float angDeg, float squashY, float dy) {
        // Draws nothing when the bitmap is missing.
        Bitmap b = Assets.get(key); if (b == null) return;
        // Height keeps the bitmap's aspect ratio: a 200×300 bitmap drawn at w = 120 gets h = 180.
        float h = w * b.getHeight() / b.getWidth();
        // The canvas applies the last transform first, so the sprite is squashed about the ground
        // point, rotated about it, and then shifted by dy.
        c.save();
        // Positive dy moves down, so callers pass a negative value to lift the pet.
        c.translate(0, dy);
        c.rotate(angDeg, cx, groundY);
        c.scale(1, squashY, cx, groundY);
        tmpR.set(cx - w/2, groundY - h, cx + w/2, groundY);
        c.drawBitmap(b, null, tmpR, p);
        c.restore();
    }

    // ===================== КОРМЁЖКА =====================
    static void drawFeed(Canvas c, long now, float t, PetSkin sk, float s, Paint p, Paint tp) {
        float cx = stage.centerX(), ground = stage.bottom, w = stage.width();
        // Frame count of the chosen dish; the food slideshow lasts n × 0.56 s.
        int n = FOOD_FRAMES[foodIdx];
        float dur = n * 0.56f;
        // Bobs the food up and down by up to 2·s at a period of about 1.9 s.
        float breath = (float)Math.sin(now/300.0) * 2 * s;
        // During the slideshow each frame is shown once; afterwards the pet chews.
        if (t < dur) {
            // кадры еды сменяются с наплывом — по одному разу
            float pos = t / 0.56f;
            // Current frame index; for n = 4 and t = 1.2 s, pos ≈ 2.14 and frame 3 (f + 1) is
            // shown.
            int f = (int) pos;
            // Crossfade weight for the next frame, nonzero only in the last quarter of each slot:
            // pos = 2.768 gives (0.018 / 0.25) ≈ 0.07.
            float fade = clamp01((pos - f - 0.75f) / 0.25f);
            frame(c, p, foodAsset(foodIdx, f + 1), cx, ground, w, breath, 255);
            // The last frame has no successor, so it does not fade.
            if (f + 1 < n && fade > 0.01f) frame(c, p, foodAsset(foodIdx, f + 2), cx, ground, w, breath, (int)(fade*255));
        } else {
            // partsUntil < 0 only on the first chewing frame, so the burst and win sound fire once
            // per scene.
            if (partsUntil < 0) { spawnParts(cx, stage.top + stage.height()*0.3f, now); SoundFX.win(); }
            drawParts(c, now, s, p);
            // жуёт: три кадра по кругу
            long cyc = (now / 110) % 3;
            // Cycles through three skin frames every 110 ms.
            String fr = cyc == 0 ? sk.c(1) : (cyc == 1 ? sk.e(6) : sk.c(2));
            float chew = Math.abs((float)Math.sin(now/130.0)) * 10 * s;
            pet(c, p, fr, cx, ground, w, (float)Math.sin(now/150.0)*6, 1f, -chew);
            // Chewing lasts 3 s after the slideshow.
            if (t > dur + 3f) endAction();
        }
    }

    /**
     * Unlike pet, positive dy raises the bitmap; the alpha is applied only for this draw and the
     * paint is returned to 255.
     */
    static void frame(Canvas c, Paint p, String key, float cx, float ground, float w, float dy, int a) {
        Bitmap b = Assets.get(key); if (b == null) return;
        float h = w * b.getHeight() / b.getWidth();
        tmpR.set(cx - w/2, ground - h - dy, cx + w/2, ground - dy);
        p.setAlpha(a); c.drawBitmap(b, null, tmpR, p); p.setAlpha(255);
    }
    /**
     * Same as frame but mirrored horizontally about cx, so the sprite faces the other way.
     */
    static void frameF(Canvas c, Paint p, String key, float cx, float ground, float w, float dy, int a) {
        Bitmap b = Assets.get(key); if (b == null) return;
        float h = w * b.getHeight() / b.getWidth();
        c.save(); c.scale(-1, 1, cx, ground);
        tmpR.set(cx - w/2, ground - h - dy, cx + w/2, ground - dy);
        p.setAlpha(a); c.drawBitmap(b, null, tmpR, p); p.setAlpha(255);
        c.restore();
    }

    // ===================== ИГРА (с мячиком) =====================
    static void drawPlay(Canvas c, long now, float t, PetSkin sk, float s, Paint p, Paint tp) {
        float cx = stage.centerX(), ground = stage.bottom, w = stage.width();
        // With play sprites in the skin, four frames of 1.05 s each play once; otherwise the pet
        // chases a ball.
        if (Assets.get(actAsset("play", 1)) != null) {
            // покадровая анимация из спрайтов — по одному разу
            float dur = 4 * 1.05f;
            // Runs 4.2 s of frames, then a 2.2 s rest with particles.
            if (t < dur) {
                float pos = t / 1.05f;
                int f = (int) pos;
                // The next frame fades in over the last 20% of each slot.
                float fade = clamp01((pos - f - 0.8f) / 0.2f);
                float bob = (float) Math.sin(now / 260.0) * 3 * s;
                frame(c, p, actAsset("play", f + 1), cx, ground, w, bob, 255);
                if (f + 1 < 4 && fade > 0.01f) frame(c, p, actAsset("play", f + 2), cx, ground, w, bob, (int) (fade * 255));
                if (f != lastPlayF) {   // звук на каждый новый кадр — по смене значения, а не по времени
                    lastPlayF = f;
                    // No click on frame 0, since the scene start already had its own sound from
                    // the menu.
                    if (f > 0) SoundFX.click();
                }
            } else {
                if (partsUntil < 0) { spawnParts(cx, stage.top + stage.height()*0.25f, now); SoundFX.win(); }
                drawParts(c, now, s, p);
                float rest = Math.abs((float) Math.sin(now / 140.0)) * 8 * s;
                frame(c, p, actAsset("play", 4), cx, ground, w, rest, 255);
                // Total length 4.2 + 2.2 = 6.4 s.
                if (t > dur + 2.2f) endAction();
            }
            return;
        }
        // The ball may be missing; drawBall then draws nothing.
        Bitmap ball = Assets.get("toy_ball");
        // Chases the ball for 5 s, then celebrates until 6.4 s.
        if (t < 5.0f) {
            // бегает за прыгающим мячиком
            float ph = t * 2.4f;
            // The ball swings up to 0.42 w either side while the pet follows it in phase by only
            // 0.1 w.
            float dx = (float)Math.sin(ph) * w * 0.42f;
            // The ball bounces between 0.16 w and 0.50 w above the ground, with the same rhythm as
            // the pet's jump.
            float ballY = ground - w*0.16f - Math.abs((float)Math.sin(t*5.2f)) * w*0.34f;
            float jump = Math.abs((float)Math.sin(t*5.2f)) * 14 * s;
            // Alternates two skin frames every 130 ms and rocks up to 5°.
            pet(c, p, sk.c((now/130)%2==0?1:2), cx + (float)Math.sin(ph)*w*0.1f, ground, w, (float)Math.sin(now/160.0)*5, 1f, -jump);
            drawBall(c, ball, cx + dx, ballY, w*0.17f, now, p);
        } else {
            if (partsUntil < 0) { spawnParts(cx, stage.top + stage.height()*0.2f, now); }
            drawParts(c, now, s, p);
            pet(c, p, sk.e(6), cx, ground, w, 0, 1f, 0);
            drawBall(c, ball, cx, ground - w*0.3f, w*0.15f, now, p);
            Bitmap h = Assets.get("fx_heart_s");
            if (h != null) {
                tmpR.set(cx + w*0.3f, ground - w*0.62f, cx + w*0.3f + w*0.12f, ground - w*0.5f);
                // The heart fades out over the last 0.4 s: at t = 6.2 the alpha is (0.2 / 0.4) ×
                // 200 = 100.
                p.setAlpha((int)(clamp01((6.4f - t) / 0.4f) * 200));
                c.drawBitmap(h, null, tmpR, p); p.setAlpha(255);
            }
            if (t > 6.4f) endAction();
        }
    }
    /**
     * Draws the ball centred on (cx, cy), spinning and squashing.
     */
    static void drawBall(Canvas c, Bitmap b, float cx, float cy, float d, long now, Paint p) {
        if (b == null) return;
        // Flattens the ball by up to 12% during the positive half of a sine wave, about every 0.57
        // s.
        float squash = 1f - Math.max(0, (float)Math.sin(now/90.0)) * 0.12f;
        // Turns 360° every 4.32 s (12 ms per degree).
        c.save(); c.rotate((now / 12f) % 360, cx, cy);
        tmpR.set(cx - d/2, cy - d*squash/2, cx + d/2, cy + d*squash/2);
        c.drawBitmap(b, null, tmpR, p); c.restore();
    }

    // ===================== ТЫКНУТЬ-ЩЕЛЬБАН =====================
    static void drawPoke(Canvas c, long now, float t, PetSkin sk, float s, Paint p, Paint tp) {
        float cx = stage.centerX(), ground = stage.bottom, w = stage.width();
        // Sprite timeline: frames 1–3 until 0.78 s, frame 4 with a rub until 2.1 s, then a
        // crossfade to a pet frame until 2.6 s.
        if (Assets.get(actAsset("poke", 1)) != null) {
            // покадровая анимация из спрайтов
            if (t < 0.22f) frame(c, p, actAsset("poke", 1), cx, ground, w, 0, 255);
            else if (t < 0.5f) frame(c, p, actAsset("poke", 2), cx, ground, w, 0, 255);
            else if (t < 0.78f) frame(c, p, actAsset("poke", 3), cx, ground, w, 0, 255);
            else if (t < 2.1f) {
                // Bump sound once, on the first frame past 0.78 s.
                if (!pokeHit) { pokeHit = true; SoundFX.bump(); }
                // Narrows frame 4 by up to 5% in 0.25 s pulses; at t = 0.905 the sine is 1, giving
                // w × 0.95.
                float rub = 1f - Math.max(0, (float)Math.sin((t - 0.78f) / 0.25f * Math.PI)) * 0.05f;
                frame(c, p, actAsset("poke", 4), cx, ground, w * rub, 0, 255);
                // надпись «ШЛЁП!» уменьшается и гаснет
                if (t > 0.92f && t < 1.7f) {
                    // Seconds left before the caption ends; the text shrinks from 22·s toward 15·s
                    // and fades during its last 0.5 s.
                    float a = 1.7f - t;
                    UiButton.cartoonText(c, tp, "ШЛЁП!", cx + w*0.34f, ground - w*0.58f,
                            (15 + clamp01(a / 0.78f)*7) * s, 2.5f * s, 90 * s, Paint.Align.CENTER, true, clamp01(a / 0.5f));
                }
            } else if (t < 2.6f) {
                // Over 0.5 s frame 4 fades out while the pet frame fades in via the shared paint
                // alpha.
                float k = clamp01((t - 2.1f) / 0.5f);
                frame(c, p, actAsset("poke", 4), cx, ground, w, 0, (int)((1 - k) * 255));
                p.setAlpha((int)(k * 255));
                pet(c, p, sk.e(3), cx, ground, w, 0, 1, 0);
                p.setAlpha(255);
            }
            // 2.6 s in total for both branches.
            if (t > 2.6f) endAction();
            return;
        }
        // Without poke sprites the pet frame is transformed instead: hop, fall over, daze, recover
        // and settle.
        String frType = sk.e(1);
        float angle = 0, dy = 0, squash = 1;
        if (t < 0.25f) {       // подпрыгивает
            frType = sk.e(2);
            // Rises 60·s per second, reaching 15·s at 0.25 s.
            dy = -t * 60 * s;
        } else if (t < 0.65f) { // заваливается набок
            float k = (t - 0.25f) / 0.4f;
            // Tilt grows quadratically to −82°: halfway (k = 0.5) it is −20.5°.
            angle = -82 * k * k;
            squash = 1 - k * 0.2f;
            frType = sk.e(2);
        } else if (t < 1.6f) { // в шоке, круги перед глазами
            frType = sk.e(5);
            angle = -82; squash = 0.8f;
            // Stars circle just left of the fallen pet while it lies still.
            drawDizzy(c, cx - w*0.25f, ground - w*0.16f, w*0.34f, now, p);
        } else if (t < 2.2f) { // приходит в себя
            // Runs the fall backwards over 0.6 s, k going from 1 to 0.
            float k = 1 - (t - 1.6f) / 0.6f;
            angle = -82 * k * k; squash = 0.8f + (1-k) * 0.2f;
            frType = sk.e(5);
        } else {               // успокоилась
            frType = sk.e(3);
        }
        pet(c, p, frType, cx, ground, w, angle, squash, dy);
        // Ends at 2.6 s, the same length as the sprite version.
        if (t > 2.6f) endAction();
    }
    /**
     * Three stars orbit (cx, cy) on a flattened ellipse.
     */
    static void drawDizzy(Canvas c, float cx, float cy, float r, long now, Paint p) {
        Bitmap st = Assets.get("particle_star"); if (st == null) return;
        float d = r * 0.22f;
        for (int i = 0; i < 3; i++) {
            // The stars sit 2.094 rad (120°) apart and orbit once about every 2.5 s.
            double ang = now / 400f + i * 2.094f;
            // Vertical radius is 40% of the horizontal one, giving the flat orbit.
            float sx = cx + (float)Math.cos(ang) * r, sy = cy + (float)Math.sin(ang) * r * 0.4f;
            tmpR.set(sx - d/2, sy - d/2, sx + d/2, sy + d/2);
            c.drawBitmap(st, null, tmpR, p);
        }
    }

    // ===================== ГОРШОЧЕК =====================
    static void drawPotty(Canvas c, long now, float t, PetSkin sk, float s, Paint p, Paint tp) {
        float cx = stage.centerX(), ground = stage.bottom, w = stage.width();
        // Sprite timeline: runs off (0–0.9 s), returns mirrored (0.9–1.9), sits (1.9–5.4), leaves
        // (5.4–6.4), returns (6.4–7.3) and rests with particles until 8.8 s.
        if (Assets.get(actAsset("potty", 1)) != null) {
            // покадровая анимация из спрайтов: убегает, возвращается, сидит, уходит, возвращается довольной
            float off = w * 2.6f;   // смещение за край сцены
            // Small hop bouncing every ~0.28 s while walking.
            float hop = Math.abs((float) Math.sin(now / 90.0)) * 5 * s;
            // k² makes the exit accelerate off to the right.
            if (t < 0.9f) {
                float k = clamp01(t / 0.9f);
                pet(c, p, sk.e(2), cx + off*k*k, ground, w, (float)Math.sin(now/60.0)*6, 1f, -hop);
            } else if (t < 1.9f) {
                float k = clamp01((t - 0.9f) / 1.0f);
                // Slides back from off-stage with an easeOutBack overshoot past the centre.
                float x = cx + off * (1 - easeOutBack(k));
                // Fades in over the first 15% of the return so it does not pop in at the edge.
                frameF(c, p, actAsset("potty", 2), x, ground, w, hop, k < 0.15f ? (int)(k / 0.15f * 255) : 255);
            } else if (t < 2.6f) {
                frame(c, p, actAsset("potty", 1), cx, ground, w, 0, 255);
            } else if (t < 5.4f) {
                float bob = (float) Math.sin(now / 420.0) * 2 * s;
                frame(c, p, actAsset("potty", 3), cx, ground, w, bob, 255);
            } else if (t < 6.4f) {
                float k = clamp01((t - 5.4f) / 1.0f);
                // Fades out over the last 15%: k = 0.925 gives (1 − 0.5) × 255 ≈ 127.
                int a = k > 0.85f ? (int)((1 - (k - 0.85f) / 0.15f) * 255) : 255;
                frame(c, p, actAsset("potty", 2), cx + off*k*k, ground, w, hop, a);
            } else if (t < 7.3f) {
                float k = clamp01((t - 6.4f) / 0.9f);
                // The pet itself walks back in with the same overshoot.
                pet(c, p, sk.e(3), cx + off * (1 - easeOutBack(k)), ground, w, (float)Math.sin(now/60.0)*6, 1f, -hop);
            } else {
                // One particle burst and win sound on arrival.
                if (partsUntil < 0) { spawnParts(cx, stage.top + stage.height()*0.2f, now); SoundFX.win(); }
                drawParts(c, now, s, p);
                float rest = Math.abs((float) Math.sin(now / 140.0)) * 8 * s;
                frame(c, p, actAsset("potty", 4), cx, ground, w, rest, 255);
            }
            // Records the potty visit only after the full 8.8 s scene, not when it is bought.
            if (t > 8.8f) { Settings.markPotty(); Achievements.checkPet(); endAction(); }
            return;
        }
        // Without potty sprites the pet and a separate pot bitmap are animated instead.
        Bitmap pot = Assets.get("potty");
        // Фаза 1: уходит за правый край
        float potSize = w * 0.38f;
        // Leaves to the right, accelerating with k².
        if (t < 0.8f) {
            float k = clamp01(t / 0.8f);
            float kk = k * k;
            // Distance to leave the stage: one stage width plus 60·s.
            float entryX = w + 60*s;
            pet(c, p, sk.e(1), cx + entryX * kk, ground, w, (float)Math.sin(now/60.0)*8, 1f, 0);
        } else if (t < 1.7f) {
            // возвращается с горшком к центру
            float k = clamp01((t - 0.8f) / 0.9f);
            float px = cx + w + 60*s;
            // Comes back from the same point with overshoot.
            float lanePos = cx + (px - cx) * (1 - easeOutBack(k));
            pet(c, p, sk.e(1), lanePos, ground, w, (float)Math.sin(now/60.0)*8, 1f, 0);
            // Pot carried beside the pet, offset 0.30 w right and raised 0.34 w.
            drawPot(c, pot, lanePos + w*0.30f, ground - w*0.34f, potSize, p);
        } else if (t < 2.2f) {
            // садится на горшок
            float k = clamp01((t - 1.7f) / 0.5f);
            // Sinks 10% onto the pot over 0.5 s.
            pet(c, p, sk.e(5), cx, ground - k*w*0.1f, w*(1-k*0.1f), 0, 1-k*0.1f, 0);
            drawPot(c, pot, cx, ground - k*w*0.06f, potSize, p);
        } else {
            // сидит за шторкой; после 5.4 с радуется, а горшок исчезает
            pet(c, p, sk.e(5), cx, ground - 0.1f*w, w*0.9f, 0, 0.9f, 0);
            // Curtain closes over 2.2–2.7 s, stays shut, opens over 4.9–5.4 s; at t = 5.15 it is
            // min(1, 0.5) = 0.5.
            float pulse = Math.min(clamp01((t - 2.2f) / 0.5f), 1f - clamp01((t - 4.9f) / 0.5f));
            float potY = ground - 0.06f*w;
            drawPot(c, pot, cx, potY, potSize, p);
            // After 5.4 s the pet cheers on top of its seated image while the pot fades.
            if (t > 5.4f) {
                if (partsUntil < 0) { spawnParts(cx, stage.top, now); SoundFX.win(); }
                drawParts(c, now, s, p);
                long rc = (now / 110) % 3;
                String fr = rc == 0 ? sk.c(1) : (rc == 1 ? sk.e(6) : sk.c(2));
                pet(c, p, fr, cx, ground, w, (float)Math.sin(now/150.0)*5, 1f, -Math.abs((float)Math.sin(now/130.0))*8*s);
                // The pot fades over 0.6 s: at t = 5.7 its alpha is 0.5 × 255.
                float ka = clamp01(1f - (t - 5.4f) / 0.6f);
                p.setAlpha((int)(ka * 255)); drawPot(c, pot, cx, potY, potSize, p); p.setAlpha(255);
            }
            // Drawn last so the curtain covers both pet and pot.
            if (pulse > 0.01f) drawCurtain(c, stage, pulse, s);
        }
        // This version ends at 6.6 s.
        if (t > 6.6f) { Settings.markPotty(); Achievements.checkPet(); endAction(); }
    }
    /**
     * Draws the pot bottom-centred at (cx, ground), keeping its aspect ratio.
     */
    static void drawPot(Canvas c, Bitmap pot, float cx, float ground, float w, Paint p) {
        if (pot == null) return;
        float h = w * pot.getHeight() / pot.getWidth();
        tmpR.set(cx - w/2, ground - h, cx + w/2, ground);
        c.drawBitmap(pot, null, tmpR, p);
    }
    /** Шторка: карниз сверху и две створки, сдвинутые к центру на долю k. */
    static void drawCurtain(Canvas c, RectF st, float k, float s) {
        pf.setStyle(Paint.Style.FILL);
        pf.setColor(0xFF8A5A24);
        // Rod spanning the stage plus 6·s on each side, above its top edge.
        c.drawRoundRect(st.left - 6*s, st.top - 11*s, st.right + 6*s, st.top - 2*s, 5*s, 5*s, pf);
        // Each panel starts 10·s outside the stage and grows by up to half its width plus 10·s, so
        // at k = 1 both edges meet exactly at the centre (for width 100 and s = 1: 60-wide panels
        // ending at the centre).
        float half = st.width() / 2, sw = half + 10*s, slide = k * sw;
        panel(c, st.left - 10*s, st.top - 2*s, st.left - 10*s + slide, st.bottom, s);
        panel(c, st.right + 10*s - slide, st.top - 2*s, st.right + 10*s, st.bottom, s);
    }
    static void panel(Canvas c, float l, float t, float r, float b, float s) {
        // Skips panels under 2 px wide, so an almost open curtain draws nothing.
        if (r - l < 2) return;
        pf.setStyle(Paint.Style.FILL);
        pf.setColor(0xFFE2574B);
        c.drawRoundRect(l, t, r, b, 6*s, 6*s, pf);
        pf.setColor(0x2E8A5A24);   // полоски
        // Vertical stripes every 16·s, kept 3·s clear of the right edge.
        for (float x = l + 8*s; x < r - 3*s; x += 16*s) c.drawRect(x, t + 2*s, x + 4*s, b - 2*s, pf);
        pf.setColor(0xCCFFF6E8);   // горошины
        // Dots in rows 18·s apart; odd rows shift by 9·s to stagger them.
        for (float y = t + 10*s, row = 0; y < b - 6*s; y += 18*s, row++)
            for (float x = l + 9*s + (row % 2) * 9*s; x < r - 5*s; x += 18*s) c.drawCircle(x, y, 2.6f*s, pf);
        pf.setStyle(Paint.Style.STROKE);   // контур
        pf.setStrokeWidth(2.5f * s);
        pf.setColor(0xFF8A5A24);
        // Outline drawn last over the fill and pattern; the style goes back to FILL for the next
        // user of pf.
        c.drawRoundRect(l, t, r, b, 6*s, 6*s, pf);
        pf.setStyle(Paint.Style.FILL);
    }

    // ===================== СОН =====================
    static void drawSleep(Canvas c, long now, float t, PetSkin sk, float s, Paint p, Paint tp) {
        float cx = stage.centerX(), ground = stage.bottom, w = stage.width();
        // Sleep never calls endAction: it loops until wake changes the state on a tap.
        if (Assets.get(actAsset("sleep", 1)) != null) {
            // засыпает по кадрам, потом спит, пока её не разбудят
            float breathe = (float) Math.sin(now / 500.0) * 2 * s;
            // Falls asleep in stages: frame 1 (0–1.1 s), crossfade to frame 2 (1.1–1.7), crossfade
            // to frame 3 (1.7–2.3), then steady sleep.
            if (t < 1.1f) {
                frame(c, p, actAsset("sleep", 1), cx, ground, w*1.15f, breathe, 255);
            } else if (t < 1.7f) {
                float k = clamp01((t - 1.1f) / 0.6f);
                frame(c, p, actAsset("sleep", 1), cx, ground, w*1.15f, 0, (int)((1-k)*255));
                // Frame 2 sinks 6% of the drawing width as it fades in.
                frame(c, p, actAsset("sleep", 2), cx, ground - k * w*1.15f*0.06f, w*1.15f, 0, (int)(k*255));
            } else if (t < 2.3f) {
                float k = clamp01((t - 1.7f) / 0.6f);
                frame(c, p, actAsset("sleep", 2), cx, ground, w*1.15f, 0, (int)((1-k)*255));
                frame(c, p, actAsset("sleep", 3), cx, ground, w*1.15f, 0, (int)(k*255));
            } else {
                // спит; храп (4) мигает редко
                float snore = clamp01(((float)Math.sin(now / 2600.0) - 0.5f) / 0.5f);
                float chest = (float) Math.sin(now / 700.0) * 1.5f * s;
                // Steady sleep: frame 3 breathes slowly, with frame 4 blended on top.
                frame(c, p, actAsset("sleep", 3), cx, ground, w*1.15f, chest, 255);
                // The snore weight is nonzero only while the sine exceeds 0.5, a third of each
                // ~16.3 s cycle (about 5.4 s).
                if (snore > 0.01f) frame(c, p, actAsset("sleep", 4), cx, ground, w*1.15f, chest, (int)(snore*255));
                // Zs start to the right of the head at 0.26 and 0.5 of the drawing width.
                drawZs(c, now, cx + w*1.15f*0.26f, ground - w*1.15f*0.5f, s, tp);
            }
            // Moon appears from 1.6 s, growing and fading in over 0.6 s.
            Bitmap cookie2 = Assets.get("moon_cookie");   // луна в левом верхнем углу сцены
            if (cookie2 != null && t > 1.6f) {
                float k2 = clamp01((t - 1.6f) / 0.6f);
                float hh2 = w*0.24f * k2;
                // A square of side hh2 anchored near the top-left corner, poking above the stage
                // top by a quarter of its size.
                tmpR.set(stage.left + 0.1f*hh2, stage.top - 0.25f*hh2, stage.left + 1.1f*hh2, stage.top + 0.75f*hh2);
                p.setAlpha((int)(k2 * 235));
                c.drawBitmap(cookie2, null, tmpR, p); p.setAlpha(255);
            }
            return;
        }
        // Without sleep sprites the pet tips over between 0.6 and 1.4 s, reaching −74° with
        // overshoot.
        float k = clamp01((t - 0.6f) / 0.8f);
        float angle = -74 * easeOutBack(k);
        // Vertical breathing of ±3.5% at a ~4.4 s period.
        float breathe = (float)Math.sin(now/700.0) * 0.035f + 1f;
        pet(c, p, sk.e(t < 0.6f ? 5 : 6), cx, ground, w, angle, breathe, 0);
        // Blanket and Zs only once the tilt has finished.
        if (k >= 1f) {
            float blanket = clamp01((t - 1.4f) / 0.5f);
            drawBlanket(c, stage, blanket, s);
            drawZs(c, now, cx + w*0.22f, ground - w*0.42f, s, tp);
        }
        // луна проявляется и растёт у левого верхнего угла
        Bitmap cookie = Assets.get("moon_cookie");
        // k > 0.5 holds from t = 1.0 s, but ck stays 0 until 1.2 s, so the moon grows between 1.2
        // and 1.8 s.
        if (cookie != null && k > 0.5f) {
            float ck = clamp01((t - 1.2f) / 0.6f);
            float h = w * 0.24f * ck;
            tmpR.set(stage.left + 0.1f*h, stage.top - 0.25f*h, stage.left + 1.1f*h, stage.top + 0.75f*h);
            p.setAlpha((int)(ck * 235));
            c.drawBitmap(cookie, null, tmpR, p); p.setAlpha(255);
        }
    }
    /**
     * Blanket rising from the stage bottom to 52% of its height as k goes to 1; nothing is drawn
     * below k = 0.01.
     */
    static void drawBlanket(Canvas c, RectF r, float k, float s) {
        if (k <= 0.01f) return;
        // одеяло поднимается от нижнего края сцены на долю k
        float bh = r.height() * 0.52f * k;
        // Covers the left 66% of the stage and extends 4·s past its bottom-left corner.
        tmpR.set(r.left - 4*s, r.bottom - bh, r.left + r.width()*0.66f, r.bottom + 4*s);
        pf.setStyle(Paint.Style.FILL);
        pf.setColor(0xFFE8B04B);
        c.drawRoundRect(tmpR, 9*s, 9*s, pf);
        pf.setColor(0xCCFFF6E8);
        // Staggered rows of dots, 16·s apart, shifted 8·s on odd rows.
        for (float y = tmpR.top + 9*s, row = 0; y < tmpR.bottom - 5*s; y += 16*s, row++)
            for (float x = tmpR.left + 8*s + (row % 2) * 8*s; x < tmpR.right - 5*s; x += 16*s)
                c.drawCircle(x, y, 2.4f*s, pf);
        pf.setStyle(Paint.Style.STROKE);
        pf.setStrokeWidth(2.2f * s);
        pf.setColor(0xFF8A5A24);
        c.drawRoundRect(tmpR, 9*s, 9*s, pf);
        pf.setStyle(Paint.Style.FILL);
    }
    /**
     * Three letters drifting up and right in a staggered loop.
     */
    static void drawZs(Canvas c, long now, float cx, float cy, float s, Paint tp) {
        // Time since the state began in units of 0.9 s; each letter lags the previous one by one
        // unit.
        float base = (now - stateAt) / 900f;
        for (int i = 0; i < 3; i++) {
            // Six-unit cycle (5.4 s) with a visible window of 2.67 units; at base = 7.5, letter 0
            // has ph 1.5 and letter 1 has 0.5, while letter 2 has 5.5 and is hidden.
            float ph = (base - i) % 6f;
            if (ph < 0) ph += 6f;
            // Negative values early in the scene wrap to the end of the cycle and stay hidden,
            // e.g. 0.3 − 2 → 4.3.
            if (ph > 2.67f) continue;
            float k = ph / 2.67f;
            // Fades in over the first 12% of the rise and out over its last 35%.
            float alpha = k < 0.12f ? k / 0.12f : clamp01((1 - k) / 0.35f);
            UiButton.cartoonText(c, tp, i == 0 ? "z" : "Z",
                    cx + k*18*s + i*3*s, cy - k*30*s - i*4*s,
                    (10 + k*12) * s, 2f*s, 40*s, Paint.Align.LEFT, true, alpha);
        }
    }

    // ===================== ПРОБУЖДЕНИЕ =====================
    static void drawWake(Canvas c, long now, float t, PetSkin sk, float s, Paint p, Paint tp) {
        // Wake-up scene entered from wake; it ends and returns to NONE.
        float cx = stage.centerX(), ground = stage.bottom, w = stage.width();
        // Chooses the sprite version when the skin has sleep frame 3.
        if (Assets.get(actAsset("sleep", 3)) != null) {
            // спящий кадр гаснет, питомец подпрыгивает
            if (t < 0.45f) {
                float k = clamp01(t / 0.45f);
                // Frame 4 fades out over 0.45 s while the pet frame fades in through the shared
                // alpha.
                frame(c, p, actAsset("sleep", 4), cx, ground, w*1.15f, 0, (int)((1-k)*255));
                // One half-sine hop up to 14·s high.
                float lift = (float) Math.sin(k * Math.PI) * 14 * s;
                p.setAlpha((int)(k * 255));
                pet(c, p, sk.e(2), cx, ground, w, 0, 1, -lift);
                p.setAlpha(255);
            } else if (t < 1.2f) {
                pet(c, p, sk.e(3), cx, ground, w, (float)Math.sin(now/140.0)*4, 1f, 0);
            }
            // Sprite version lasts 1.2 s.
            if (t > 1.2f) endAction();
            return;
        }
        // Reverses the sleep tilt from −74° to upright over 0.9 s.
        float k = clamp01(t / 0.9f);
        float angle = -74 * (1 - easeOutBack(k));
        // Stretches vertically by up to 22% at the midpoint of the rise.
        float stretch = (float)Math.sin(k*Math.PI) * 0.22f + 1f;
        if (t <= 0.9f) pet(c, p, t < 0.6f ? sk.e(2) : sk.e(3), cx, ground, w, angle, stretch, 0);
        if (t > 0.9f && t < 1.5f) {
            pet(c, p, sk.e(3), cx, ground, w, (float)Math.sin(now/140.0)*4, 1f, 0);
        }
        // This version lasts 1.5 s.
        if (t > 1.5f) endAction();
    }

    // ===================== ПЛАНШЕТ =====================
    static void drawTabletScene(Canvas c, long now, float t, PetSkin sk, float s, Paint p, Paint tp) {
        // Idle scene started by tickIdle: the pet reads a tablet for 12.4 s.
        float cx = stage.centerX(), ground = stage.bottom, w = stage.width();
        // Tablet is 0.62 of the stage width with a 0.78 height-to-width ratio.
        float tw = w*0.62f, th = tw*0.78f;
        float pop = clamp01(t / 0.7f);
        // Slides in from 30·s right and 20·s lower over 0.7 s, with overshoot.
        float tx = cx + 30*s*(1 - easeOutBack(pop));
        float ty = ground - w*0.52f + (1-pop)*20*s;
        // Heart windows repeat every 4 s for 0.6 s before 11 s, which gives two: 3.5–4.1 s and
        // 7.5–8.1 s.
        boolean heart = t > 3.5f && t < 11.0f && (t - 3.5f) % 4.0f < 0.6f;
        // Sways ±3° between 0.7 and 11.5 s; the pet tilts at 40% of that.
        float sway = t > 0.7f && t < 11.5f ? (float)Math.sin(now/650.0) * 3 : 0;
        // One skin frame while the tablet arrives, another while reading, a third from 11 s.
        String frm = t < 0.7f ? sk.e(1) : sk.e(t < 11.0f ? 2 : 5);
        // Pet shrinks by 4% during each heart window.
        pet(c, p, frm, cx, ground, w * (heart ? 0.96f : 1.0f), sway * 0.4f, 1f, 0);
        // планшет перед питомцем, в конце сцены гаснет
        if (t > 11.8f) p.setAlpha((int)(255 * clamp01(1 - (t - 11.8f) / 0.6f)));
        // drawTablet copies p's alpha onto its own paint, so the fade after 11.8 s reaches the
        // case, screen and outline.
        drawTablet(c, tx, ty, tw, th, sway, s, p);
        if (t > 11.8f) p.setAlpha(255);
        if (heart) {
            Bitmap hrt = Assets.get("fx_heart_s");
            if (hrt != null) {
                float hh = 0.13f * w;
                tmpR.set(cx + w*0.32f, ty - th*0.9f, cx + w*0.32f + hh, ty - th*0.9f + hh);
                c.drawBitmap(hrt, null, tmpR, p);
            }
        }
        // Records the tablet scene and schedules the next idle events only at its natural end.
        if (t > 12.4f) { Settings.markTablet(); Achievements.checkPet(); endAction(); }
    }
    /**
     * Tablet centred on (cx, cy) and rotated by angle; widths below 2 draw nothing.
     */
    static void drawTablet(Canvas c, float cx, float cy, float w, float h, float angle, float s, Paint p) {
        if (w < 2) return;
        c.save(); c.rotate(angle, cx, cy);
        pf.setStyle(Paint.Style.FILL);
        // setColor also sets the alpha, so the alpha from p is applied after each color.
        pf.setColor(0xFF5A3A1A); pf.setAlpha(p.getAlpha());   // чехол
        c.drawRoundRect(cx - w/2, cy - h/2, cx + w/2, cy + h/2, w*0.12f, w*0.12f, pf);
        pf.setColor(0xFFE8B04B); pf.setAlpha(p.getAlpha());   // экран
        c.drawRoundRect(cx - w/2 + 3*s, cy - h/2 + 3*s, cx + w/2 - 3*s, cy + h/2 - 3*s, w*0.1f, w*0.1f, pf);
        // Centred bitmap 52% of the tablet height, drawn with p's alpha.
        Bitmap vk = Assets.get("vk_logo");
        if (vk != null) {
            float d = h * 0.52f;
            tmpR.set(cx - d/2, cy - d/2, cx + d/2, cy + d/2);
            c.drawBitmap(vk, null, tmpR, p);
        }
        pf.setStyle(Paint.Style.STROKE);
        pf.setStrokeWidth(2.5f * s);
        pf.setColor(0xFF3A2410); pf.setAlpha(p.getAlpha());
        c.drawRoundRect(cx - w/2, cy - h/2, cx + w/2, cy + h/2, w*0.12f, w*0.12f, pf);
        pf.setStyle(Paint.Style.FILL);
        c.restore();
    }

    // ===================== ИСПУГ =====================
    static void drawStartle(Canvas c, long now, float t, PetSkin sk, float s, Paint p, Paint tp) {
        // Startle scene from a tap during the tablet: one hop of up to 16·s in 0.3 s.
        float cx = stage.centerX(), ground = stage.bottom, w = stage.width();
        float jump = t < 0.3f ? (float)Math.sin(t / 0.3f * Math.PI) * 16 * s : 0;
        pet(c, p, sk.e(2), cx, ground, w, 0, 1f, -jump);
        // Switches straight to the menu after 0.9 s, with its pop-in timed from now.
        if (t > 0.9f) { state = MENU; stateAt = now; }   // после испуга открывается меню
    }

    // ===================== ЧАСТИЦЫ =====================
    static final int NP = 26;
    /**
     * Pool of 26 particles: positions, velocities, rotations, and a sprite choice in PS.
     */
    static final float[] PX = new float[NP], PY = new float[NP], PVX = new float[NP], PVY = new float[NP], PR = new float[NP];
    static final int[] PS = new int[NP];
    /**
     * partsUntil is the burst's end time, with -1 meaning not spawned in this scene; partsLast is
     * the previous update time.
     */
    static long partsUntil = -1, partsLast = -1;
    /**
     * Respawns every particle at (cx, cy), so a new burst replaces any old one.
     */
    static void spawnParts(float cx, float cy, long now) {
        for (int i = 0; i < NP; i++) {
            double ang = Math.random() * Math.PI * 2;
            // Speed between 130 and 390 px/s in a random direction.
            float sp = 130 + (float)Math.random() * 260;
            PX[i] = cx; PY[i] = cy;
            // Upward bias of 300 px/s: a particle aimed sideways at 200 px/s starts at (±200,
            // −300); one aimed straight down at full speed still falls at only 90 px/s.
            PVX[i] = (float)Math.cos(ang) * sp; PVY[i] = (float)Math.sin(ang) * sp - 300;
            // PS cycles 0, 1, 2, choosing among the three sprites in drawParts.
            PR[i] = (float)Math.random() * 360; PS[i] = i % 3;
        }
        // Each burst lives 2.6 s.
        partsUntil = now + 2600; partsLast = now;
    }
    static void drawParts(Canvas c, long now, float s, Paint p) {
        if (partsUntil < 0) return;
        if (now > partsUntil) return;   // stays past, not -1, so the scene does not spawn again
        // The step is capped at 0.05 s, so a stall between frames does not fling particles far.
        float dt = Math.min(0.05f, (now - partsLast) / 1000f); partsLast = now;
        String[] ids = {"particle_star", "particle_bonbon", "fx_heart_s"};
        for (int i = 0; i < NP; i++) {
            // Gravity of 620 px/s²; velocity is updated before position.
            PVY[i] += 620 * dt; PX[i] += PVX[i] * dt; PY[i] += PVY[i] * dt;
            Bitmap b = Assets.get(ids[PS[i]]); if (b == null) continue;
            // Spins each particle from its random start angle at 40° per second.
            c.save(); c.rotate(PR[i] + now/25f, PX[i], PY[i]);
            float d = 11*s;
            tmpR.set(PX[i] - d/2, PY[i] - d/2, PX[i] + d/2, PY[i] + d/2);
            c.drawBitmap(b, null, tmpR, p);
            c.restore();
        }
    }

    // ===================== МЕНЮ =====================
    static void layoutMenu(RectF rect, float s) {
        // Width is 2.6 × the pet width, capped at 172·s.
        float menuW = Math.min(rect.width() * 2.6f, 172 * s);
        float rowH = 34 * s, rowGap = 5 * s;
        // Five rows of 34·s with 5·s gaps plus 8·s padding top and bottom: 206·s in total.
        float menuH = 5 * (rowH + rowGap) + 16 * s - rowGap;
        // Anchored above the pet: bottom 8·s above its top, right edge 6·s past its right.
        float menuBottom = rect.top - 8 * s;
        float menuRight = rect.right + 6 * s;
        float menuLeft = menuRight - menuW;
        float menuTop = menuBottom - menuH;
        menuBox.set(menuLeft, menuTop, menuRight, menuBottom);
        for (int i = 0; i < 5; i++) {
            // Allocates each row rectangle once and reuses it.
            if (menuItems[i] == null) menuItems[i] = new RectF();
            menuItems[i].set(menuBox.left + 8*s, menuBox.top + 8*s + i*(rowH + rowGap),
                    menuBox.right - 8*s, menuBox.top + 8*s + i*(rowH + rowGap) + rowH);
        }
    }

    /** Пузырёк, меню и таймеры простоя; при сбое состояние сбрасывается. */
    static void drawOverlays(Canvas c, long now, RectF rect, float s, Paint p, Paint tp) {
        // Timers advance before drawing, so a bubble or scene started here shows on the same
        // frame.
        try {
            tickIdle(now);
            drawBubble(c, now, rect, s, p, tp);
            drawMenu(c, now, rect, s, p, tp);
        } catch (Throwable e) { state = NONE; }
    }

    /**
     * Draws the menu only in the two menu states.
     */
    static void drawMenu(Canvas c, long now, RectF rect, float s, Paint p, Paint tp) {
        if (state != MENU && state != MENU_FOOD) return;
        // Laid out every frame, so the menu follows the pet rectangle.
        layoutMenu(rect, s);
        // Pops in over 220 ms with overshoot.
        float k = easeOutBack(clamp01((now - stateAt) / 220f));
        c.save();
        // Scales from the bottom centre; 0.02 keeps the scale from being zero on the first frame.
        c.scale(Math.max(0.02f, k), Math.max(0.02f, k), menuBox.centerX(), menuBox.bottom);
        // плашка
        pf.setStyle(Paint.Style.FILL);
        pf.setColor(0x66241708);
        // Shadow offset 3·s right and 5·s down, beneath the panel.
        c.drawRoundRect(menuBox.left + 3*s, menuBox.top + 5*s, menuBox.right + 3*s, menuBox.bottom + 5*s, 14*s, 14*s, pf);
        pf.setColor(0xFFF8F0DC);
        c.drawRoundRect(menuBox, 14*s, 14*s, pf);
        pf.setStyle(Paint.Style.STROKE);
        pf.setStrokeWidth(2.5f * s);
        pf.setColor(0xFFB5793A);
        c.drawRoundRect(menuBox, 14*s, 14*s, pf);
        pf.setStyle(Paint.Style.FILL);
        // хвостик к питомцу
        tailP.reset();
        // Tail from two points on the bottom edge to just below the pet's top centre.
        tailP.moveTo(menuBox.right - 28*s, menuBox.bottom);
        tailP.lineTo(menuBox.right - 12*s, menuBox.bottom);
        tailP.lineTo(rect.centerX() + rect.width()*0.1f, rect.top + 6*s);
        tailP.close();
        pf.setColor(0xFFF8F0DC);
        c.drawPath(tailP, pf);
        // пункты
        boolean food = state == MENU_FOOD;
        // While shakeAt is still -1, the age is huge and no row shakes.
        long shakeAge = now - shakeAt;
        for (int i = 0; i < 5; i++) {
            RectF item = menuItems[i];
            // In the food menu rows 0–3 are dishes and row 4 returns to the main menu.
            String label = food ? (i < 4 ? FOOD_NAME[i] : "Назад") : MENU_LABELS[i];
            // Priced rows: dishes in the food menu, rows 1–4 in the main menu.
            boolean hasCost = food ? i < 4 : i >= 1;
            int cost = food ? (i < 4 ? FOOD_PRICE[i] : 0) : ACT_PRICE[i];
            pf.setStyle(Paint.Style.FILL);
            // The pressed row is drawn darker.
            pf.setColor(pressed == i ? 0x99776E65 : 0x4D776E65);
            c.drawRoundRect(item, item.height()/2f, item.height()/2f, pf);
            // тряска при нехватке средств
            float dx = hasCost && shakeAge >= 0 && shakeAge < 350 && Settings.coins < cost
                    ? (float)Math.sin(shakeAge / 30.0) * 4 * s : 0;
            // The label's width budget leaves 66·s on priced rows for the coin and number.
            UiButton.cartoonText(c, tp, label, item.left + 14*s + dx, item.centerY() + 5*s,
                    13*s, 2.2f*s, item.width() - (hasCost ? 66 : 24)*s, Paint.Align.LEFT, true, 1f);
            if (hasCost) {
                Bitmap coin = Assets.get("coin");
                // цена справа: монетка и число
                tp.setTextSize(12*s);
                String cs = String.valueOf(cost);
                float tw2 = tp.measureText(cs);
                float numR = item.right - 12*s;
                // The number ends 12·s from the right; the 14·s coin sits 4·s before it.
                float coinX = numR - tw2 - 14*s - 4*s;
                if (coin != null) {
                    tmpR.set(coinX, item.centerY() - 14*s/2, coinX + 14*s, item.centerY() + 14*s/2);
                    c.drawBitmap(coin, null, tmpR, p);
                }
                UiButton.smallTextA(c, tp, cs, coinX + 14*s + 4*s, item.centerY()+4.5f*s, 12*s, 44*s, Paint.Align.LEFT, 1f);
            }
        }
        // Undoes the pop-in scale.
        c.restore();
    }

    /**
     * Tests the row rectangles from the last layout; -1 when no row contains the point or none is
     * laid out yet.
     */
    static int hitMenu(float x, float y) {
        for (int i = 0; i < 5; i++) if (menuItems[i] != null && menuItems[i].contains(x, y)) return i;
        return -1;
    }

    // ===================== ПУЗЫРЬКИ-МЫСЛИ =====================
    static void tickIdle(long now) {
        // Idle timers advance only while the pet is idle.
        if (state == NONE) {
            // First tablet is due 20–60 s after the first idle frame, the first bubble 12–20 s
            // after it.
            if (nextTabletAt < 0) nextTabletAt = now + 20000 + (long)(Math.random() * 40000);
            if (nextBubbleAt < 0) nextBubbleAt = now + 12000 + (long)(Math.random() * 8000);
            // A showing bubble delays the tablet scene; start moves the state off NONE, so no
            // bubble is picked this frame.
            if (now >= nextTabletAt && bubbleUntil < 0) {
                // tickIdle sets the next tablet for 60–150 s ahead, though endAction reschedules
                // it when the scene ends.
                nextTabletAt = now + 60000 + (long)(Math.random() * 90000);
                start(TABLET, now);
            }
        }
        // Expired bubbles are cleared whatever the state.
        if (bubbleUntil > 0 && now > bubbleUntil) { bubbleUntil = -1; bubbleText = null; bubbleEmoIdx = -1; }
        // A new bubble appears only when idle, with no bubble showing and its time reached.
        if (state == NONE && bubbleUntil < 0 && now >= nextBubbleAt) pickBubble();
    }
    /**
     * Chooses the bubble from the neediest of four timers, each scaled so that 1 means the need is
     * due.
     */
    static void pickBubble() {
        // Wall-clock time, compared against the Settings timestamps.
        long real = System.currentTimeMillis();
        // Hunger in 20-minute units, 3 if never fed; fed 30 min ago gives 1.5.
        float hunger = Settings.lastFedAt == 0 ? 3f : (real - Settings.lastFedAt) / 1_200_000f;       // 20 мин
        float boredom = Settings.lastPlayedAt == 0 ? 2.5f : (real - Settings.lastPlayedAt) / 1_500_000f;
        float urge = Settings.lastPottyAt == 0 ? 1.5f : (real - Settings.lastPottyAt) / 2_400_000f;    // 40 мин
        float tired = Settings.lastSleptAt == 0 ? 0.6f : (real - Settings.lastSleptAt) / 7_200_000f;   // 2 ч
        String t; int emo;
        // A need shows only at 1 or more, in the order hunger, boredom, potty, sleep; ties go to
        // the earlier one. With hunger 1.5 and boredom 2.0, boredom wins.
        if (hunger >= 1 && hunger >= boredom && hunger >= urge && hunger >= tired) { t = "Покорми меня…"; emo = 5; }
        else if (boredom >= 1 && boredom >= urge && boredom >= tired) { t = "Мне скучно… поиграй со мной!"; emo = 2; }
        else if (urge >= 1 && urge >= tired) { t = "Я хочу пи-пи…"; emo = 5; }
        else if (tired >= 1) { t = "Я хочу спать…"; emo = 2; }
        else { String[] idle = {"Мне скучно!", "Ты где?", "Что нового?"}; t = idle[(int)(Math.random()*idle.length)]; emo = 3; }
        showBubble(t, emo);
        // Next bubble 35–80 s after this one appears.
        nextBubbleAt = SystemClock.uptimeMillis() + 35_000 + (long)(Math.random() * 45_000);
    }
    /**
     * A bubble lasts 4 s; tickIdle clears it afterwards.
     */
    static void showBubble(String text, int emoIdx) {
        bubbleText = text; bubbleEmoIdx = emoIdx;
        bubbleUntil = SystemClock.uptimeMillis() + 4000;
    }
    /** Индекс эмоции текущего пузырька или -1, если пузырька нет. */
    static int bubbleEmo() { return bubbleUntil > 0 && bubbleText != null ? bubbleEmoIdx : -1; }
    /**
     * Draws the bubble as a pill above the pet.
     */
    static void drawBubble(Canvas c, long now, RectF r, float s, Paint p, Paint tp) {
        if (bubbleUntil < 0 || bubbleText == null) return;
        float textSize = 12 * s;
        tp.setTextSize(textSize);
        // Fits the text plus 26·s of padding, capped at 3.6 × the pet width.
        float w = Math.min(tp.measureText(bubbleText) + 26 * s, r.width() * 3.6f);
        float h = 30 * s;
        // Right edge 8·s inside the pet's, bottom 26·s above its top.
        float bubbleRight = r.right - 8 * s;
        float bubbleBottom = r.top - 26 * s;
        bubbleR.set(bubbleRight - w, bubbleBottom - h, bubbleRight, bubbleBottom);
        pf.setStyle(Paint.Style.FILL);
        pf.setColor(0x66241708);
        c.drawRoundRect(bubbleR.left + 2*s, bubbleR.top + 4*s, bubbleR.right + 2*s, bubbleR.bottom + 4*s, h/2, h/2, pf);
        pf.setColor(0xFFF8F0DC);
        c.drawRoundRect(bubbleR, h/2, h/2, pf);
        pf.setStyle(Paint.Style.STROKE);
        pf.setStrokeWidth(2 * s);
        pf.setColor(0xFFB5793A);
        c.drawRoundRect(bubbleR, h/2, h/2, pf);
        pf.setStyle(Paint.Style.FILL);
        // Text is limited to the bubble width minus 14·s.
        UiButton.smallTextA(c, tp, bubbleText, bubbleR.centerX(), bubbleR.centerY() + 4.5f * s,
                textSize, w - 14 * s, Paint.Align.CENTER, 1f);
    }
    /**
     * Uses the rectangle from the last draw, so a bubble not yet drawn cannot be hit.
     */
    static boolean bubbleHit(float x, float y) { return bubbleUntil > 0 && bubbleText != null && bubbleR.contains(x, y); }

    // ===================== ТАПЫ =====================
    /** Возвращает true, если тап обработан питомцем или его меню. */
    static boolean onTouch(Activity a, MotionEvent e, float x, float y, RectF r, float s) {
        // A failure drops the state to NONE and leaves the touch unhandled.
        try { return onTouchCore(a, e, x, y, r, s); }
        catch (Throwable err) { state = NONE; return false; }   // при сбое состояние сбрасывается
    }
    static boolean onTouchCore(Activity a, MotionEvent e, float x, float y, RectF r, float s) {
        // Keeps the activity current for toasts triggered by this touch.
        act = a;
        int action = e.getActionMasked();
        // Relays out first so hit tests match the current pet position.
        if (state == MENU || state == MENU_FOOD) {
            layoutMenu(r, s);
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                pressed = hitMenu(x, y);                    // палец над пунктом — пункт горит
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture never fires an item.
                int hit = action == MotionEvent.ACTION_CANCEL ? -1 : hitMenu(x, y);
                // Fires only when the release lands on the row under the finger on the last down
                // or move; a release elsewhere closes the menu, while a cancel leaves it open.
                boolean fire = pressed == hit && hit >= 0;
                pressed = -1;
                if (fire) {
                    SoundFX.click();
                    pick(hit, SystemClock.uptimeMillis());
                } else if (action == MotionEvent.ACTION_UP) closeMenu();
            }
            return true;                                    // любой тап по открытому меню — его
        }
        // While asleep only taps on the pet count; a release on it wakes her.
        if (state == SLEEP) {
            if (action == MotionEvent.ACTION_UP && r.contains(x, y)) wake();
            return r.contains(x, y);                        // во сне тапы только на неё
        }
        // A release on the pet or its bubble interrupts the tablet scene.
        if (state == TABLET) {
            if (action == MotionEvent.ACTION_UP && (r.contains(x, y) || bubbleHit(x, y))) startle();
            return r.contains(x, y);
        }
        // Other scenes ignore taps but still take those on the pet.
        if (busy()) return r.contains(x, y);
        // Idle: releasing on the pet or the bubble opens the menu.
        if (action == MotionEvent.ACTION_UP && (r.contains(x, y) || bubbleHit(x, y))) {
            SoundFX.click();
            state = MENU; stateAt = SystemClock.uptimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Runs the chosen row for the current menu; indexes outside 0–4 do nothing.
     */
    static void pick(int idx, long now) {
        if (state == MENU) {
            if (idx == 0) {
                // Opens the food menu only when the skin has food frames; otherwise it toasts and
                // closes.
                if (canFeed()) { state = MENU_FOOD; stateAt = now; }
                else { toast("Этого питомца научим кушать в одном из следующих обновлений"); closeMenu(); }
            } else if (idx >= 1 && idx <= 4) {
                int cost = ACT_PRICE[idx];
                // Refusals keep the menu open and start the price shake.
                if (Settings.coins < cost) {
                    shakeAt = now;
                    toast("Не хватает монеток!");
                    return;
                }
                // Play and poke are recorded at purchase; potty and sleep are recorded when their
                // scenes finish or on waking.
                Settings.spend(cost);
                if (idx == 1) { start(PLAY, now); Settings.markPlayed(); Achievements.checkPet(); }
                else if (idx == 2) { start(POKE, now); SoundFX.bump(); Settings.markPoked(); Achievements.checkPet(); }
                else if (idx == 3) start(POTTY, now);
                else start(SLEEP, now);
            }
        } else if (state == MENU_FOOD) {
            // "Назад" row returns to the main menu and replays its pop-in.
            if (idx == 4) { state = MENU; stateAt = now; }      // «Назад»
            else if (idx >= 0 && idx < 4) {
                int cost = FOOD_PRICE[idx];
                if (Settings.coins < cost) {
                    shakeAt = now;
                    toast("Не хватает монеток!");
                    return;
                }
                // Price and dish go to Settings.markFed; there is no separate spend call on this
                // path.
                Settings.markFed(idx, cost);
                Achievements.checkPet();
                // foodIdx is set before start, since drawFeed reads it from the first frame.
                foodIdx = idx; start(FEED, now); SoundFX.fizz();
            }
        }
    }

    /**
     * Acts only while asleep; records the sleep and switches to the wake scene.
     */
    static void wake() { if (state != SLEEP) return; Settings.markSlept(); Achievements.checkPet(); state = WAKE; stateAt = SystemClock.uptimeMillis(); SoundFX.click(); }
    /**
     * Acts only during the tablet scene; switches to the startle scene and shows a bubble.
     */
    static void startle() { if (state != TABLET) return; state = STARTLE; stateAt = SystemClock.uptimeMillis();
        showBubble("Ой! Я тут просто… новости читал", 2); }
}
