package com.jallatra.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public class MenuActivity extends Activity {

  private class MenuView extends View {
    final Paint bmp = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    final android.graphics.RectF bgRect = new android.graphics.RectF();
    final android.graphics.RectF mascotRect = new android.graphics.RectF();
    final android.graphics.RectF tmp = new android.graphics.RectF();
    final UiButton[] btns = new UiButton[5];
    long partyUntil = -1;
    final Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);

    int dailyBonus = 0;
    long splashAt = -1;      // старт сплэша
    boolean splashAnchored = false;
    volatile boolean loading = true; // true пока ассеты не загружены
    boolean vkGateHeld = false;      // сплэш держим пока не вошли через VK
    long gateOutAt = -1;             // момент начала плавного ухода гейта (после входа)
    long hopAt = -1;         // начало короткого прыжка маскота
    long nextHopAt = -1;     // момент следующего случайного прыжка
    long cheerUntil = -1;    // короткая радость маскота (случайный порыв)
    long nextCheerAt = -1;   // момент следующего случайного порыва
    final int[] mcycle = {1, 2, 3, 5}; // кадры глаз маскота, сменяются по кругу
    int state = 0;
    long introAt = -1;       // якорь интро-анимации (выезд)
    long stateAt = -1;       // момент последней смены подэкрана (для его выезда)
    final android.graphics.RectF privRect = new android.graphics.RectF();
    boolean privPressed = false;
    float dp;

    @Override protected void onDraw(Canvas canvas) {
      final long now = android.os.SystemClock.uptimeMillis();
      // пока ассеты не готовы — только экран загрузки
      if (loading) { drawLoading(canvas, now); postInvalidateOnAnimation(); return; }
      if (splashAt < 0) splashAt = now; // старт кат-сцены
      final float su = (now - splashAt) / 1000f;
      // Once splashAnchored is set the gate never holds the scene again, even if vkUserId becomes
      // null later. Before that, a null id keeps the splash up however much time has passed.
      final boolean vkGate = !splashAnchored && com.jallatra.game.Settings.vkUserId == null;
      // сплэш держим пока не закончилась кат-сцена И не вошли через VK
      if (su < 1.15f || vkGate) {
        drawSplash(canvas, now, 1f); vkGateHeld = vkGate;
        if (com.jallatra.game.Settings.vkUserId == null) drawVkGate(canvas, now); // кнопка входа
        postInvalidateOnAnimation(); return;
      }
      if (!splashAnchored) {
        // первый кадр уже после входа — вся анимация ОДИН РАЗ с этого момента,
        // а не сотни мс, когда сплэш прозрачно перекрыл начало
        if (vkGateHeld) { gateOutAt = now; vkGateHeld = false; } // плавный уход гейта после входа
        // Runs once. All intro and substate animation timers start here rather than at splashAt,
        // so the slide-ins are not spent while the splash still covers the screen.
        introAt = now; stateAt = now; splashAnchored = true;
      }
      // Fallback anchors in case the fields were reset to -1 elsewhere. stateAt falls back to
      // introAt so the buttons animate together with the intro.
      if (introAt < 0) introAt = now;
      if (stateAt < 0) stateAt = introAt;
      final float t = now - introAt;        // мс с входа в сцену
      final float ts = now - stateAt;       // мс с вхождения в текущий подэкран
      final int w = getWidth(), h = getHeight();
      canvas.drawBitmap(Assets.get(com.jallatra.game.BackgroundSkin.ALL[com.jallatra.game.Settings.bgIdx].asset), null, bgRect, bmp);
      if (com.jallatra.game.Settings.wallpaper) com.jallatra.game.Wallpaper.draw(canvas, w, h, now, bmp, state == 5 ? 0.55f : 1f); // живые обои
      drawCoins(canvas);
      if (state != 1) drawProfile(canvas);
      // входное «выскакивание» заголовка/маскота упругим отскоком (easeOutBack)
      final float tT = easeOutBack(clamp01((t - 0) / 500f));      // заголовок
      final float tB = easeOutBack(clamp01((t - 130f) / 500f));   // вторая строка заголовка
      final float tM = easeOutBack(clamp01((t - 700f) / 520f));   // маскот
      if (state == 8 || state == 10 || state == 11 || state == 12) {
        canvas.save(); canvas.translate(0, -(1f - tT) * 70f * dp);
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
      if (state != 4 && state != 5 && state != 8 && state != 10 && state != 11 && state != 12)
        UiButton.smallTextA(canvas, text,
            state == 6 ? "каждый с каждым • очки 3/1/0" : "кто первый выложит три угощения в ряд",
            w / 2f, h * 0.155f + 78f * dp + (1f - clamp01((t - 380f) / 350f)) * 10f * dp,
            14f * dp, w * 0.92f, Paint.Align.CENTER, 0.85f * clamp01((t - 380f) / 350f));
      if (state == 0) drawChallenge(canvas, ts);
      for (int bi = 0; bi < btns.length; bi++) {
        UiButton b = btns[bi];
        if (b == null || b.label == null) continue;
        // Buttons pop in one after another, 110 ms apart, starting 240 ms after the substate
        // begins. Button 2 starts at ts = 460 and finishes at 880.
        float tt = easeOutBack(clamp01((ts - 240f - bi * 110) / 420f));
        // easeOutBack(0) is about 0, so a button that has not started is skipped instead of drawn
        // at scale 0.6.
        if (tt <= 0.01f) continue;            // ещё не выскочила
        canvas.save();
        canvas.translate(b.rect.centerX(), b.rect.centerY());
        float sc = 0.6f + 0.4f * tt;          // упруго выезжает с уменьшения до 1
        canvas.scale(sc, sc);
        canvas.translate(-b.rect.centerX(), -b.rect.centerY());
        if (state == 1 && bi == 0) drawPlayBtn(canvas, b);
        else if (state == 1 && bi == 1) drawTournamentBtn(canvas, b);
        else b.draw(canvas, bmp, text);
        canvas.restore();
      }
      if (state == 1) drawBoardBtn(canvas);
      if (state == 11) drawRoomScreen(canvas, now);
      if (state == 12) drawDonateScreen(canvas, now);
      if (state == 6) drawChamp(canvas, now);
      if (state == 4) drawShop(canvas, now);
      if (state == 5) drawAchList(canvas);
      if (state == 10) drawFrameList(canvas);
      FrameSkin.draw(canvas, w, h, bmp); // рамка экрана
      drawAchBannerM(canvas, now);
      if (state == 0 && dailyBonus > 0) drawDailyBonus(canvas, now);
      if (state == 8) drawProfileScreen(canvas, now);
      // маскот выезжает сверху последним
      final float tY = (1f - tM) * 90f * dp;
      // While achievements are queued, the party keeps being extended to 1.5 s past the current
      // frame, so it ends 1.5 s after the queue empties.
      if (!com.jallatra.game.Achievements.pending.isEmpty()) partyUntil = now + 1500;
      boolean party = now < partyUntil || now < cheerUntil;
      // покачивание маскота; в пати он быстро подпрыгивает
      float bob = (float)Math.sin(now / 800.0) * 3f * dp - tY;
      if (party) bob -= Math.abs((float)Math.sin(now / 130.0)) * 12f * dp;
      // если действие пета не рисуется само — рисуем обычного маскота
      if (state != 3 && !com.jallatra.game.PetAction.drawAction(canvas, now, mascotRect, dp, bmp, text)) {
      com.jallatra.game.PetSkin ps = com.jallatra.game.PetSkin.cur();
      if (nextHopAt < 0) nextHopAt = now + 2400;
      if (nextCheerAt < 0) nextCheerAt = now + 8000;
      // Random hops and cheers start only outside a party. The pseudo-random gap comes from sin or
      // cos of the clock: 3.4 to 8.6 s for hops and 17 to 38 s for cheers.
      if (!party && now >= nextHopAt) { hopAt = now; nextHopAt = now + 3400 + (long)(Math.abs(Math.sin(now / 5.0)) * 5200); }
      if (!party && now >= nextCheerAt) { cheerUntil = now + 1400; nextCheerAt = now + 17000 + (long)(Math.abs(Math.cos(now / 13.0)) * 21000); }
      float hopY = 0, scX = 1f, scY = 1f;
      // A hop lasts 520 ms. Height follows a half sine with a 24 dp peak, and the squash and
      // stretch runs a full sine period, so the scales are back at 1 when the hop ends.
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
      float brX = 1f - 0.012f * breathe, brY = 1f + breathe * 0.018f;
      float rot = party ? (float)Math.sin(now / 150.0) * 6f : (float)Math.sin(now / 1300.0) * 2.5f;
      // кадр глаз: в пати чередуются три кадра, иначе реакция на действие или цикл mcycle
      long slot = (now / 110) % 3;
      String file;
      if (party) file = slot == 0 ? ps.c(1) : slot == 1 ? ps.e(6) : ps.c(2);
      else if (com.jallatra.game.PetAction.bubbleEmo() > 0) file = ps.e(com.jallatra.game.PetAction.bubbleEmo()); // реакция на действие
      else { final int[] mc = mcycle;
        file = ps.e(mc[(int)((now / 1900) % mc.length)]); }
      // картинка привязана к низу, x по центру — кадры не прыгают друг относительно друга
      float cx = mascotRect.centerX(), baseY = mascotRect.bottom;
      Bitmap bitmap = Assets.get(file);
      // Falls back to the first eye frame if the chosen file has no bitmap. The aspect-ratio math
      // below divides by the bitmap size, so that frame must exist.
      if (bitmap == null) bitmap = Assets.get(ps.e(1));
      // Height follows the bitmap's aspect ratio at a fixed width. For example, a width of 200
      // with a 300×400 image gives a height of about 266.
      float dw = mascotRect.width(), dh = dw * bitmap.getHeight() / bitmap.getWidth();
      tmp.set(cx - dw / 2, baseY - dh, cx + dw / 2, baseY);
      canvas.save();
      canvas.translate(0, bob - hopY);
      // Rotation and scaling pivot on the bottom center, so the mascot's feet stay in place while
      // it sways and breathes.
      canvas.rotate(rot, cx, baseY);
      canvas.scale(brX * scX, brY * scY, cx, baseY);
      canvas.drawBitmap(bitmap, null, tmp, bmp);
      // шляпа по тем же границам тела
      com.jallatra.game.HatSkin.draw(canvas, tmp, bmp);
      canvas.restore();
      if (party) drawPartyBits(canvas, now);
      } // обычный маскот
      if (state != 3) com.jallatra.game.PetAction.drawOverlays(
          canvas, now, mascotRect, dp, bmp, text);

      final float tF = clamp01((t - 900f) / 400f); // появление надписи версии
      if (state == 3) UiButton.smallTextA(canvas, text, "v2.9.68 • мелочи",
          w - 12f * dp, h * 0.968f, 12f * dp, w * 0.42f, Paint.Align.RIGHT, 0.7f * tF);
      else UiButton.smallTextA(canvas, text, "v2.9.68 • мелочи",
          w / 2f, h * 0.966f, 12f * dp, w * 0.9f, Paint.Align.CENTER, 0.7f * tF);
      if (state == 3) {
        text.setTextSize(12f * dp);
        final String priv = "Политика конфиденциальности";
        float pw = 24f * dp + text.measureText(priv), ph = 26f * dp,
              py = h * 0.968f; // на уровне строки версии
        // The privacy button's rect is recomputed every frame, since touch handling checks
        // privRect, and it only matches the screen in state 3.
        privRect.set(10f * dp, py - ph / 2, 10f * dp + pw, py + ph / 2);
        pf.setStyle(Paint.Style.FILL);
        // The backing gets darker while privPressed is set.
        pf.setColor(privPressed ? 0x33776E65 : 0x14776E65); // полупрозрачная подложка
        canvas.drawRoundRect(privRect, ph / 2, ph / 2, pf);
        UiButton.smallTextA(canvas, text, priv, 10f * dp + pw / 2, py + 4f * dp,
            12f * dp, pw, Paint.Align.CENTER, 0.95f * tF);
      }
      drawOnlineOverlay(canvas, now);
      // сплэш плавно гаснет: в конце кат-сцены или после ухода гейта
      final float fade = su < 1.5f ? (1.5f - su) / 0.35f
          : gateOutAt < 0 ? 0f : 1f - (now - gateOutAt) / 500f;
      if (fade > 0.01f) drawSplash(canvas, now, clamp01(fade));
      postInvalidateOnAnimation();
    }

  }
}
