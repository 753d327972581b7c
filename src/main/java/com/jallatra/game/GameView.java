/*
 * A game of noughts and crosses on a 3x3 board (nine cells, stored in GameLogic) that draws itself
 * in full on every frame and renders the board, the pieces, the win effects, the mascot and the
 * end panel. onDraw computes each animation from uptime stamps such as startAt, placeTime, winAt
 * and endAt, and it requests the next frame at its end, so the view redraws continuously. Every
 * move passes through afterPlace, whatever its source: a touch via tryPlace, the delayed AI
 * runnable, a Bluetooth callback, or the online polling thread via remotePlace. afterPlace starts
 * the animation, detects a win or a draw, runs settleEnd once for coins and stats, and then
 * schedules the AI reply. Callbacks from background threads are posted to the main thread before
 * they touch board state.
 */
package com.jallatra.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameView extends View {
    /**
     * Ratio of board height to board width. onSizeChanged sets the board height to boardW*BOARD_HW
     * and caps boardW at h*0.52/BOARD_HW, so the board is never taller than 0.52 of the view
     * height.
     */
    static final float BOARD_HW = 1.0453f;
    static final int COL_BOARD = 0xFFBBADA0;
    static final int COL_BROWN = 0xFF7A5643;
    static final int COL_CREAM = 0xFFFAF8EF;
    static final int COL_GOLD = 0xFFEDC22E;
    /**
     * Share of the board width taken by the 3x3 grid. GRID_W is the rope thickness as a share of
     * one cell step, used in drawGrid.
     */
    static final float GRID_SIDE = 0.72f;
    static final float GRID_W = 0.15f;
    /**
     * Play modes. In MODE_LOCAL both sides move by touch on this device. In MODE_AI the user is
     * piece 1 and AiPlayer moves as piece 2. MODE_BT and MODE_ONLINE relay moves to a remote peer
     * and judge results against myPiece.
     */
    public static final int MODE_AI = 1;
    public static final int MODE_BT = 2;
    public static final int MODE_LOCAL = 0;
    public static final int MODE_ONLINE = 3;
    /**
     * Durations in milliseconds. The AI reply waits T_AI_DELAY, the win line grows over T_LINE,
     * and the end panel slides in over T_PANEL. The panel buttons react only once endAt+T_PANEL
     * has passed. A placed piece drops and grows over T_PLACE.
     */
    static final long T_AI_DELAY = 700L;
    static final long T_LINE = 450L;
    static final long T_PANEL = 420L;
    static final long T_PLACE = 380L;
    /**
     * Drop colours for the rainbow win effect, handed out in turn by spawnRainbowDrops as i%7.
     */
    static final int[] RAINBOW = new int[]{0xFFE84A4A,0xFFF39C12,0xFFF7D354,0xFF58B19F,0xFF38ADA9,0xFF6A89CC,0xFF9A6DD7};

    /**
     * Clamps a value into [0,1]. It turns elapsed time divided by a duration into animation
     * progress: 190 ms into T_PLACE gives 0.5, and anything past 380 ms gives 1.
     */
    static float clamp01(float v){ return v<0?0:(v>1?1:v); }
    // Cubic ease-OUT: быстрый старт -> мягкое приземление в конце. Подходит для
    // панелей, полос, вспышек, т.е. всего, что просто должно мягко "сесть".
    static float easeOutCubic(float t){ float u = 1f - t; return 1f - u*u*u; }
    // Quad ease-OUT: мягче кубической
    static float easeOutQuad(float t){ float u = 1f - t; return 1f - u*u; }

    // === доска и режим ===
    final int mode;
    /**
     * Null in every mode except MODE_AI. Several checks use ai!=null to mean "this is a game
     * against the computer".
     */
    final AiPlayer ai;        // в режиме ПК
    /**
     * Written by the constructor in Bluetooth mode and by the online network thread, and read on
     * the main thread, hence volatile. In local and AI modes it stays 1, so endResult==myPiece
     * treats an X win as the user's win.
     */
    volatile int myPiece = 1; // в Bluetooth: наш знак (1 — ведущий/первым, 2 — гость)
    /**
     * Screen density factor. Every size given in dp is multiplied by it to get pixels.
     */
    float dp;
    Vibrator vib;

    // === битмапы ===
    Bitmap bg, board, candyX, candyO, burst, star, bonbon;
    Bitmap fxTwinkle, fxBubble, fxBubbleS, fxStream1, fxStream2, fxStream3;
    Bitmap fxHeart, fxHeartS, fxRainbow, fxBulb, fxBulb2;
    Bitmap hi, btnN, btnP, mIdle, mWin, mSad, mThink;
    /**
     * The paints are shared by all drawing code. Each caller that changes alpha puts it back to
     * 255 afterwards, because the next user expects an opaque paint.
     */
    final Paint bmp = new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
    final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint ropeP = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint lineP = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint glowP = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangles reused across drawing calls. fitTmp and most drawing steps write into
     * tmp, so a caller must draw with tmp before anything else overwrites it.
     */
    final RectF tmp = new RectF(), tmpR1 = new RectF(), tmpR2 = new RectF(), tmpR3 = new RectF();
    final Path wob = new Path();
    final GameLogic logic = new GameLogic();
    final Random rnd = new Random();
    /**
     * Confetti and placement puffs (Particle). They are updated, culled and drawn once per frame
     * in onDraw.
     */
    final ArrayList<Particle> parts = new ArrayList<>();

    // === анимационные метрики ===
    long startAt, lastFrame;
    /**
     * bgRect is filled by onSizeChanged so that the background bitmap covers the whole view.
     */
    final RectF bgRect = new RectF();
    final RectF boardRect = new RectF(), mascotRect = new RectF(), panelRect = new RectF();
    /**
     * One rectangle per board cell, indexed row by row like logic.board. They stay null until the
     * first onSizeChanged, which is why cellAt checks for null.
     */
    final RectF[] cells = new RectF[9];
    /**
     * placeTime holds the uptime at which each cell was filled and drives the drop animation; 0
     * shows the piece fully settled. placeTilt holds a random resting tilt in degrees for each
     * cell.
     */
    final long[] placeTime = new long[9];
    final float[] placeTilt = new float[9];
    /**
     * gridStep is the side of one cell in pixels and cellUnit is half of it. Both are set in
     * onSizeChanged.
     */
    float gridL, gridT, gridStep, cellUnit;
    /**
     * Index of the cell under the finger, or -1 when there is none. It only feeds the highlight
     * halo.
     */
    int hover = -1;

    int endResult = 0;       // 0 идёт, 1 X, 2 O, 3 ничья
    /**
     * winAt is the uptime at which the game ended and starts the win line, the win effects and the
     * mascot's jump. endAt is when the result panel starts: winAt+600 after a win, 350 ms after
     * the end in afterPlace for a draw.
     */
    long winAt, endAt;
    /**
     * The three cells of the winning line, from logic.winLine(). Only the first and third entries
     * are used, as the ends of the drawn line and the source point of the effects. It is null
     * before a win and after a restart.
     */
    int[] winLine;
    UiButton btnAgain, btnMenu;
    /**
     * Running tallies shown by drawScore. restart and doBtRematch leave them untouched, so they
     * count across games within this view.
     */
    int scoreX, scoreO, scoreD;

    int aiLevel = 0;

    // === фон победы (FX_* магазина) ===
    final Paint boltCore = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path fxPath = new Path();
    /**
     * A single win-effect particle whose motion and drawing depend on mode. A negative age acts as
     * a start delay: update still advances age, but draw shows nothing and dead keeps the particle
     * until age reaches zero.
     */
    private class FxP {
        /**
         * Mode ids, matching the ones listed in the comment on the mode field below.
         */
        static final int M_TWINKLE=0, M_BUBBLE=1, M_STREAM=2, M_HEART=3, M_RAINBOW=4, M_BULB=5;
        final int mode;       // id анимации (0 искры, 1 пузыри, 2 «струя», 3 сердечки, 4 дождь радуги, 5 гирлянда)
        Bitmap bm; float x, y, vx, vy, rot, vr, size, life, age;
        float fall;
        float sway, swayW, phase; // покачивание + фаза, чтобы не были в унисон
        float ang, angV, rad;
        int color;            // капля радуги
        FxP(int m){ mode=m; }
        /**
         * Advances one particle by d seconds. prev keeps the age before this step so the garland
         * controller can detect when it crosses a spark tick.
         */
        void update(float d){
            float prev=age; age+=d;
            if(mode==M_TWINKLE){ // искра разлетается по прямой
                if(age<0) return;
                x+=vx*d; y+=vy*d; return;
            }
            if(mode==M_BUBBLE){ // уходит вверх, чуть поводит, растёт к концу жизни
                if(age<0) return;
                y+=vy*d; x+=(float)Math.sin(age*swayW+phase)*sway*d*5; return;
            }
            if(mode==M_HEART){ // поднимается к небу покачиваясь, чуть «дышит» и наклоняется
                if(age<0) return;
                y+=vy*d; x+=(float)Math.sin(age*swayW+phase)*sway*d*5;
                rot=(float)Math.sin(age*swayW*0.7f+phase)*14f; return;
            }
            if(mode==M_RAINBOW){ // радужная капля падает из верхней арки на поле
                // Rainbow drops accelerate downward at 260 dp/s² and keep their sideways drift.
                vy+=260f*dp*d; x+=vx*d; y+=vy*d; return;
            }
            if(mode==M_BULB){ // гирлянда: искры по арке вдоль верхней кромки
                // ~3.5 искры в секунду, доли чистого рандома — без заметного паттерна
                if((int)(age*3.5f)!=(int)(prev*3.5f)){
                    // t falls in [0.02,0.98). The y formula cY+sag*4t(1-t) peaks at cY+sag when t
                    // is 0.5, which is the same curve the wire and bulbs use in draw, shifted 26
                    // dp down toward the bulbs.
                    float W=getWidth(), t=clamp01((float)rnd.nextDouble()*0.96f+0.02f);
                    float sag=getHeight()*0.055f, cY=getHeight()*0.10f;
                    float y0=cY+sag*4f*t*(1-t)+26f*dp;
                    addTwinkle(W*t, y0, 8f*dp);
                }
                return;
            }
            // Confetti petals fall under a strong gravity of 1250 dp/s² and spin at vr degrees per
            // second.
            if(mode==M_STREAM){
                vy+=1250f*dp*d; x+=vx*d; y+=vy*d; rot+=vr*d;
            }
        }
        /**
         * A particle is removed once its life has run out. Twinkles, bubbles, hearts and petals
         * are also removed when they leave the view vertically, by more than 60 dp below or 90 dp
         * above.
         */
        boolean dead(){
            if(age>=life) return true;
            if(age<0) return false;
            if(mode==M_RAINBOW||mode==M_BULB) return false; // исчезает по возрасту, не падая
            return y>getHeight()+60*dp || y<-90*dp; // улетевшие за экран убираем
        }
        void draw(Canvas c){
            if(age<0) return;
            // Fade factor k stays at 1 until the last 35% of life and then drops linearly to 0.
            // With life 2 s, age 1.65 gives (2-1.65)/0.7 = 0.5.
            float k=clamp01((life-age)/(life*0.35f));
            if(mode==M_RAINBOW){ // цветная капля
                fill.setColor(color); fill.setAlpha((int)(255*k));
                c.drawCircle(x,y,size/2,fill); fill.setAlpha(255); return;
            }
            if(mode==M_TWINKLE){ // искра: мерцает + «дышит» прямо на месте (ещё расходится в update)
                float tw=0.75f+0.25f*(float)Math.sin(age*22f);    // 0.5..1 -> раз в ~0.3 c
                bmp.setAlpha((int)(255*k*tw));
                // Twinkle size follows the same flicker, so the spark is at 70% size when dimmest
                // and full size when brightest.
                float s=size*(0.7f+tw*0.3f); // дышит: 70%..100%
                tmp.set(x-s,y-s,x+s,y+s); c.drawBitmap(fxTwinkle,null,tmp,bmp); bmp.setAlpha(255); return;
            }
            if(mode==M_BULB){
                // Гирлянда плавно загорается в начале и плавно гаснет к концу жизни.
                float aT=clamp01(age/0.30f), bT=clamp01((life-age)/0.50f), s=aT*bT;
                float W=getWidth(), x0=W*0.04f, x1=W*0.96f, W2=x1-x0;
                float cY=getHeight()*0.10f, sag=getHeight()*0.055f;
                // провод гирлянды — парабола вдоль верхней кромки
                fxPath.reset(); fxPath.moveTo(x0,cY); fxPath.quadTo((x0+x1)/2f,cY+sag*2,x1,cY);
                boltCore.setStrokeWidth(2.5f*dp); boltCore.setColor(0xFF8A6A4A);
                boltCore.setAlpha((int)(s*255)); c.drawPath(fxPath,boltCore); boltCore.setAlpha(255);
                // hot moves to the next bulb every 0.2 s (age*5) and wraps after the ninth, so one
                // lap takes 1.8 s.
                int N=9, hot=(int)(age*5)%N; // одна из лампочек всегда ярче прочих — ползёт вдоль гирлянды
                for(int i=0;i<N;i++){
                    float t=i/(float)(N-1); // от левого конца до правого по арке
                    float px=x0+W2*t, py=cY+sag*4*t*(1-t); // та же парабола, что у искр
                    float r=15f*dp;
                    float x=px, y=py+1.15f*r; // ПОД проводом — лампочка свисает, а не сидит на нём
                    boolean hh=(i==hot);
                    // ореол вокруг яркой лампочки
                    if(hh){ float gr=r*1.5f; fill.setColor(0xFFF7D354); fill.setAlpha((int)(110*s));
                        c.drawCircle(x,y,gr,fill); fill.setAlpha(255); }
                    // Non-highlighted bulbs are drawn at about 35% alpha (90 of 255), and the
                    // highlighted bulb at full alpha over its halo. Even-indexed and odd-indexed
                    // bulbs use different bitmaps.
                    bmp.setAlpha((int)(s*(hh?255:90)));
                    tmp.set(x-r,y-r,x+r,y+r); c.drawBitmap(i%2==0?fxBulb:fxBulb2,null,tmp,bmp); bmp.setAlpha(255);
                }
                return;
            }
            // The remaining modes (bubble, heart, stream, twinkle spawned as plain bitmaps) share
            // this scaled, rotated bitmap path.
            float scale=1f;
            // Bubbles grow 6% per second, then swell quickly in their last 0.18 s, by up to about
            // ×1.4 at death. For example, age 2 with life 2.5 gives 1.12. Hearts grow from 0.8 by
            // 0.35 per second and stop at 1.25.
            if(mode==M_BUBBLE) scale = (age>life-0.18f?(age-(life-0.18f))*2.2f+1f:1f) * (1f + 0.06f*age);
            else if(mode==M_HEART) scale = Math.min(1.25f, 0.8f + age*0.35f); // подрастает с жизнью
            float w=size*scale*2, h=w;
            float bw=bm.getWidth(), bh=bm.getHeight();
            // Keeps the bitmap's aspect ratio by shrinking the shorter side. A 100×200 bitmap in a
            // box of w 40 becomes 20 wide and 40 high.
            if(bh>bw){w=w*bw/bh;} else if(bw>bh){h=w*bh/bw;}
            // Bubbles are capped at about 78% opacity (200 of 255), so they stay see-through even
            // before fading.
            bmp.setAlpha((int)(k*(mode==M_BUBBLE?200f:255f)));
            tmp.set(x-w/2,y-h/2,x+w/2,y+h/2); c.save(); c.rotate(rot,x,y);
            c.drawBitmap(bm,null,tmp,bmp); c.restore(); bmp.setAlpha(255);
        }
    }
    /**
     * Win-effect particles. They are cleared by spawnWinFx, restart and doBtRematch, and updated
     * and drawn in updateWinFx.
     */
    final ArrayList<FxP> fxParts = new ArrayList<>();
    /**
     * fxUntil is the uptime until which the confetti cannons keep firing; 0 means they are idle.
     * fxLastShot rate-limits the volleys and fxLeftCannon alternates the side each volley fires
     * from.
     */
    long fxUntil = 0, fxLastShot = 0; boolean fxLeftCannon = false;

    // === ачивки/монеты (celebrate at game end) ===
    boolean awarded, firstWinX2, firstMoveCenter;
    /**
     * Final coins for this game after the multipliers, shown on the result panel when positive.
     */
    int coinsAward = 0;
    long achAt = -1;             // момент появления плашки ачивки
    int firstMoveIdx = -1;       // куда «X» сходил первым
    int challengeBonus = 0;      // бонус за выполнение вызова дня
    int tourStatus = 0;          // итог серии турнира за эту партию
    float streakMult = 1f;       // множитель монет от серии побед (×1.5 при 3 и ×2 при 5)

    // === турнир: мятч двух чемпионов ===
    boolean tournament;
    String champA, champB; int champMi = -1;   // кого гоним (null — обычная партия)

    // === онлайн-партия: своя доска у двоих, ходы через сервер ===
    volatile String onlineGame;                // id матча на сервере
    /**
     * Shared between the main thread and the online-net thread, hence volatile. searching starts
     * true in every mode, but the readers outside online-only paths test it together with a
     * MODE_ONLINE check.
     */
    volatile boolean onlineRun = true, searching = true;
    /**
     * Skin indices sent by the server for the host. -1 or an index out of range makes boardIdxNow
     * and pieceIdxNow fall back to local settings.
     */
    int matchBoard = -1, matchPiece = -1;      // доска и фишки, выбранные хостом

    // === Bluetooth ===
    boolean myReady, oppReady;   // реванш: кто из нас уже нажал «Ещё раз»

    /**
     * Kept as a single instance so removeCallbacks can cancel exactly the pending AI move before
     * it is re-posted, on restart, and on detach.
     */
    final Runnable aiRunnable = new Runnable() { public void run(){ doAiMove(); }};

    // BT-колбэки приходят из фонового потока — маршалимся в главный
    final BluetoothService.Listener btListener = new BluetoothService.Listener() {
        // Each callback that changes game state posts a Runnable, so remotePlace, toasts and the
        // rematch flags run on the main thread.
        public void onConnected() { }
        public void onMove(final int idx) { post(new Runnable(){ public void run(){ remotePlace(idx); }}); }
        // The opponent's departure shows the given reason and closes the hosting activity with the
        // slide-back transition, but only when the context is an Activity.
        public void onOpponentLeft(final String r) { post(new Runnable(){ public void run(){
            Toast.makeText(getContext(), r, Toast.LENGTH_SHORT).show();
            Context c=getContext();
            if(c instanceof Activity){ Activity a=(Activity)c; a.finish();
                a.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); }
        }});}
        public void onFailed(String why) {}
        // Together with onAgainPressed, whichever side's readiness arrives second starts
        // doBtRematch. If this side has not pressed yet, only a redraw is needed, so endSubtitle
        // can show that the opponent is ready.
        public void onRematch() { post(new Runnable(){ public void run(){
            oppReady=true; if(myReady) doBtRematch(); else postInvalidate(); }}); }
    };

    /**
     * Convenience constructor for a game outside the championship, passing no champion names and
     * index -1.
     */
    public GameView(Context ctx, int mode, int aiLevel, boolean tournament){
        this(ctx, mode, aiLevel, tournament, null, null, -1);
    }
    public GameView(Context ctx, int mode, int aiLevel, boolean tournament,
                    String champA, String champB, int champMi){
        // mode must be stored before boardIdxNow and pieceIdxNow are called below. At this point
        // matchBoard and matchPiece are still -1, so the local skins are loaded and the online
        // thread swaps them once a match is found.
        super(ctx);
        boltCore.setStyle(Paint.Style.STROKE); boltCore.setStrokeCap(Paint.Cap.ROUND);
        this.mode=mode; this.aiLevel=aiLevel; this.tournament=tournament;
        this.champA=champA; this.champB=champB; this.champMi=champMi;
        // The AI is created with the chosen level only in MODE_AI.
        ai = (mode==MODE_AI) ? new AiPlayer(aiLevel) : null;
        if(mode==MODE_BT){
            BluetoothService h = BluetoothService.get();
            // The guest plays piece 2. Every other role plays 1 and moves first.
            myPiece = (h.role==BluetoothService.ROLE_GUEST) ? 2 : 1;
            // Routes this Bluetooth session's events to this view. onDetachedFromWindow clears the
            // listener only if it still points here.
            h.listener = btListener;
        }
        dp = ctx.getResources().getDisplayMetrics().density;
        vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);

        // Assets.load runs before any Assets.get below.
        Assets.load(ctx);
        bg = Assets.get(BackgroundSkin.ALL[Settings.bgIdx].asset);
        board = Assets.get(BoardSkin.ALL[boardIdxNow()].asset);
        PieceSkin ps = PieceSkin.ALL[pieceIdxNow()];
        candyX = Assets.get(ps.xAsset); candyO = Assets.get(ps.oAsset);
        burst = Assets.get("victory_burst");
        star = Assets.get("particle_star");
        bonbon = Assets.get("particle_bonbon");
        fxTwinkle = Assets.get("fx_twinkle");
        fxBubble = Assets.get("fx_bubble");
        fxBubbleS = Assets.get("fx_bubble_s");
        fxStream1 = Assets.get("fx_stream1");
        fxStream2 = Assets.get("fx_stream2");
        fxStream3 = Assets.get("fx_stream3");
        fxHeart = Assets.get("fx_heart2");
        fxHeartS = Assets.get("fx_heart_s");
        fxRainbow = Assets.get("fx_rainbow");
        fxBulb = Assets.get("fx_bulb");
        fxBulb2 = Assets.get("fx_bulb2");
        hi = Assets.get("cell_highlight");
        btnN = Assets.get("btn_normal");
        btnP = Assets.get("btn_pressed");
        // мимика маскота: покой, победа, грусть, раздумье
        mIdle = Assets.get(PetSkin.cur().e(1));
        mWin = Assets.get(PetSkin.cur().e(6));
        mSad = Assets.get(PetSkin.cur().e(4));
        mThink = Assets.get(PetSkin.cur().e(2));
        text.setTypeface(Assets.font);

        lineP.setColor(COL_GOLD); lineP.setStyle(Paint.Style.STROKE); lineP.setStrokeCap(Paint.Cap.ROUND);
        glowP.setColor(0x66EDC22E); glowP.setStyle(Paint.Style.STROKE); glowP.setStrokeCap(Paint.Cap.ROUND);
        stroke.setColor(COL_BOARD); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth(3f);

        // Start of the board's entry animation and of the four-second hint timer in onDraw.
        startAt = SystemClock.uptimeMillis();
        // The online search thread starts last, after every field it might touch has been set up.
        if(mode==MODE_ONLINE) startOnline(); // место за столом ищется по сети
    }

    /**
     * All layout is computed here from the view size, including the cell rectangles and the two
     * panel buttons. Until the first call, cells hold null and btnAgain is null, which the touch
     * and draw code check.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh){
        // фон: cover — масштаб, при котором картинка покрывает весь экран
        float s=Math.max(w/(float)bg.getWidth(), h/(float)bg.getHeight());
        // Cover scale is the larger of the two ratios. A 1000×2000 background on a 1080×1920 view
        // gives s = max(1.08, 0.96) = 1.08, a 1080×2160 image, and a top edge at -120 so the
        // overflow is split evenly.
        float bw=bg.getWidth()*s, bh=bg.getHeight()*s;
        bgRect.set((w-bw)/2, (h-bh)/2, (w+bw)/2, (h+bh)/2);

        // Доска: не шире 0.92 экрана и не выше 0.52 его высоты, верх — на 0.145h.
        float boardW = Math.min(w*0.92f, h*0.52f/BOARD_HW);
        // For a 1080×1920 view, 0.92w = 993.6 and 0.52h/1.0453 ≈ 955.1, so boardW ≈ 955 and the
        // board is about 998 px tall, starting at y = 278.
        float boardTop = h*0.145f;
        boardRect.set((w-boardW)/2, boardTop, (w+boardW)/2, boardTop+boardW*BOARD_HW);

        // сетка — 0.72 от ширины доски, по центру доски
        float gw = boardW*GRID_SIDE;
        // The grid is centred on the board rectangle, not on the screen. With boardW 955, the grid
        // side is about 688, gridStep about 229 and cellUnit about 115.
        float cx = boardRect.centerX();
        gridL = cx - gw/2;
        gridT = boardRect.centerY() - gw/2;
        gridStep = gw/3; cellUnit = gridStep/2;
        // Cell i sits in column i%3 and row i/3. For example, cell 5 is column 2, row 1, centred
        // at gridL+2.5*gridStep and gridT+1.5*gridStep.
        for(int i=0;i<9;i++){
            float cx2 = gridL + gridStep*(0.5f + (i%3));
            float cy2 = gridT + gridStep*(0.5f + (i/3));
            cells[i] = new RectF(cx2-gridStep/2, cy2-gridStep/2, cx2+gridStep/2, cy2+gridStep/2);
        }

        // маскот слева внизу
        float Mw = w*0.23f;
        // The mascot's height follows the idle bitmap's aspect ratio, and its bottom rests at 0.99
        // of the view height. Every face is drawn into this same box.
        float Mh = Mw*(mIdle.getHeight()/(float)mIdle.getWidth());
        mascotRect.set(w*0.03f, h*0.99f-Mh, w*0.03f+Mw, h*0.99f);

        // The panel is 0.84w wide and 0.6 of that tall, centred at 0.42h. Each button is 0.42 of
        // the panel width, with 0.05 side margins, sits 0.06 above the panel bottom, and has a
        // height of its width divided by 2.75.
        float pw = w*0.84f;
        panelRect.set((w-pw)/2, h*0.42f-pw*0.30f, (w+pw)/2, h*0.42f+pw*0.30f);
        float bh2 = (pw*0.42f)/2.75f;
        float by = panelRect.bottom - bh2 - pw*0.06f;
        btnAgain = new UiButton(new RectF(panelRect.left+pw*0.05f, by,
                panelRect.left+pw*0.05f+pw*0.42f, by+bh2), "\u0415\u0449\u0451 \u0440\u0430\u0437", btnN, btnP);
        btnMenu  = new UiButton(new RectF(panelRect.right-pw*0.05f-pw*0.42f, by,
                panelRect.right-pw*0.05f, by+bh2), "\u0412 \u043c\u0435\u043d\u044e", btnN, btnP);
    }

    /**
     * Draw order sets the layering: background, optional wallpaper, frame, the swinging board
     * block, win glow, hover halo, turn bar, score, streak pill, mascot, particles, the result
     * panel, the achievement banner, and last the search overlay.
     */
    @Override protected void onDraw(Canvas c){
        long now = SystemClock.uptimeMillis();
        // dt is the frame time in seconds, with 16 ms assumed on the first frame when lastFrame is
        // still 0. It is capped at 0.1 s so that after a stall of, say, 300 ms the particles do
        // not leap.
        float dt = lastFrame==0?0.016f:(now-lastFrame)/1000f;
        if(dt>0.1f) dt=0.1f;
        lastFrame = now;
        int W=getWidth(), H=getHeight();

        // фон — cover
        c.drawBitmap(bg, null, bgRect, bmp);
        // обои магазина поверх фона
        if(Settings.wallpaper) Wallpaper.draw(c, W, H, now, bmp, 0.55f);
        // рамка магазина
        FrameSkin.draw(c, W, H, bmp);

        // === вход доски: вырастает (scale 0.85→1, easeOutBack) и опускается сверху за 600мс.
        //     Доска, сетка и фишки едут вместе — трансформируем весь блок через canvas ===
        float enter=easeOutBack(clamp01((now-startAt)/600f));
        // easeOutBack overshoots, so the board briefly grows past full size. At 300 ms the
        // progress is 0.5, enter ≈ 1.088 and the scale ≈ 1.013.
        float boardScale=(0.85f + 0.15f*enter);
        float boardDy = -(1f-enter)*60f*dp; // едет сверху
        // Everything up to the matching restore shares this transform: the board, the grid, the
        // pieces and the win line move and swing together. Touches are mapped back through
        // unswing, which undoes the swing rotation.
        c.save();
        c.translate(boardRect.centerX(), boardRect.centerY()+boardDy);
        c.scale(boardScale, boardScale);
        c.translate(-boardRect.centerX(), -boardRect.centerY());
        // покачивание доски вокруг середины верхней кромки
        c.rotate(swingAngle(now), boardRect.centerX(), boardRect.top);
        c.drawBitmap(board, null, boardRect, bmp);
        // сетка
        drawGrid(c);

        // === фишка падает сверху и вырастает (easeOutBack) со случайным наклоном,
        //     который к концу анимации сходит до 22% ===
        for(int i=0;i<9;i++){
            // Cell values: 0 is empty and skipped, 1 uses the X bitmap, and any other value uses
            // the O bitmap.
            if(logic.board[i]==0) continue;
            Bitmap b = logic.board[i]==1?candyX:candyO;
            RectF r=cells[i];
            // k is drop progress over T_PLACE. A cell whose placeTime is 0 or long past gets k =
            // 1, so it is drawn fully grown and in place.
            float k=clamp01((now-placeTime[i])/(float)T_PLACE);
            float s=easeOutBack(k)*0.72f;
            // The tilt goes from 1.22× to 0.22× the random angle. A 5° tilt starts at 6.1° and
            // settles at 1.1°.
            float rotApp = placeTilt[i]*(1f-k) + placeTilt[i]*0.22f;
            // The piece starts 28% of the board height above its cell and eases down to the
            // centre. Its size grows to 72% of the cell, with the height capped at 92% of the
            // width.
            float drop = -(1f-easeOutQuad(k))*boardRect.height()*0.28f;
            float pcx=r.centerX(), pcy=r.centerY()+drop;
            fitTmp(b, pcx, pcy, cellUnit*2*s, cellUnit*2*s*0.92f);
            c.save();
            c.rotate(rotApp, pcx, pcy);
            c.drawBitmap(b,null,tmp,bmp); c.restore();
        }

        // ЛИНИЯ ВЫИГРЫШНОЙ ЛИНИИ (у ничьей её нет)
        if(winLine!=null && endResult!=3){
            // The line grows from the first winning cell toward the third over T_LINE. The wider
            // translucent glow stroke is drawn first so the gold line sits on top of it.
            float ld=easeOutQuad(clamp01((now-winAt)/(float)T_LINE));
            float x0=cells[winLine[0]].centerX(), y0=cells[winLine[0]].centerY();
            float x1=cells[winLine[2]].centerX(), y1=cells[winLine[2]].centerY();
            lineP.setStrokeWidth(cellUnit*0.28f); lineP.setAlpha(235);
            glowP.setStrokeWidth(cellUnit*0.28f*1.7f);
            c.drawLine(x0,y0, x0+(x1-x0)*ld, y0+(y1-y0)*ld, glowP);
            c.drawLine(x0,y0, x0+(x1-x0)*ld, y0+(y1-y0)*ld, lineP);
        }
        c.restore(); // доска-блок

        // === ЭФФЕКТ ПОБЕДЫ (выбранный в магазине стиль) ===
        if((endResult==1||endResult==2)){
            // The rainbow and burst variants are drawn here, outside the board transform, so they
            // do not swing. The other effect types live in fxParts and are drawn by updateWinFx.
            int wfType=WinFx.ALL[Settings.fxIdx].type;
            if(wfType==WinFx.T_RAINBOW){ // радуга над доской
                float rp=clamp01((now-winAt)/900f);
                float pop=easeOutBack(rp);
                // easeOutBack(0) is 0, so the max with 0.05 keeps the rainbow's width, and the
                // height derived from it, above zero on the first frame.
                float sw=boardRect.width()*1.3f*Math.max(0.05f,pop);
                float sh=fxRainbow.getHeight()*sw/fxRainbow.getWidth();
                float sy=boardRect.centerY()-sh*0.66f - (1f-pop)*30f*dp; // вылет из-за верха
                bmp.setAlpha((int)(235*clamp01(rp*1.5f)));
                tmp.set(boardRect.centerX()-sw/2,sy,boardRect.centerX()+sw/2,sy+sh);
                c.drawBitmap(fxRainbow,null,tmp,bmp); bmp.setAlpha(255);
            } else if(wfType==WinFx.T_CLASSIC){ // пульсирующая вспышка за доской
                float p = clamp01((now-winAt)/500f);
                // After its 500 ms pop-in the burst keeps pulsing by ±3.5% on a sine wave.
                float pop = easeOutBack(p)*(1f+(float)Math.sin(now/260.0)*0.035f);
                float s=boardRect.width()*1.02f*Math.max(0.05f,pop);
                bmp.setAlpha((int)(150*clamp01(p*2))); // полупрозрачная
                tmp.set(boardRect.centerX()-s/2,boardRect.centerY()-s/2,boardRect.centerX()+s/2,boardRect.centerY()+s/2);
                c.drawBitmap(burst,null,tmp,bmp); bmp.setAlpha(255);
            }
        }

        // Заметный веселый ховер-подсказ перед фишкой (pulsing halo + brighter cell)
        if(hover>=0 && endResult==0 && logic.board[hover]==0 && humanTurn()){
            // halo runs from 0 to 1, giving an alpha of 140 to 210. The halo is shown only on an
            // empty cell during a running game when it is this device's turn.
            float halo = (float)Math.sin(now/200.0)*0.5f + 0.5f;
            bmp.setAlpha(140 + (int)(halo*70));
            tmp.set(cells[hover]); tmp.inset(-cellUnit*0.03f, -cellUnit*0.03f);
            c.drawBitmap(hi,null,tmp,bmp); bmp.setAlpha(255);
        }
        // Заметно: чей ход (полоска вверху с чьим ходом + иконка). Яснее «жду соперника».
        if(endResult==0){
            // The icon shows whose turn it is. The text depends on the mode: the searching text
            // while an online match is pending, otherwise a turn text that compares logic.current
            // with myPiece in online and Bluetooth modes, a waiting text while the AI is to move,
            // or the local text for each piece.
            Bitmap whos = (logic.current==1)?candyX:candyO;
            String who;
            if(mode==MODE_ONLINE) who = searching ? "\u0418\u0449\u0435\u043c \u0441\u043e\u043f\u0435\u0440\u043d\u0438\u043a\u0430\u2026" : (logic.current==myPiece ? "\u0412\u0430\u0448 \u0445\u043e\u0434" : "\u0425\u043e\u0434 \u0441\u043e\u043f\u0435\u0440\u043d\u0438\u043a\u0430\u2026");
            else if(mode==MODE_BT) who = (logic.current==myPiece) ? "\u0412\u0430\u0448 \u0445\u043e\u0434" : "\u0425\u043e\u0434 \u0441\u043e\u043f\u0435\u0440\u043d\u0438\u043a\u0430\u2026";
            else if(ai!=null && logic.current==2) who = "\u0421\u043e\u043f\u0435\u0440\u043d\u0438\u043a \u0434\u0443\u043c\u0430\u0435\u0442\u2026";
            else who = (logic.current==1)?"\u0425\u043e\u0434 \u043a\u0440\u0435\u043d\u0434\u0435\u043b\u044c\u043a\u043e\u0432":"\u0425\u043e\u0434 \u043a\u043e\u043d\u0444\u0435\u0442\u043e\u043a";
            text.setTextSize(17*dp);
            float tw=text.measureText(who);
            float iconS=19*dp;
            // The icon, an 8 dp gap and the text are measured together so the whole row is centred
            // horizontally.
            float tx=(W-(iconS+8*dp+tw))/2f;
            float ty=H*0.045f;
            fitTmp(whos, tx+iconS/2, ty+iconS/2, iconS, iconS);
            c.drawBitmap(whos,null,tmp,bmp);
            UiButton.cartoonText(c, text, who, tx+iconS+8*dp, ty+iconS*0.78f, 17*dp, 3*dp, W*0.8f, Align.LEFT);
            // подсказка «нажимайте на клетки» через 4 с после старта гаснет за 1.2 с
            float hintAlpha=clamp01(1f - (now-startAt-4000f)/1200f);
            // The value is above 1 (and clamped) until 4 s after start, then fades to 0 by 5.2 s.
            // At 4.6 s it is 1-600/1200 = 0.5.
            if(hintAlpha>0.01f){
                UiButton.smallTextA(c, text, "\u041d\u0430\u0436\u0438\u043c\u0430\u0439\u0442\u0435 \u043d\u0430 \u043a\u043b\u0435\u0442\u043a\u0438 \u0434\u043e\u0441\u043a\u0438", W/2f, H*0.12f, 13*dp, W, Align.CENTER, hintAlpha*0.9f);
            }
        }

        // СЧЁТ
        drawScore(c, W);

        // STREAK (2+ побед подряд)
        if(Settings.winStreak >= 2){
            // Shown from a two-win streak upward. The pill's left edge is measured from the text
            // width, so the right edge stays at 0.95w whatever the number.
            float pillR = 21f*dp;
            text.setTextSize(14*dp);
            String streakTxt = "\u0441\u0435\u0440\u0438\u044f: "+Settings.winStreak;
            float twS = text.measureText(streakTxt);
            float prx = W*0.95f, by = H*0.075f;
            fill.setStyle(Paint.Style.FILL); fill.setColor(0x59776E65);
            RectF pill = new RectF(prx-pillR-8*dp-twS-12*dp, by-pillR*0.95f, prx, by+pillR*0.95f);
            c.drawRoundRect(pill, pillR, pillR, fill);
            // звёздочка-иконка слева
            RectF starSrc = new RectF(pill.left+5*dp, by-pillR/2, pill.left+5*dp+pillR, by+pillR/2);
            c.drawBitmap(Assets.get("particle_star"), null, starSrc, bmp);
            // текст
            UiButton.smallTextA(c, text, streakTxt, starSrc.right+8*dp, by+pillR*0.26f, 16*dp, W, Align.LEFT, 0.95f);
        }

        // МАСКОТ — спокойный idle, ликует на победе пользователя, грустит на поражении ===
        Bitmap mk;
        // While the game runs, the thinking face shows during the AI's turn. A draw shows the sad
        // face. In local play any win shows the happy face; otherwise the face depends on whether
        // the winning piece is myPiece.
        if(endResult==0){
            // mThink, пока думает ИИ; иначе mIdle
            mk = (ai!=null && logic.current==2) ? mThink : mIdle;
        } else if(endResult==3){ mk = mSad; }
        else if(mode==MODE_LOCAL) mk = mWin;
        else mk = (endResult==myPiece)?mWin:mSad;

        // === маскот: idle — мягкое покачивание (sin); после победы — прыжки 1.6 с ===
        float wobY = 0;
        // After a win the mascot hops on |sin(7t)|, a hop about every 0.45 s, for 1.6 s, up to 14
        // dp high. At all other times, draws included, it bobs gently by 3.5 dp.
        if(endResult==1||endResult==2){
            float t = (now-winAt)/1000f;
            if(t<1.6f) wobY = -Math.abs((float)Math.sin(t*7))*14f*dp; // радостный прыжок
        } else {
            wobY = (float)Math.sin(now/850.0)*3.5f*dp; // мягкий idle
        }
        tmp.set(mascotRect); tmp.offset(0, wobY);
        c.drawBitmap(mk,null,tmp,bmp);
        // The hat is drawn into the same offset rectangle, so it moves with the mascot.
        HatSkin.draw(c, tmp, bmp);

        // частицы
        for(int i=parts.size()-1;i>=0;i--){
            // Walking backward lets dead particles be removed by index without skipping the ones
            // not yet visited.
            Particle p=parts.get(i); p.update(dt);
            if(p.dead()) parts.remove(i); else p.draw(c);
        }
        updateWinFx(c, dt, now);

        // === панель итога: затемнение и выезд снизу по easeOutCubic ===
        if(endResult!=0 && now>=endAt){
            // pp is slide-in progress after endAt, and pen is its eased form. It drives both the
            // brown dimming (up to alpha 110) and the panel's 46 dp rise into place.
            float pp=clamp01((now-endAt)/(float)T_PANEL);
            float pen=easeOutCubic(pp);
            // затемняем весь фон под панелью
            fill.setColor(COL_BROWN);
            fill.setAlpha((int)(110*pen));
            c.drawRect(0,0,W,H,fill); fill.setAlpha(255);
            // сдвигаем панель при появлении
            float pdy = (1f-pen)*46f*dp;
            tmp.set(panelRect); tmp.offset(0, pdy);
            fill.setColor(0x33776E65);
            // The shadow is the same rounded rectangle offset by 5 and 9 dp, drawn before the
            // cream panel and its gold border.
            c.drawRoundRect(tmp.left+5*dp, tmp.top+9*dp, tmp.right+5*dp, tmp.bottom+9*dp, 24*dp,24*dp,fill);
            fill.setColor(COL_CREAM);
            c.drawRoundRect(tmp, 24*dp,24*dp,fill);
            stroke.setStrokeWidth(3.5f*dp); stroke.setColor(COL_GOLD); c.drawRoundRect(tmp, 24*dp,24*dp,stroke);
            String head = endTitle();
            UiButton.cartoonText(c, text, head, tmp.centerX(), tmp.top+tmp.height()*0.30f, 26*dp, 4.5f*dp, tmp.width()*0.86f, Align.CENTER);
            String sub = endSubtitle();
            // Tags are added to the subtitle in a fixed order: the first-win bonus, the streak
            // multiplier (×2 checked before ×1.5), the challenge bonus, then either a championship
            // note or the running local tally, and finally the tournament status 1 to 4 set by
            // checkTournament.
            if(firstWinX2) sub += "  \u2022  \u043f\u0435\u0440\u0432\u0430\u044f \u043f\u043e\u0431\u0435\u0434\u0430 \u00d72";
            if(streakMult>=2) sub += "  \u2022  \u0441\u0435\u0440\u0438\u044f \u00d72";
            else if(streakMult>=1.5f) sub += "  \u2022  \u0441\u0435\u0440\u0438\u044f \u00d71.5";
            if(challengeBonus>0) sub += "  \u2022  \u0432\u044b\u0437\u043e\u0432 \u0434\u043d\u044f +"+challengeBonus;
            if(champA!=null) sub += "  \u2022  \u043c\u0430\u0442\u0447 \u0447\u0435\u043c\u043f\u0438\u043e\u043d\u0430\u0442\u0430 \u0437\u0430\u043f\u0438\u0441\u0430\u043d";
            else if(mode==MODE_LOCAL) sub += "  \u2022  \u0432\u0441\u0442\u0440\u0435\u0447\u0438 "+Settings.localW1+":"+Settings.localW2;
            if(tournament){
                if(tourStatus==2) sub += "  \u2022  \u043a\u0443\u0431\u043e\u043a \u0442\u0443\u0440\u043d\u0438\u0440\u0430 +150!";
                else if(tourStatus==3) sub += "  \u2022  \u0442\u0443\u0440\u043d\u0438\u0440 5/5, \u043a\u0443\u0431\u043e\u043a \u043d\u0435\u0434\u0435\u043b\u0438 \u0443\u0436\u0435 \u0432\u0437\u044f\u0442";
                else if(tourStatus==4) sub += "  \u2022  \u0442\u0443\u0440\u043d\u0438\u0440 \u043f\u0440\u0435\u0440\u0432\u0430\u043d";
                else if(tourStatus==1) sub += "  \u2022  \u0442\u0443\u0440\u043d\u0438\u0440 "+Settings.tourWins+"/5";
            }
            UiButton.smallTextA(c, text, sub, tmp.centerX(), tmp.top+tmp.height()*0.47f, 15*dp, tmp.width(), Align.CENTER, 0.9f);

            // The coin icon and the amount are measured as one row of width cs+6dp+text and
            // centred on the panel.
            if(coinsAward>0){
                // монета иконкой + текст
                Bitmap coin=Assets.get("coin");
                float cs=tmp.height()*0.135f;
                String cs2 = "+" + coinsAward;
                text.setTextSize(15*dp);
                float tw=text.measureText(cs2), totalW=cs+6*dp+tw;
                float ccx=tmp.centerX()-totalW/2, ccy=tmp.top+tmp.height()*0.57f;
                c.drawBitmap(coin,null,new RectF(ccx,ccy-cs/2,ccx+cs,ccy+cs/2),bmp);
                UiButton.smallTextA(c, text, cs2, ccx+cs+6*dp, ccy+cs*0.28f, 16*dp, tmp.width(), Align.LEFT, 0.95f);
            }

            // кнопки — после того, как основная анимация появления завершилась
            if(pp>=1f && btnAgain!=null){
                // The buttons appear only after the slide-in completes, which matches the
                // endAt+T_PANEL check that onTouchEvent uses before reacting to them.
                btnAgain.draw(c,bmp,text); btnMenu.draw(c,bmp,text);
            }
        }

        // плашка новой ачивки (держится ~3с, потом уходит из очереди)
        if(!Achievements.pending.isEmpty()){
            // The head of the queue is shown for 3 s from achAt. It is then removed and achAt is
            // reset to -1, so the next entry starts its own 3 s on the following frame.
            if(achAt<0) achAt=now;
            float at=(now-achAt)/1000f;
            if(at>3f){ Achievements.pending.remove(0); achAt=-1; }
            else drawAchBanner(c, now);
        }
        // онлайн: пока соперник не найден — поверх всего плашка с маскотом
        if(mode==MODE_ONLINE && searching) drawSearchOverlay(c, now);

        // Requests the next frame unconditionally, so the view redraws on every display frame
        // while it is shown.
        postInvalidateOnAnimation();
    }

    // поверх доски пока идёт подбор соперника
    void drawSearchOverlay(Canvas c, long now){
        // Darkens the whole view, then shows a bobbing mascot (the thinking face, falling back to
        // idle) and a text whose trailing dots cycle through one, two and three every 420 ms.
        int W=getWidth(), H=getHeight();
        fill.setColor(0xC825190E); c.drawRect(0,0,W,H,fill);
        float bob = (float)Math.sin(now/420.0)*7f*dp;
        Bitmap mk = mThink!=null ? mThink : mIdle;
        if(mk!=null){
            float mw = W*0.36f, mh = mw*mk.getHeight()/mk.getWidth();
            tmp.set((W-mw)/2, H*0.27f+bob, (W+mw)/2, H*0.27f+bob+mh);
            c.drawBitmap(mk, null, tmp, bmp);
        }
        String q = "\u0418\u0449\u0435\u043c \u0441\u043e\u043f\u0435\u0440\u043d\u0438\u043a\u0430" + (((now/420)%3)==0?".":(((now/420)%3)==1?"..":"..."));
        text.setTextSize(21*dp); text.setColor(0xFFFFF6E8); text.setTextAlign(Align.LEFT);
        float tw = text.measureText(q);
        // A line too wide for 92% of the view is scaled down in proportion. A width of 1200 with a
        // maximum of 993.6 shrinks the text size by 0.828.
        float maxw=W*0.92f; if(tw>maxw){ text.setTextSize(21*dp*maxw/tw); tw=text.measureText(q); }
        c.drawText(q, (W-tw)/2, H*0.66f, text);
        UiButton.smallTextA(c, text, "\u043f\u043e \u043a\u043d\u043e\u043f\u043a\u0435 \u00ab\u043d\u0430\u0437\u0430\u0434\u00bb \u043c\u043e\u0436\u043d\u043e \u043e\u0442\u043c\u0435\u043d\u0438\u0442\u044c",
                W/2f, H*0.66f+28*dp, 12.5f*dp, W*0.8f, Align.CENTER, 0.75f);
    }

    // плашка новой ачивки: выплывает сверху, держится, гаснет
    void drawAchBanner(Canvas c, long now){
        // Shows the first queued achievement by id, looking up its name and reward in the
        // Achievements arrays.
        int id = Achievements.pending.get(0);
        float at=(now-achAt)/1000f;
        // The banner fades in over the first 0.25 s while sliding down 18 dp, and fades out over
        // the last 0.4 s before the 3 s mark. Below 1% it is not drawn at all.
        float inP=clamp01(at/0.25f), outP=clamp01((3f-at)/0.4f);
        float k = inP*outP;
        if(k<=0.01f) return;
        int W=getWidth(), H=getHeight();
        float bh=34*dp, bw=W*0.86f;
        float bcy=H*0.135f - (1f-clamp01(at/0.25f))*18*dp;
        RectF r=new RectF((W-bw)/2, bcy-bh/2, (W+bw)/2, bcy+bh/2);
        fill.setColor(COL_CREAM); fill.setAlpha((int)(255*k));
        c.drawRoundRect(r, bh/2, bh/2, fill);
        stroke.setColor(COL_GOLD); stroke.setStrokeWidth(2.5f*dp); stroke.setAlpha((int)(255*k));
        c.drawRoundRect(r, bh/2, bh/2, stroke);
        fill.setAlpha(255); stroke.setAlpha(255);
        // иконка ачивки + текст
        float is=bh*0.55f;
        tmp.set(r.left+14*dp, bcy-is/2, r.left+14*dp+is, bcy+is/2);
        bmp.setAlpha((int)(255*k)); c.drawBitmap(star,null,tmp,bmp); bmp.setAlpha(255);
        UiButton.smallTextA(c, text, "\u0414\u043e\u0441\u0442\u0438\u0436\u0435\u043d\u0438\u0435: "+Achievements.NAMES[id]+"  +"+Achievements.REWARDS[id],
                r.left+14*dp+is+10*dp, bcy+bh*0.17f, 14*dp, bw, Align.LEFT, k);
    }

    /**
     * Fits the bitmap inside a w×h box centred on (cx,cy) while keeping its aspect ratio, and
     * writes the result to tmp. A 100×150 bitmap in a 40×40 box first gets a height of 60, which
     * is too tall, so it becomes 26.7×40.
     */
    void fitTmp(Bitmap b, float cx, float cy, float w, float h){
        float bw=b.getWidth(), bh=b.getHeight();
        float ww=w, hh=w*bh/bw;
        if(hh>h){ hh=h; ww=h*bw/bh; }
        tmp.set(cx-ww/2, cy-hh/2, cx+ww/2, cy+hh/2);
    }

    // счёт: иконки фишек + цифры, по центру экрана
    void drawScore(Canvas c, int W){
        // The total row width (icon, score, colon, score, icon, with gaps) is computed first so
        // the row can be centred. qx then walks along it piece by piece.
        float iconS=15*dp, gap=7*dp;
        text.setTextSize(15*dp);
        String sx=String.valueOf(scoreX), so=String.valueOf(scoreO);
        float twX=text.measureText(sx), twO=text.measureText(so), tws=text.measureText(":");
        float total=iconS+gap+twX+gap+tws+gap+twO+gap+iconS;
        float tx=(W-total)/2f, ty=getHeight()*0.098f;
        fitTmp(candyX, tx+iconS/2, ty, iconS, iconS);
        c.drawBitmap(candyX,null,tmp,bmp);
        float qx=tx+iconS+gap;
        UiButton.cartoonText(c,text,sx,qx,ty+5*dp,15*dp,2.5f*dp,W,Align.LEFT);
        qx+=twX+gap;
        UiButton.cartoonText(c,text,":",qx,ty+5*dp,15*dp,2.5f*dp,W,Align.LEFT);
        qx+=tws+gap;
        UiButton.cartoonText(c,text,so,qx,ty+5*dp,15*dp,2.5f*dp,W,Align.LEFT);
        // The extra iconS/2 is there because fitTmp takes a centre point, not a left edge.
        qx+=twO+gap+iconS/2;
        fitTmp(candyO, qx, ty, iconS, iconS);
        c.drawBitmap(candyO,null,tmp,bmp);
        // The draw count line is shown only once at least one draw has happened.
        if(scoreD>0){
            UiButton.smallTextA(c,text,"\u043d\u0438\u0447\u044c\u0438\u0445: "+scoreD,W/2f,ty+16*dp,11*dp,W,Align.CENTER,0.8f);
        }
    }

    /**
     * A draw is checked first. A championship match names the winning champion by piece (1 for
     * champA). Local play names the winning piece. Every other mode words the title relative to
     * myPiece.
     */
    String endTitle(){
        if(endResult==3) return "\u041d\u0438\u0447\u044c\u044f!";
        if(champA!=null) return "\u041f\u043e\u0431\u0435\u0434\u0430: "+(endResult==1?champA:champB)+"!";
        if(mode==MODE_LOCAL) return endResult==1?"\u041f\u043e\u0431\u0435\u0434\u0430 \u043a\u0440\u0435\u043d\u0434\u0435\u043b\u044c\u043a\u043e\u0432!":"\u041f\u043e\u0431\u0435\u0434\u0430 \u043a\u043e\u043d\u0444\u0435\u0442\u043e\u043a!";
        return endResult==myPiece?"\u0412\u044b \u043f\u043e\u0431\u0435\u0434\u0438\u043b\u0438!":"\u0421\u043e\u043f\u0435\u0440\u043d\u0438\u043a \u043f\u043e\u0431\u0435\u0434\u0438\u043b";
    }
    String endSubtitle(){
        // The Bluetooth rematch states take precedence over the result text, and this side's own
        // readiness is checked before the opponent's.
        if(mode==MODE_BT && myReady) return "\u0436\u0434\u0451\u043c \u0441\u043e\u043f\u0435\u0440\u043d\u0438\u043a\u0430\u2026";
        if(mode==MODE_BT && oppReady) return "\u0441\u043e\u043f\u0435\u0440\u043d\u0438\u043a \u0433\u043e\u0442\u043e\u0432 \u043a \u0440\u0435\u0432\u0430\u043d\u0448\u0443!";
        if(endResult==3) return "\u043a\u043e\u043d\u0444\u0435\u0442\u044b \u043d\u0435 \u043f\u043e\u0434\u0435\u043b\u0438\u043b\u0438\u0441\u044c";
        return "\u043a\u043e\u043d\u0444\u0435\u0442\u043d\u044b\u0439 \u0434\u043e\u0436\u0434\u044c!";
    }

    // индекс визуальной темы сейчас (в онлайне — выбранная хостом на сервере)
    int boardIdxNow(){
        // The host's choice applies only online, and only when it is a valid index into the skin
        // table. Any other value falls back to the local setting.
        return mode==MODE_ONLINE && matchBoard>=0 && matchBoard<BoardSkin.ALL.length
                ? matchBoard : Settings.boardIdx;
    }
    int pieceIdxNow(){
        return mode==MODE_ONLINE && matchPiece>=0 && matchPiece<PieceSkin.ALL.length
                ? matchPiece : Settings.pieceIdx;
    }

    /**
     * Draws two vertical and two horizontal ropes across the full grid span, then a knot at each
     * of the four inner crossings.
     */
    void drawGrid(Canvas c){
        BoardSkin sk=BoardSkin.ALL[boardIdxNow()];
        float W=gridStep*3;
        // With gridStep 229 the rope is about 34 px thick, and each knot is 2.3 times that, about
        // 79 px.
        float t=gridStep*GRID_W; // толщина верёвки — 15% ячейки
        // 2 вертикальные, 2 горизонтальные
        drawRope(c, gridL+gridStep, gridT, gridL+gridStep, gridT+W, t, sk);
        drawRope(c, gridL+gridStep*2, gridT, gridL+gridStep*2, gridT+W, t, sk);
        drawRope(c, gridL, gridT+gridStep, gridL+W, gridT+gridStep, t, sk);
        drawRope(c, gridL, gridT+gridStep*2, gridL+W, gridT+gridStep*2, t, sk);
        // узлы в перекрёстках
        Bitmap knot=Assets.get(sk.knot);
        float Ks=t*2.3f;
        for(int ix=1;ix<=2;ix++)
            for(int iy=1;iy<=2;iy++){
                float kx=gridL+ix*gridStep, ky=gridT+iy*gridStep;
                tmpR3.set(kx-Ks/2,ky-Ks/2,kx+Ks/2,ky+Ks/2);
                c.drawBitmap(knot,null,tmpR3,bmp);
            }
    }

    // Верёвка: тень + ряд сегментов-спрайтов вдоль линии, в пропорциях картинки.
    void drawRope(Canvas c, float x1, float y1, float x2, float y2, float t, BoardSkin sk){
        // Draws a shadow line first, then tiles rope sprites along the line. A line is treated as
        // vertical when its y extent exceeds its x extent.
        Bitmap seg=Assets.get(sk.rope);
        float dx=x2-x1, dy=y2-y1, len=(float)Math.hypot(dx,dy);
        boolean vert=(Math.abs(dy)>Math.abs(dx));
        // 1) тень под верёвкой: тот же путь, толщина ×0.92, сдвиг вниз-вправо
        float sh_w = t*0.92f;
        ropeP.setStrokeCap(Paint.Cap.ROUND); ropeP.setStrokeWidth(sh_w);
        // The shadow uses the skin's dark colour with its alpha replaced by 0x45.
        ropeP.setColor((sk.dark&0xFFFFFF)|0x45000000);
        c.save();
        c.translate(t*0.08f, t*0.14f);
        c.drawLine(x1,y1,x2,y2,ropeP);
        c.restore();
        // 2) Полоска самой верёвки — стек спрайтов-засечек вдоль линии.
        float segW = seg.getWidth()*t/seg.getHeight();
        // The segment count is rounded from the length divided by the sprite width at this
        // thickness, with at least 1, and the step is then stretched to fill the line exactly.
        // Length 688 with segments of 50 gives 14 segments of about 49.1.
        int n=Math.max(1, Math.round(len/segW));
        float step=len/n;
        for(int i=0;i<n;i++){
            if(!vert){
                // The extra pixel on each segment overlaps its neighbour so no gap shows between
                // sprites.
                tmpR1.set(x1+step*i, y1-t/2, x1+step*(i+1)+1, y1+t/2);
                c.drawBitmap(seg,null,tmpR1,bmp);
            } else {
                // For vertical ropes the sprite is drawn horizontally and rotated 90° about the
                // segment centre. tmpR2 swaps width and height so the rotated sprite fills the
                // vertical slot.
                tmpR1.set(x1-t/2, y1+step*i, x1+t/2, y1+step*(i+1)+1);
                c.save(); c.rotate(90f, tmpR1.centerX(), tmpR1.centerY());
                // после поворота прямоугольник повёрнут — меняем ширину и высоту местами
                tmpR2.set(tmpR1.centerX()-tmpR1.height()/2, tmpR1.centerY()-tmpR1.width()/2,
                          tmpR1.centerX()+tmpR1.height()/2, tmpR1.centerY()+tmpR1.width()/2);
                c.drawBitmap(seg,null,tmpR2,bmp); c.restore();
            }
        }
    }

    /**
     * DOWN and MOVE update the button press states and the hovered cell. UP triggers a button or
     * places a piece. CANCEL only clears the state. Returning true for every action keeps the
     * whole gesture coming to this view.
     */
    @Override public boolean onTouchEvent(MotionEvent e){
        long now = SystemClock.uptimeMillis();
        float x=e.getX(), y=e.getY();
        // ВСЕГДА сбрасываем hover при UP — иначе остался красивый halo, ничто не активировано
        int act=e.getActionMasked();
        if(act==MotionEvent.ACTION_DOWN || act==MotionEvent.ACTION_MOVE){
            // The buttons react only after the panel has finished sliding in.
            if(endResult!=0 && now>=endAt+T_PANEL){
                if(btnAgain!=null){ btnAgain.pressed=btnAgain.contains(x,y); btnMenu.pressed=btnMenu.contains(x,y); }
            }
            // The touch point is rotated back into board space before hit-testing, because the
            // board is drawn rotated by swingAngle.
            float[] p = unswing(x, y, now); hover=cellAt(p[0], p[1]); postInvalidateOnAnimation();
        } else if(act==MotionEvent.ACTION_UP){
            if(endResult!=0 && now>=endAt+T_PANEL){
                if(btnAgain!=null && btnAgain.contains(x,y)) onAgainPressed();
                else if(btnAgain!=null && btnMenu.contains(x,y)) onMenuPressed();
            } else if(endResult==0 && humanTurn() && !(mode==MODE_ONLINE && searching)){
                float[] p = unswing(x, y, now); int cell=cellAt(p[0], p[1]);
                if(cell>=0) tryPlace(cell, now);
            }
            hover=-1;
            if(btnAgain!=null){ btnAgain.pressed=false; btnMenu.pressed=false; }
            postInvalidateOnAnimation();
        } else if(act==MotionEvent.ACTION_CANCEL){
            hover=-1;
            if(btnAgain!=null){ btnAgain.pressed=false; btnMenu.pressed=false; }
            postInvalidateOnAnimation();
        } else {
            postInvalidateOnAnimation();
        }
        return true;
    }

    /**
     * In local play both sides move by touch. Against the AI the user is piece 1. In Bluetooth and
     * online games it is this device's turn when logic.current equals myPiece.
     */
    boolean humanTurn(){
        if(mode==MODE_LOCAL) return true;
        if(mode==MODE_AI) return logic.current==1;
        return logic.current==myPiece;
    }

    /**
     * Bluetooth marks this side ready, tells the peer, and starts the rematch at once if the peer
     * is already ready. Online sets a requeue flag and leaves through onMenuPressed. Every other
     * mode clears any championship match and then restarts locally.
     */
    void onAgainPressed(){
        if(mode==MODE_BT){        // не закрываемся — ждём решение второго; оба нажали -> новый матч
            myReady=true; BluetoothService.get().send("rematch");
            if(oppReady) doBtRematch();
            postInvalidate();
        } else if(mode==MODE_ONLINE){ // сам матч на сервере отыграл — тихо в очередь заново
            OnlinePlay.requeue = true; onMenuPressed();
        } else {
            if(champA!=null && champMi>=0) Champ.clearMatch(champMi); // чемпионатный — заново с нуля
            restart();
        }
    }
    /**
     * Notifies the Bluetooth peer before resetting the session, and stops the online poll loop
     * before leaving the server match. The cast requires the view's context to be an Activity.
     */
    void onMenuPressed(){
        SoundFX.click();
        if(mode==MODE_BT){ BluetoothService.get().send("bye"); BluetoothService.reset(); }
        if(mode==MODE_ONLINE){ onlineRun=false; OnlinePlay.leave(); }
        Activity a=(Activity)getContext(); a.finish();
        a.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // === онлайн: поиск соперника через очередь на сервере, потом опрашиваем
    //     состояние матча — чужой ход приходит в массиве board ===
    void startOnline(){
        // A background thread named online-net runs in two phases. First it polls the matchmaking
        // queue every 1.5 s until a game id arrives with a board. Then it polls the game state
        // until onlineRun is cleared.
        new Thread(new Runnable(){ public void run(){
            // Counts consecutive replies that are null or not ok. Any ok reply resets it.
            int empty=0; // подряд неудачных ответов
            while(onlineRun && searching){
                JSONObject r=OnlinePlay.queue();
                if(r!=null && r.optBoolean("ok")){
                    String gid=r.optString("game","");
                    if(!gid.isEmpty() && r.has("board")){
                        // The piece comes from the server's "you" field: 2 gives piece 2, any
                        // other value gives piece 1.
                        onlineGame=gid; myPiece=(r.optInt("you",1)==2)?2:1;
                        matchBoard=r.optInt("host_board",-1); matchPiece=r.optInt("host_piece",-1); // выбор хоста
                        // Clearing searching here ends the first loop and lets the second one
                        // start once break runs. The skin bitmaps are swapped inside post, so
                        // drawing fields change on the main thread.
                        searching=false;
                        post(new Runnable(){ public void run(){
                            // подхватываем выбор хоста сразу — иначе остались бы свои ассеты
                            board=Assets.get(BoardSkin.ALL[boardIdxNow()].asset);
                            PieceSkin ps=PieceSkin.ALL[pieceIdxNow()];
                            candyX=Assets.get(ps.xAsset); candyO=Assets.get(ps.oAsset);
                            SoundFX.click();
                            Toast.makeText(getContext(),"\u0421\u043e\u043f\u0435\u0440\u043d\u0438\u043a \u043d\u0430\u0439\u0434\u0435\u043d!",Toast.LENGTH_SHORT).show();
                            postInvalidateOnAnimation(); }});
                        break;
                    }
                    empty=0;
                } else if(++empty>=5){ // 5 неудач подряд — нужна авторизация или нет сети
                    final boolean needAuth = (r!=null && "auth".equals(r.optString("error")));
                    onlineRun=false;
                    post(new Runnable(){ public void run(){
                        searching=false;
                        Toast.makeText(getContext(),
                            needAuth ? "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u0447\u0435\u0440\u0435\u0437 \u0412\u041a (\u044d\u043a\u0440\u0430\u043d \u043f\u0440\u043e\u0444\u0438\u043b\u044f)"
                                     : "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u2014 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435",
                            Toast.LENGTH_LONG).show();
                        if(getContext() instanceof Activity){
                            Activity a=(Activity)getContext();
                            a.finish(); a.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); }}});
                    return;
                }
                // An interrupt ends the thread outright.
                try{ Thread.sleep(1500); }catch(InterruptedException ie){ return; }
            }
            // зеркало чужих ходов: опрашиваем state раз в 1.2 с (после конца партии — раз в 4 с)
            while(onlineRun && !searching && onlineGame!=null){
                // Polls every 1.2 s while the game runs and every 4 s after it ends, until
                // onlineRun is cleared or one of the break cases below fires.
                JSONObject r=OnlinePlay.state(onlineGame);
                // A "no game" error means the match no longer exists on the server. The user is
                // told and the activity closes.
                if(r!=null && !r.optBoolean("ok") && "no game".equals(r.optString("error"))){
                    onlineRun=false; // приём так и не состоялся — покажи это, а не кидай в меню молча
                    post(new Runnable(){ public void run(){
                        Toast.makeText(getContext(),"\u0421\u043e\u043f\u0435\u0440\u043d\u0438\u043a \u043d\u0435 \u043f\u0440\u0438\u043d\u044f\u043b \u0438\u0433\u0440\u0443",Toast.LENGTH_SHORT).show();
                        if(getContext() instanceof Activity){
                            Activity a=(Activity)getContext();
                            a.finish(); a.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); }}});
                    break;
                }
                if(r!=null && r.optBoolean("ok")){
                    // The board is applied before the end, so a final move goes through remotePlace.
                    applyOnlineState(r.optJSONArray("board"));
                    // The server's result is used only when the local game has not already ended.
                    // remoteEnd repeats these checks on the main thread, because endResult may
                    // change before the posted Runnable runs.
                    if(r.optBoolean("over") && r.optInt("result",0)!=0 && endResult==0){
                        final int res=r.optInt("result",0);
                        post(new Runnable(){ public void run(){ remoteEnd(res); }});
                    } else if(r.optBoolean("left") && endResult==0){
                        // соперник вышел посреди матча
                        onlineRun=false; OnlinePlay.leave();
                        post(new Runnable(){ public void run(){
                            Toast.makeText(getContext(),"\u0421\u043e\u043f\u0435\u0440\u043d\u0438\u043a \u0432\u044b\u0448\u0435\u043b \u0438\u0437 \u0438\u0433\u0440\u044b",Toast.LENGTH_SHORT).show();
                            if(getContext() instanceof Activity){
                                Activity a=(Activity)getContext();
                                a.finish(); a.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); }}});
                        break;
                    }
                }
                // An interrupt during the sleep leaves the poll loop, which ends the thread.
                try{ Thread.sleep(endResult==0?1200:4000); }catch(InterruptedException ie){ break; }
            }
        }}, "online-net").start();
    }
    /**
     * Ends the game from the server's verdict when the local board did not produce an ending.
     * winLine is not set here, so no line is drawn, and spawnHearts and spawnConfetti centre on
     * the board. A result of 3 counts as a draw.
     */
    void remoteEnd(int res){
        if(endResult!=0 || res==0 || searching) return;
        long now=SystemClock.uptimeMillis();
        endResult=res; winAt=now; endAt=now+600;
        if(res==1) scoreX++; else if(res==2) scoreO++; else scoreD++;
        if(res==3) SoundFX.drawS(); else if(res==myPiece) SoundFX.win(); else SoundFX.lose();
        // Win effects are spawned only for wins, never for a draw.
        if(res!=3) spawnWinFx();
        settleEnd(); postInvalidateOnAnimation();
    }
    // чужие ходы с сервера — ставим только то, чего на нашей доске ещё нет
    void applyOnlineState(final JSONArray ar){
        // Runs on the main thread. Every occupied server cell that is not ours and is still empty
        // locally is passed to remotePlace, whose own checks decide whether the move is accepted.
        if(ar==null) return;
        post(new Runnable(){ public void run(){
            if(searching||endResult!=0) return;
            for(int i=0;i<9;i++){
                int v=ar.optInt(i,0);
                if(v!=0 && v!=myPiece && logic.board[i]==0) remotePlace(i);
            }
        }});
    }

    // ход пользователя или ИИ
    void tryPlace(int idx, long now){
        // A false return from logic.place leaves everything unchanged. Otherwise the piece is
        // animated and scored locally first, and only then is the move sent to the Bluetooth peer
        // or to the server.
        if(!logic.place(idx)) return;
        if(Settings.vibration && vib!=null) vib.vibrate(12);
        afterPlace(idx, now);
        if(mode==MODE_BT) BluetoothService.get().send("move:"+idx);
        else if(mode==MODE_ONLINE && onlineGame!=null) OnlinePlay.move(onlineGame, idx);
    }
    /**
     * Accepts a remote move only in Bluetooth or online mode, during a running game, for an index
     * from 0 to 8 that is empty, and only when it is not this device's turn.
     */
    void remotePlace(int idx){
        if(mode!=MODE_BT && mode!=MODE_ONLINE) return;
        if(endResult!=0) return;
        if(idx<0||idx>8||logic.board[idx]!=0) return;
        if(logic.current==myPiece) return; // не чужой
        if(!logic.place(idx)) return;
        afterPlace(idx, SystemClock.uptimeMillis());
    }
    /**
     * The shared path for every accepted move. It stamps the animation, plays the puff, detects a
     * win or a draw, notes the first move, settles rewards once, and finally asks for an AI reply.
     */
    void afterPlace(int idx, long now){
        placeTime[idx]=now;
        // The resting tilt is between -7° and +7°.
        placeTilt[idx]=(rnd.nextFloat()-0.5f)*14f; // случайный наклон фишки
        SoundFX.place(); spawnPuff(cells[idx].centerX(), cells[idx].centerY()); // щелчок + дымок частиц
        int w=logic.winner();
        if(w!=0){
            // A win shows the result panel 600 ms after the move, leaving time for the line and
            // the effects. A draw waits 350 ms.
            endResult=w; winLine=logic.winLine(); winAt=now; endAt=now+600;
            if(w==1) scoreX++; else scoreO++;
            if(mode==MODE_LOCAL || endResult==myPiece) SoundFX.win(); else SoundFX.lose();
            if(Settings.vibration && vib!=null) {
                // vibrate with a repeat index of -1 plays the pattern once. [0,24,70,24] means
                // start at once, buzz 24 ms, pause 70 ms, then buzz 24 ms again.
                long[] pat = (mode==MODE_LOCAL || endResult==myPiece)
                        ? new long[]{0, 24, 70, 24}    // пульс + пауза
                        : new long[]{0, 35};            // одинарный
                vib.vibrate(pat, -1);
            }
            spawnWinFx();
        } else if(logic.full()){
            endResult=3; winAt=now; endAt=now+350; scoreD++; SoundFX.drawS();
        }
        // первый ход «X»: запоминаем клетку и был ли это центр
        int moves=0; for(int i=0;i<9;i++) if(logic.board[i]!=0) moves++;
        // Exactly one piece on the board, and it is X, marks X's opening move. The achievement and
        // challenge checks can then see the cell and whether it was the centre (index 4).
        if(moves==1 && logic.board[idx]==1){ firstMoveCenter= idx==4; firstMoveIdx=idx; }
        settleEnd(); // ачивки + монеты — ПЕРЕД ответным ходом ИИ
        maybeScheduleAi();
    }

    // === конец матча: ачивки + монеты (один раз) ===
    void settleEnd(){
        // Runs once per game, guarded by awarded. won means an X win against the AI, any decisive
        // local game, or a win by myPiece in Bluetooth and online play.
        if(endResult==0||awarded) return; awarded=true;
        boolean won = (endResult!=3) &&
            ((mode==MODE_AI && endResult==1)
             || mode==MODE_LOCAL
             || ((mode==MODE_BT||mode==MODE_ONLINE) && endResult==myPiece));
        // монеты
        if(endResult==3){ coinsAward=2; Settings.addDraw(); }
        else switch(mode){
            // Coins: 2 for a draw; against the AI 10, 25 or 50 by level, and only when X wins; 5
            // for any decisive local game; 30 for a Bluetooth or online win.
            case MODE_AI:  coinsAward = endResult==1 ? (aiLevel==AiPlayer.EASY?10:(aiLevel==AiPlayer.MEDIUM?25:50)) : 0; break;
            case MODE_LOCAL: coinsAward=5; break;
            default: coinsAward = endResult==myPiece?30:0; break;
        }
        // A draw neither adds a loss nor resets the win streak. Only a decisive game that is not
        // won does both.
        if(won){ Settings.addWin(); Settings.pendingCheer=true; }
        else if(endResult!=3) Settings.addLoss();
        if(mode==MODE_LOCAL) Settings.incLocal();
        // The guest win is counted when piece 2 won and this device plays piece 2.
        if(mode==MODE_BT){ Settings.incBt(); if(endResult==2 && myPiece==2) Settings.incBtGuest(); }
        if(mode==MODE_ONLINE){ Settings.incOnline(); if(won) Settings.incOnlineWin(); }
        if(mode==MODE_AI && aiLevel==AiPlayer.HARD && endResult==1) Settings.incHardWin();
        // множитель монет от СЕРИИ ПОБЕД (×1.5 при 3 подряд, ×2 при 5 — на все монеты партии)
        streakMult=1f;
        // The streak is recorded before the multiplier is chosen, so the third consecutive win
        // already earns ×1.5 and the fifth earns ×2.
        if(won){ Settings.recordWin(); if(Settings.winStreak>=5) streakMult=2f; else if(Settings.winStreak>=3) streakMult=1.5f; }
        else if(endResult!=3) Settings.resetStreak();
        // The daily first-win bonus is claimed only by a won game that earns coins.
        if(won && coinsAward>0 && Settings.firstWinToday()){ Settings.markWin(); firstWinX2=true; }
        // Example: a hard AI win of 50 with the first-win ×2 and a five-streak ×2 gives ×4, capped
        // at ×3, so 150 coins. A medium win of 25 with only ×1.5 gives Math.round(37.5) = 38.
        if(coinsAward>0){ // множители перемножаются, но с потолком ×3
            float mult=1f; if(firstWinX2) mult*=2f; mult*=streakMult;
            if(mult>3f) mult=3f;
            coinsAward=Math.round(coinsAward*mult);
            Settings.addCoins(coinsAward);
        }
        // матч чемпионата: записываем результат
        if(champA!=null && champMi>=0)
            Champ.record(champMi, endResult==1?1:(endResult==2?2:0));
        // локалка — общий счёт встреч (матч чемпионов в счёт НЕ идёт)
        if(mode==MODE_LOCAL && champA==null){
            // The local head-to-head tally is updated and saved only for ordinary local games, not
            // championship matches.
            if(endResult==1) Settings.localW1++;
            else if(endResult==2) Settings.localW2++;
            else Settings.localD++;
            Settings.saveLocalScore();
        }
        // Achievements and the daily challenge read this view's fields (such as coinsAward,
        // firstMoveCenter and challengeBonus) after the coins above are settled.
        Achievements.checkGame(this);
        Challenge.check(this); // вызов дня — после ачивок
        if(tournament) checkTournament(); // серия — после всех начислений этой партии
    }

    // Турнир: 5 побед подряд -> +150 монет и кубок. Поражение или ничья обнуляют серию.
    // Кубок — не больше одного в неделю; после 5/5 серия начинается заново.
    void checkTournament(){
        // Only an X win (endResult 1) advances the streak. The fifth win pays the cup and 150
        // coins if this week's cup has not been taken, or sets status 3 otherwise, and either way
        // the count restarts at 0. A draw or an O win resets the count and sets status 4.
        if(endResult==1){
            Settings.tourWins++;
            if(Settings.tourWins>=5){
                int wk=Settings.weekNumber();
                if(Settings.tourWeek!=wk){ Settings.tourWeek=wk; Settings.tourCups++; Settings.addCoins(150); tourStatus=2; }
                else tourStatus=3; // кубок этой недели уже взят
                Settings.tourWins=0;
            } else tourStatus=1;
        } else { Settings.tourWins=0; tourStatus=4; }
        Settings.saveTournament();
    }

    // после паузы — тихо подкладывает свою карамельку
    void maybeScheduleAi(){
        // Only one AI move is ever pending: an earlier post is cancelled before the new 700 ms
        // delay starts.
        if(ai==null||endResult!=0||logic.current!=2) return;
        removeCallbacks(aiRunnable);
        postDelayed(aiRunnable, T_AI_DELAY);
    }
    void doAiMove(){
        // The state is checked again because a restart, a detach or the end of the game can happen
        // during the delay. A negative move from the AI means no move is made.
        if(ai==null||endResult!=0||logic.current!=2) return;
        int m=ai.chooseMove(logic);
        if(m>=0) tryPlace(m, SystemClock.uptimeMillis());
    }

    void restart(){
        // Clears everything about one game, including the bonus flags, the tournament status and
        // the effects, but keeps the running scores. Any pending AI move is cancelled.
        logic.reset(); endResult=0; coinsAward=0; awarded=false; firstWinX2=false;
        firstMoveCenter=false; firstMoveIdx=-1; challengeBonus=0; tourStatus=0; streakMult=1f; winLine=null;
        parts.clear(); fxParts.clear(); fxUntil=0; Arrays.fill(placeTime, 0);
        removeCallbacks(aiRunnable); postInvalidate();
    }
    // взаимный реванш через BT: счёт сохраняется
    void doBtRematch(){
        // Resets the board and effects for a new Bluetooth game, keeps the scores, and clears both
        // readiness flags so the next rematch needs two new presses.
        logic.reset(); endResult=0; coinsAward=0; awarded=false; firstWinX2=false;
        winLine=null; parts.clear(); fxParts.clear(); fxUntil=0; Arrays.fill(placeTime, 0);
        myReady=false; oppReady=false; postInvalidate();
    }

    int cellAt(float x,float y){
        // The cells tile the grid without overlap, so the first hit is the only one. The result is
        // -1 outside the grid or before the first layout.
        for(int i=0;i<9;i++) if(cells[i]!=null && cells[i].contains(x,y)) return i;
        return -1;
    }

    @Override protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Cancels a pending AI move. The Bluetooth listener is cleared only if it still points at
        // this view, and clearing onlineRun makes the poll thread exit at its next check.
        removeCallbacks(aiRunnable);
        if(mode==MODE_BT){
            BluetoothService h=BluetoothService.get();
            if(h.listener==btListener) h.listener=null;
        }
        if(mode==MODE_ONLINE) onlineRun=false; // поток опроса — в отставку
    }

    // покачивающийся угол доски по синусоиде
    float swingAngle(long now){ return (float)Math.sin(now/1350.0)*1.1f; }
    // доска качается — возвращает x,y в локальные координаты доски, чтобы hit-test сработал точно
    float[] unswing(float x, float y, long now){
        // Applies the inverse of the canvas rotation about the same top-centre pivot. At a swing
        // angle of 0 the point comes back unchanged. The entry scaling is not undone here.
        float rad=(float)Math.toRadians(swingAngle(now));
        float cx=boardRect.centerX(), cyT=boardRect.top;
        float dx=x-cx, dy=y-cyT;
        float cs=(float)Math.cos(-rad), sn=(float)Math.sin(-rad);
        return new float[]{cx+dx*cs-dy*sn, cyT+dx*sn+dy*cs};
    }

    // запускает анимацию победы выбранного эффекта
    void spawnWinFx(){
        // The previous effect is cleared first. Cannons only arm fxUntil for 2.3 s after the win
        // and fire from updateWinFx frame by frame. Each other type spawns its particles here, and
        // any type not listed, the burst type included, falls through to confetti.
        fxParts.clear(); fxUntil=0;
        int t = WinFx.ALL[Settings.fxIdx].type;
        if(t==WinFx.T_CANNON) fxUntil = winAt+2300;
        else if(t==WinFx.T_BUBBLES) spawnBubbles();
        else if(t==WinFx.T_HEARTS) spawnHearts();
        else if(t==WinFx.T_GARLAND) spawnGarland();
        else if(t==WinFx.T_RAINBOW) spawnRainbowDrops();
        else spawnConfetti();
    }
    // Дождь радуги: капли валят из невидимой арки над доской, веер по ширине
    private void spawnRainbowDrops(){
        // Thirty drops are spread along an arc that spans cx±arcW (1.24 board widths) and rises
        // 0.55*arcW above the board top at its middle, 20 dp higher still. Each drop is jittered
        // ±15 dp sideways and falls with its own drift and speed.
        float cx=boardRect.centerX(), arcW=boardRect.width()*0.62f;
        for(int i=0;i<30;i++){
            FxP p=new FxP(FxP.M_RAINBOW);
            float u=i/29f, a=3.1416f*u; // 0..PI — дуга слева направо
            p.x=cx-arcW+2*arcW*u + (rnd.nextFloat()-0.5f)*30*dp;
            p.y=boardRect.top - (float)Math.sin(a)*arcW*0.55f - 20*dp; // арка над верхней кромкой доски
            p.vx=(rnd.nextFloat()-0.5f)*40*dp; p.vy=(30+rnd.nextFloat()*60)*dp;
            p.size=(5+rnd.nextFloat()*7)*dp; p.life=1.6f+rnd.nextFloat()*0.9f;
            p.color=RAINBOW[i%RAINBOW.length];
            fxParts.add(p);
        }
    }
    // Гирлянда: один контроллер, ~3.5 раза в секунду бросает искру
    private void spawnGarland(){
        // One invisible controller particle that lives 3.4 s, emits the sparks in update, and
        // draws the wire and bulbs itself.
        FxP p=new FxP(FxP.M_BULB); p.life=3.4f; fxParts.add(p);
    }
    // одна искра: дрожит на месте, разлетается и гаснет
    void addTwinkle(float x, float y, float sz){
        FxP p=new FxP(FxP.M_TWINKLE);
        // Jitters the start by ±4 dp and gives the spark a random drift of up to ±20 dp/s on each
        // axis and a life of 0.35 to 0.6 s.
        p.x=x+(rnd.nextFloat()-0.5f)*8*dp; p.y=y+(rnd.nextFloat()-0.5f)*8*dp; // мелкое дрожание на месте
        p.vx=(rnd.nextFloat()-0.5f)*40*dp; p.vy=(rnd.nextFloat()-0.5f)*40*dp; // искра разбегается и гаснет
        p.size=sz+rnd.nextFloat()*6*dp; p.life=0.35f+rnd.nextFloat()*0.25f;
        p.bm=fxTwinkle; fxParts.add(p);
    }
    // Пузыри: поднимаются от нижней половины доски с покачиванием, растут к концу жизни
    private void spawnBubbles(){
        // Twenty-six bubbles with start delays of up to 1.2 s (negative age) rise from the lower
        // half of the board at 80 to 200 dp/s, swaying sideways. About 60% use the large bubble
        // bitmap.
        for(int i=0;i<26;i++){
            FxP p=new FxP(FxP.M_BUBBLE);
            p.age=-rnd.nextFloat()*1.2f;            // старт вразнобой, все всплывают в разное время
            p.x=boardRect.left+rnd.nextFloat()*boardRect.width();
            p.y=boardRect.centerY()+rnd.nextFloat()*boardRect.height()*0.45f;
            p.vy=-(80+rnd.nextFloat()*120)*dp;
            p.sway=(10+rnd.nextFloat()*20)*dp; p.swayW=2+rnd.nextFloat()*2.5f; p.phase=rnd.nextFloat()*6.2832f;
            p.size=(18+rnd.nextFloat()*30)*dp; p.life=2.2f+rnd.nextFloat()*1.3f;
            p.bm = rnd.nextFloat()<0.6f ? fxBubble : fxBubbleS;
            fxParts.add(p);
        }
    }
    // Сердечки: всплывают от победной линии (или центра) с покачиванием + искры-«магия»
    private void spawnHearts(){
        // Twenty hearts with staggered starts rise from the middle of the winning line, or from
        // the board centre when there is none. Ten twinkles drift up at 20 dp/s around the same
        // point.
        float cx=boardRect.centerX(), cy=boardRect.centerY();
        if(winLine!=null){
            cx=(cells[winLine[0]].centerX()+cells[winLine[2]].centerX())/2;
            cy=(cells[winLine[0]].centerY()+cells[winLine[2]].centerY())/2;
        }
        for(int i=0;i<20;i++){
            FxP p=new FxP(FxP.M_HEART);
            p.age=-rnd.nextFloat()*1.3f;
            p.x=cx+(rnd.nextFloat()-0.5f)*boardRect.width()*0.7f;
            p.y=cy+(rnd.nextFloat()-0.5f)*boardRect.height()*0.3f;
            p.vy=-(70+rnd.nextFloat()*110)*dp;
            p.sway=(8+rnd.nextFloat()*18)*dp; p.swayW=2.2f+rnd.nextFloat()*2.2f; p.phase=rnd.nextFloat()*6.2832f;
            p.size=(20+rnd.nextFloat()*24)*dp; p.life=1.9f+rnd.nextFloat()*0.9f;
            p.bm = rnd.nextFloat()<0.65f ? fxHeart : fxHeartS;
            fxParts.add(p);
        }
        for(int i=0;i<10;i++){            // искры вокруг — «магическая» мелочь
            FxP p=new FxP(FxP.M_TWINKLE);
            p.x=cx+(rnd.nextFloat()-0.5f)*boardRect.width()*0.8f;
            p.y=cy+(rnd.nextFloat()-0.5f)*boardRect.height()*0.6f;
            p.vx=0; p.vy=-20*dp; p.size=(9+rnd.nextFloat()*10)*dp; p.life=0.6f+rnd.nextFloat()*0.5f;
            p.bm=fxTwinkle; fxParts.add(p);
        }
    }

    // Пушки конфетти: бьют по очереди из нижних углов доски, лепестки летят
    // к верху доски. Стрельба идёт до fxUntil после момента победы.
    void updateWinFx(Canvas c, float dt, long now){
        // While fxUntil lies ahead, a volley of two petals fires whenever more than 26 ms have
        // passed since the last one, which at 60 frames per second is every other frame. Each
        // volley alternates between the lower left and lower right corners of the board.
        if(fxUntil>now && WinFx.ALL[Settings.fxIdx].type==WinFx.T_CANNON && now-fxLastShot>26){
            fxLastShot=now;
            fxLeftCannon = !fxLeftCannon;
            float ox = fxLeftCannon ? boardRect.left+boardRect.width()*0.06f : boardRect.right-boardRect.width()*0.06f;
            float oy = boardRect.bottom-boardRect.height()*0.04f;
            for(int i=0;i<2;i++){
                FxP p=new FxP(FxP.M_STREAM);
                p.x=ox; p.y=oy;
                // Each petal is aimed at a random point across the middle half of the board, 60 dp
                // above its top, at 650 to 1000 dp/s. Gravity in update then curves its path.
                float tx=boardRect.centerX()+(rnd.nextFloat()-0.5f)*boardRect.width()*0.5f, ty=boardRect.top-60*dp;
                float dx=tx-p.x, dy=ty-p.y, h=(float)Math.sqrt(dx*dx+dy*dy);
                float spd=(650+rnd.nextFloat()*350)*dp;
                p.vx=dx/h*spd; p.vy=dy/h*spd; p.rot=rnd.nextFloat()*360; p.vr=(rnd.nextFloat()-0.5f)*1100;
                p.size=(13+rnd.nextFloat()*13)*dp; p.life=1.7f+rnd.nextFloat()*0.7f;
                // This gives one third for each of the three petal bitmaps: 1/3 for the first,
                // then half of the remaining 2/3 for each of the others.
                p.bm = rnd.nextInt(3)==0 ? fxStream1 : (rnd.nextInt(2)==0 ? fxStream2 : fxStream3);
                fxParts.add(p);
            }
        }
        // Walking backward allows removal by index. Sparks the garland adds during update are
        // appended at the end and first move on the next frame.
        for(int i=fxParts.size()-1;i>=0;i--){
            FxP p=fxParts.get(i); p.update(dt);
            if(p.dead()) fxParts.remove(i); else p.draw(c);
        }
    }

    // === простые частицы (конфетти / дымок при постановке фишки) ===
    void spawnConfetti(){
        // Forty-six confetti particles burst from the middle of the winning line, or from the
        // board centre when no line is known.
        float cx=boardRect.centerX(), cy=boardRect.centerY();
        if(winLine!=null){
            cx=(cells[winLine[0]].centerX()+cells[winLine[2]].centerX())/2;
            cy=(cells[winLine[0]].centerY()+cells[winLine[2]].centerY())/2;
        }
        for(int i=0;i<46;i++) parts.add(new Particle(cx,cy,false));
    }
    /**
     * Eight small particles puff out of the cell where a piece was just placed.
     */
    void spawnPuff(float x,float y){
        for(int i=0;i<8;i++) parts.add(new Particle(x,y,true));
    }

    /**
     * Colours for the round particles (kind 2).
     */
    static final int[] PCOLORS=new int[]{0xFFEDC22E,0xFFF59563,0xFFEDCF72,0xFFBBADA0,0xFF776E65};
    /**
     * One confetti piece or puff. mini selects the smaller, slower, shorter-lived puff values.
     * kind 0 draws a star, kind 1 a bonbon, and kind 2 a coloured circle.
     */
    private class Particle{
        float x,y,vx,vy,rot,vr,size,life,age; int kind, color; final boolean mini;
        Particle(float sx,float sy,boolean ms){
            x=sx; y=sy; mini=ms;
            float ang=(float)(rnd.nextFloat()*Math.PI-Math.PI/2);
            float spd=((mini?120:260)+rnd.nextFloat()*(mini?200:520))*dp;
            // The vertical speed starts upward, |sin| of the angle times the speed plus a fixed
            // push of 90 or 220 dp/s. Gravity in update then pulls the particle back down.
            vx=(float)Math.cos(ang)*spd*1.4f; vy=-Math.abs((float)Math.sin(ang))*spd-(mini?90:220)*dp;
            vr=(rnd.nextFloat()-0.5f)*720; size=((mini?4:7)+rnd.nextFloat()*(mini?4:9))*dp;
            life=(mini?0.45f:1.2f)+rnd.nextFloat()*(mini?0.35f:0.9f); kind=rnd.nextInt(3);
            color=PCOLORS[rnd.nextInt(PCOLORS.length)];
        }
        /**
         * Gravity is 900 dp/s² for puffs and 1500 dp/s² for confetti. Culling depends on age
         * alone, whatever the position.
         */
        void update(float d){ age+=d; vy+=(mini?900:1500)*dp*d; x+=vx*d; y+=vy*d; rot+=vr*d; }
        boolean dead(){ return age>=life; }
        void draw(Canvas c){
            // Opacity falls linearly over the whole life. For example, halfway through it is at
            // 50%.
            float k=clamp01(1-age/life);
            if(kind==2){ fill.setColor(color); fill.setAlpha((int)(255*k));
                c.drawCircle(x,y,size/2,fill); return; }
            Bitmap b=kind==0?star:bonbon; bmp.setAlpha((int)(255*k));
            tmp.set(x-size,y-size,x+size,y+size);
            c.save(); c.rotate(rot,x,y); c.drawBitmap(b,null,tmp,bmp); c.restore();
            bmp.setAlpha(255);
        }
    }

    // === плавности, по которым всё «поёт» ===
    // ease-OUT-BACK: лёгкий перелёт за 1 (overshoot) — bouncy profile.
    static float easeOutBack(float t){ float u=t-1f; return 2.70158f*u*u*u + 1f + 1.70158f*u*u; }
}
