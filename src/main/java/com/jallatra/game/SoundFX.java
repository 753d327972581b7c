/*
 * Loads seven short WAV effects from assets into one shared SoundPool, then plays them by id
 * through named helpers. The enabled flag mutes every helper at once, and a missing file yields id
 * 0, which play ignores.
 */
package com.jallatra.game;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.IOException;

/** Крошечный плеер UI-звуков (assets/sounds/*.wav) на SoundPool. Ошибки загрузки глушим. */
final class SoundFX {
    volatile static boolean enabled = true;

    private static SoundPool pool;
    private static int place, click, win, lose, draw, bump, fizz;

    private SoundFX() {}

    static void init(Context ctx) {
        // Runs once: later calls reuse the existing pool and ids.
        if (pool != null) return;
        SoundPool.Builder b = new SoundPool.Builder();
        // At most four effects sound together; past that, SoundPool stops streams to make room.
        b.setMaxStreams(4);
        b.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        pool = b.build();
        place = load(ctx, "sounds/place.wav");
        click = load(ctx, "sounds/click.wav");
        win = load(ctx, "sounds/win.wav");
        lose = load(ctx, "sounds/lose.wav");
        draw = load(ctx, "sounds/draw.wav");
        bump = load(ctx, "sounds/bump.wav");
        fizz = load(ctx, "sounds/fizz.wav");
    }

    private static int load(Context ctx, String f) {
        try {
            AssetFileDescriptor d = ctx.getAssets().openFd(f);
            // SoundPool loads asynchronously, so playing an id before its load finishes gives no
            // sound.
            int id = pool.load(d, 1);
            d.close();
            return id;
        } catch (IOException e) { return 0; } // нет файла — без звука
    }

    static void play(int id) {
        if (!enabled) return;
        SoundPool p = pool;
        if (p == null || id == 0) return;
        // Plays at 0.9 volume on both channels, priority 1, with loop 0 so it plays once, at
        // normal rate 1.
        p.play(id, 0.9f, 0.9f, 1, 0, 1f);
    }

    static void place() { play(place); }
    static void click() { play(click); }
    static void win()   { play(win); }
    static void lose()  { play(lose); }
    static void drawS() { play(draw); }
    static void bump()  { play(bump); }
    static void fizz()  { play(fizz); }
}
