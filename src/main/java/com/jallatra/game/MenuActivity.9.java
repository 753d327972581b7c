package com.jallatra.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;

// Menu screen: the inner view handles shop purchases and draws the achievement list,
// achievement banner, daily challenge pill and profile badge.
public class MenuActivity extends Activity {

	private class MenuView extends View {
		final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		float dp;
		Vibrator vib;
		final RectF tmp = new RectF();
		long partyUntil = -1;
		int shopTab = 0;
		void tapCard(int i) {
			long now = SystemClock.uptimeMillis();
			if (shopTab == 0) {
				BoardSkin s = BoardSkin.ALL[i];
				boolean active = Settings.boardIdx == i, unlocked = Settings.owned(i);
				int price = s.effPrice();
				// Tapping the card already in use does nothing, and returns before the invalidate
				// at the end.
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
				com.jallatra.game.WallSnack s = com.jallatra.game.WallSnack.ALL[i];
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
				// Every tab other than 0 to 5 and 7 lands here. Indices below the hat count are
				// hats, and the one card after them is the treat.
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
			// Redraws on the next frame so the shake, hint, party or new selection shows at once.
			postInvalidateOnAnimation();
		}

		final Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Path clipP = new Path();

		float achScroll = 0;
		long achAtM = -1;
		int shakeIdx = -1;
		long shakeAt = -1, hintAt = -1;
		int hintNeed = 0;
		final RectF profPill = new RectF(), profAva = new RectF();


		void drawAchList(Canvas c) {
			int w = getWidth(), h = getHeight();
			float top = h * 0.245f, bot = h * 0.725f, rowH = h * 0.075f;
			int n = Achievements.NAMES.length;
			UiButton.smallTextA(c, text, "открыто " + Achievements.unlockedCount() + " из " + n,
				w / 2f, h * 0.225f, dp * 13f, w, Paint.Align.CENTER, 0.8f);
			Bitmap star = Assets.get("particle_star");
			c.save();
			c.clipRect(0, top, w, bot);
			// Rows are laid out from y = 0 and shifted by achScroll. The clip keeps scrolled rows
			// between 24.5% and 72.5% of the height.
			c.translate(0, top - achScroll);
			for (int i = 0; i < n; i++) {
				boolean got = Achievements.unlocked(i);
				// Locked achievements draw at half alpha, and their descriptions at 0.375.
				float a = got ? 1f : 0.5f;
				float y = i * rowH, s = rowH * 0.42f;
				bmp.setAlpha((int)(255 * a));
				tmp.set(w * 0.07f, y + rowH * 0.5f - s / 2, w * 0.07f + s, y + rowH * 0.5f + s / 2);
				c.drawBitmap(star, null, tmp, bmp);
				// bmp and pf are shared by every draw method, so alpha and style are put back to
				// 255 and FILL after each use.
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

		void drawAchBannerM(Canvas c, long nowM) {
			if (Achievements.pending.isEmpty()) { achAtM = -1; return; }
			// Starting the timer on first draw, rather than when the achievement was queued, means
			// a banner queued while the menu was hidden still shows in full.
			if (achAtM < 0) achAtM = nowM;
			float t = (nowM - achAtM) / 1000f;
			// The banner lives 3 s from the first frame it is shown. After that the head of the
			// queue is dropped and the timer is reset, so the next pending achievement starts its
			// own 3 s on a later frame.
			if (t > 3f) { Achievements.pending.remove(0); achAtM = -1; return; }
			// Fades in over the first 0.25 s and out over the last 0.4 s. For example, at t = 2.8
			// s the alpha is 1 × (0.2 / 0.4) = 0.5.
			float a = clamp01(t / 0.25f) * clamp01((3f - t) / 0.4f);
			int id = Achievements.pending.get(0);
			int w = getWidth(), h = getHeight();
			float bh = dp * 34f;
			RectF r = new RectF((w - w * 0.86f) / 2, h * 0.36f - bh / 2, (w + w * 0.86f) / 2, h * 0.36f + bh / 2);
			pf.setColor(0xFFFAF8EF);
			pf.setAlpha((int)(255 * a));
			c.drawRoundRect(r, bh / 2, bh / 2, pf);
			pf.setColor(0xFFEDC22E);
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

		
		void drawChallenge(Canvas cv, float at) {
			float a; float dy;
			// Timeline in ms: slide up from 20 dp below while fading in until 450, hold until
			// 4600, then fade while rising 34 dp until 5300, after which nothing is drawn.
			if (at < 450) { float t = at / 450f; a = t; dy = (1 - t) * 20 * dp; }
			else if (at < 4600) { a = 1f; dy = 0; }
			else if (at < 5300) { float t = (at - 4600) / 700f; a = 1 - t; dy = -t * 34 * dp; }
			else return;
			Challenge.ensure();
			boolean done = Settings.challengeDone;
			String label = done ? "Вызов дня выполнен  ✓" : Challenge.text();
			float pad = dp * 12f, icon = dp * 16f, gap = dp * 8f, hgt = dp * 34f;
			text.setTextSize(dp * 13f);
			// The width includes the reward suffix only while the challenge is open, matching the
			// text drawn below.
			float tw = text.measureText(label) + (done ? 0 : text.measureText("   •  +" + Challenge.reward()));
			// Capped at 94% of the view width, so a long challenge text can overrun the pill
			// rather than push it off screen.
			float wPill = Math.min(getWidth() * 0.94f, pad + icon + gap + tw + pad);
			RectF r = new RectF((getWidth() - wPill) / 2, getHeight() * 0.262f - hgt / 2,
				(getWidth() + wPill) / 2, getHeight() * 0.262f + hgt / 2);
			r.offset(0, dy);
			// Three passes make up the pill: a translucent backing, an opaque fill, then the gold
			// outline. Each pass is scaled by the same fade alpha.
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

		void pill(Canvas cv, RectF r, int color, boolean stroke) {
			pf.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
			pf.setStrokeWidth(dp * 2.5f);
			pf.setColor(color);
			cv.drawRoundRect(r, r.height() / 2, r.height() / 2, pf);
			// Restores FILL so callers that draw with pf afterwards do not inherit a stroke.
			pf.setStyle(Paint.Style.FILL);
		}
		void drawRoundAvatar(Canvas c, Bitmap b, RectF r, float ringW, int ringColor) {
			float rad = Math.min(r.width(), r.height()) / 2f;
			clipP.reset(); clipP.addCircle(r.centerX(), r.centerY(), rad, Path.Direction.CW);
			c.save(); c.clipPath(clipP);
			// Uses max, not min, so the bitmap covers the whole circle and the overflow is
			// clipped. For example, a 64×128 image in a 40 px circle scales by 0.625 to 40×80 and
			// loses the top and bottom.
			float s = Math.max(rad * 2f / b.getWidth(), rad * 2f / b.getHeight());
			float wd = b.getWidth() * s, hd = b.getHeight() * s;
			tmp.set(r.centerX() - wd / 2, r.centerY() - hd / 2, r.centerX() + wd / 2, r.centerY() + hd / 2);
			c.drawBitmap(b, null, tmp, bmp);
			c.restore();
			if (ringW > 0) {
				pf.setStyle(Paint.Style.STROKE);
				pf.setStrokeWidth(ringW);
				pf.setColor(ringColor);
				// The radius is pulled in by half the stroke so the ring stays inside r instead of
				// spilling past the avatar bounds.
				c.drawCircle(r.centerX(), r.centerY(), rad - ringW / 2 + 0.5f, pf);
				pf.setStyle(Paint.Style.FILL);
			}
		}
		String shortName(Paint p, float maxW) {
			String n = Settings.profileName;
			if (p.measureText(n) <= maxW) return n;
			while (n.length() > 1 && p.measureText(n + "…") > maxW) n = n.substring(0, n.length() - 1);
			return n + "…";
		}
		void drawProfile(Canvas c) {
			float A = dp * 21;
			text.setTextSize(dp * 16);
			String name = shortName(text, getWidth() * 0.30f);
			float tw = text.measureText(name);
			float ch = getHeight() * 0.075f, rx = getWidth() * 0.95f;
			// The pill is anchored to the right edge at 95% width and grows leftward with the name
			// width. It is kept in profPill and profAva for later use.
			profPill.set(rx - A - dp * 8 - tw - dp * 14, ch - A * 0.95f,
				rx, ch + A * 0.95f);
			pf.setStyle(Paint.Style.FILL);
			pf.setColor(0x59776E65);
			c.drawRoundRect(profPill, A, A, pf);
			profAva.set(profPill.left + dp * 5, ch - A / 2, profPill.left + dp * 5 + A, ch + A / 2);
			Bitmap avaB = vkAvatar();
			// When vkAvatar() returns null, the built-in avatar chosen by Settings.profileAvatar
			// is used instead.
			if (avaB != null) drawRoundAvatar(c, avaB, profAva, dp * 2f, 0xFFFAF8EF);
			else c.drawBitmap(Assets.get(Champ.AVATARS[Settings.profileAvatar]), null, profAva, bmp);
			AvaFrame.draw(c, Settings.avaIdx, profAva, bmp);
			UiButton.smallTextA(c, text, name, profAva.right + dp * 8, ch + A * 0.26f,
				dp * 16, getWidth(), Paint.Align.LEFT, 0.95f);
		}

	}

}
