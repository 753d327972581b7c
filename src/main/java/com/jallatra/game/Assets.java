/*
 * Loads the game's sprite bitmaps and font into static shared state. Each sprite is decoded from a
 * downloaded content folder when a matching file exists there, and from the packaged assets
 * otherwise. loadSplash runs first: it records the content directory, decodes the two splash
 * sprites and the font, and raises progress to at least 0.05. load then decodes every name in the
 * sprite list while advancing progress toward 0.98, creates the font, calls Settings.load and
 * SoundFX.init, and only then marks the set complete. Both loaders lock on the class, so they
 * never interleave, while other threads poll progress and loaded() and fetch bitmaps through get.
 */
package com.jallatra.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Ресурсы: спрайты из assets (работают офлайн с установки) + шрифт игры.
 *
 * {@link #loadSplash} декодирует только спрайты заставки (быстро).
 * {@link #load} загружает весь набор; файлы из каталога загруженного
 * контента имеют приоритет над assets.
 */
final class Assets {

    /** Спрайты лежат как assets/sprites/&lt;имя&gt;.png и в загруженном
     *  наборе — как &lt;имя&gt;.png (тут же скачанные перекрывают assets). */
    private static final String[] SPRITES = {
            "bg", "bg_night", "bg_mint", "bg_sunset",
            "board", "board_1", "board_2", "board_3", "board_4",
            "board_5", "board_6", "board_7", "coin",
            "x_candy", "o_candy", "cell_highlight", "victory_burst",
            "piece_macaron", "piece_eclair", "piece_cane", "piece_mint",
            "piece_apple", "piece_cherry", "piece_ginger", "piece_snow",
            "frame_candy_c", "frame_candy_s",
            "frame_rope_c", "frame_rope_s",
            "frame_cookie_c", "frame_cookie_s",
            "frame_gold_c", "frame_gold_s",
            "hat_chef", "hat_santa", "hat_prop", "hat_crown",
            "rope_0", "rope_1", "rope_2", "rope_3",
            "rope_4", "rope_5", "rope_6", "rope_7",
            "knot_0", "knot_1", "knot_2", "knot_3",
            "knot_4", "knot_5", "knot_6", "knot_7",
            "particle_star", "particle_bonbon",
            "btn_normal", "btn_pressed", "vk_logo",
            "logo_badge",
            "mascot_e1", "mascot_e2", "mascot_e3",
            "mascot_e4", "mascot_e5", "mascot_e6",
            "lbl_duo", "lbl_vsai", "lbl_easy", "lbl_medium", "lbl_hard",
            "lbl_back", "lbl_again", "lbl_menu",
            "lbl_host", "lbl_join", "lbl_cancel", "lbl_refresh",
            "lbl_ach", "lbl_newgame", "lbl_multi",
            "lbl_settings", "lbl_sound_on", "lbl_sound_off",
            "lbl_vibro_on", "lbl_vibro_off",
            "frame_candy9", "sand_clock",
            "avaf_caramel", "avaf_choco", "avaf_coins", "avaf_rainbow",
            "avaf_royal", "avaf_candycane", "avaf_silver", "avaf_gold",
            "avaf_emerald", "avaf_legend", "avaf_jelly", "avaf_strawberry",
            "avaf_cookie", "avaf_marshmallow", "avaf_icecream", "avaf_waffle",
            "avaf_prof", "avaf_friend", "avaf_care", "avaf_champ",
            "lbl_wall_on", "lbl_wall_off",
            "lbl_tournament", "lbl_champ", "lbl_champstart", "lbl_champplay",
            "lbl_champnew", "lbl_champstop",
            "lbl_quick", "lbl_play",
            "lbl_online", "lbl_bt", "lbl_ramy", "lbl_code", "lbl_room",
            "lbl_enter", "lbl_topup",
            // вторая часть полей
            "board_8", "board_9", "board_10", "board_11", "board_12", "board_13",
            "board_14", "board_15", "board_16", "board_17",
            "rope_8", "rope_9", "rope_10", "rope_11", "rope_12", "rope_13",
            "rope_14", "rope_15", "rope_16", "rope_17",
            "knot_8", "knot_9", "knot_10", "knot_11", "knot_12", "knot_13",
            "knot_14", "knot_15", "knot_16", "knot_17",
            // ещё фигуры
            "piece_rock", "piece_wheel", "piece_berry", "piece_bagel",
            "piece_mocca", "piece_donut", "piece_cloud", "piece_rainbow",
            "piece_honey", "piece_amber",
            "piece_cocox", "piece_cocoo", "piece_cherryx", "piece_cherryo",
            "piece_lemonx", "piece_lemono", "piece_marzx", "piece_marzo",
            "piece_condx", "piece_condo", "piece_pumpx", "piece_pumpo",
            // декоративная система: частицы и фоны
            "fx_twinkle", "fx_bubble", "fx_bubble_s", "fx_stream1",
            "fx_stream2", "fx_stream3", "fx_heart2", "fx_heart_s",
            "fx_rainbow", "fx_bulb", "fx_bulb2",
            "bg_fire", "bg_space", "bg_rainbow", "bg_meadow",
            "star_lolly", "moon_cookie", "heart_candy", "heart_gum",
            "drop_candy", "lolly_stick",
            "confetti_roll", "confetti_fan",
            // ещё шапки и зверюшки
            "hat_pirate", "hat_wizard", "hat_cat", "hat_berry",
            "pet_bunny_e1", "pet_bunny_e2", "pet_bunny_e3",
            "pet_bunny_e4", "pet_bunny_e5", "pet_bunny_e6",
            "pet_bear_e1", "pet_bear_e2", "pet_bear_e3",
            "pet_bear_e4", "pet_bear_e5", "pet_bear_e6",
            "pet_cat_e1", "pet_cat_e2", "pet_cat_e3",
            "pet_cat_e4", "pet_cat_e5", "pet_cat_e6",
            "pet_fox_e1", "pet_fox_e2", "pet_fox_e3",
            "pet_fox_e4", "pet_fox_e5", "pet_fox_e6",
            "pet_owl_e1", "pet_owl_e2", "pet_owl_e3",
            "pet_owl_e4", "pet_owl_e5", "pet_owl_e6",
            // кадры c1/c2, горшок и мячик
            "mascot_c1", "mascot_c2",
            "pet_bunny_c1", "pet_bunny_c2", "pet_bear_c1", "pet_bear_c2",
            "pet_cat_c1", "pet_cat_c2", "pet_fox_c1", "pet_fox_c2",
            "pet_owl_c1", "pet_owl_c2",
            "potty", "toy_ball",
            // кадры ухода за талисманом: еда, тычок, сон, игра, горшок
            "food_mascot_cola_f1", "food_mascot_cola_f2", "food_mascot_cola_f3",
            "food_mascot_cola_f4", "food_mascot_cola_f5",
            "food_mascot_donut_f1", "food_mascot_donut_f2", "food_mascot_donut_f3", "food_mascot_donut_f4",
            "food_mascot_juice_f1", "food_mascot_juice_f2", "food_mascot_juice_f3", "food_mascot_juice_f4",
            "food_mascot_cocktail_f1", "food_mascot_cocktail_f2", "food_mascot_cocktail_f3",
            "food_mascot_cocktail_f4", "food_mascot_cocktail_f5",
            "act_mascot_poke_f1", "act_mascot_poke_f2", "act_mascot_poke_f3", "act_mascot_poke_f4",
            "act_mascot_sleep_f1", "act_mascot_sleep_f2", "act_mascot_sleep_f3", "act_mascot_sleep_f4",
            "act_mascot_play_f1", "act_mascot_play_f2", "act_mascot_play_f3", "act_mascot_play_f4",
            "act_mascot_potty_f1", "act_mascot_potty_f2", "act_mascot_potty_f3", "act_mascot_potty_f4",
            // то же для зверюшек
            "food_pet_bunny_cola_f1", "food_pet_bunny_cola_f2", "food_pet_bunny_cola_f3",
            "food_pet_bunny_cola_f4", "food_pet_bunny_cola_f5",
            "food_pet_bunny_donut_f1", "food_pet_bunny_donut_f2", "food_pet_bunny_donut_f3", "food_pet_bunny_donut_f4",
            "food_pet_bunny_juice_f1", "food_pet_bunny_juice_f2", "food_pet_bunny_juice_f3", "food_pet_bunny_juice_f4",
            "food_pet_bunny_cocktail_f1", "food_pet_bunny_cocktail_f2", "food_pet_bunny_cocktail_f3",
            "food_pet_bunny_cocktail_f4", "food_pet_bunny_cocktail_f5",
            "act_pet_bunny_poke_f1", "act_pet_bunny_poke_f2", "act_pet_bunny_poke_f3", "act_pet_bunny_poke_f4",
            "act_pet_bunny_sleep_f1", "act_pet_bunny_sleep_f2", "act_pet_bunny_sleep_f3", "act_pet_bunny_sleep_f4",
            "act_pet_bunny_play_f1", "act_pet_bunny_play_f2", "act_pet_bunny_play_f3", "act_pet_bunny_play_f4",
            "act_pet_bunny_potty_f1", "act_pet_bunny_potty_f2", "act_pet_bunny_potty_f3", "act_pet_bunny_potty_f4",
            "food_pet_bear_cola_f1", "food_pet_bear_cola_f2", "food_pet_bear_cola_f3",
            "food_pet_bear_cola_f4", "food_pet_bear_cola_f5",
            "food_pet_bear_donut_f1", "food_pet_bear_donut_f2", "food_pet_bear_donut_f3", "food_pet_bear_donut_f4",
            "food_pet_bear_juice_f1", "food_pet_bear_juice_f2", "food_pet_bear_juice_f3", "food_pet_bear_juice_f4",
            "food_pet_bear_cocktail_f1", "food_pet_bear_cocktail_f2", "food_pet_bear_cocktail_f3",
            "food_pet_bear_cocktail_f4", "food_pet_bear_cocktail_f5",
            "act_pet_bear_poke_f1", "act_pet_bear_poke_f2", "act_pet_bear_poke_f3", "act_pet_bear_poke_f4",
            "act_pet_bear_sleep_f1", "act_pet_bear_sleep_f2", "act_pet_bear_sleep_f3", "act_pet_bear_sleep_f4",
            "act_pet_bear_play_f1", "act_pet_bear_play_f2", "act_pet_bear_play_f3", "act_pet_bear_play_f4",
            "act_pet_bear_potty_f1", "act_pet_bear_potty_f2", "act_pet_bear_potty_f3", "act_pet_bear_potty_f4",
            "food_pet_cat_cola_f1", "food_pet_cat_cola_f2", "food_pet_cat_cola_f3",
            "food_pet_cat_cola_f4", "food_pet_cat_cola_f5",
            "food_pet_cat_donut_f1", "food_pet_cat_donut_f2", "food_pet_cat_donut_f3", "food_pet_cat_donut_f4",
            "food_pet_cat_juice_f1", "food_pet_cat_juice_f2", "food_pet_cat_juice_f3", "food_pet_cat_juice_f4",
            "food_pet_cat_cocktail_f1", "food_pet_cat_cocktail_f2", "food_pet_cat_cocktail_f3",
            "food_pet_cat_cocktail_f4", "food_pet_cat_cocktail_f5",
            "act_pet_cat_poke_f1", "act_pet_cat_poke_f2", "act_pet_cat_poke_f3", "act_pet_cat_poke_f4",
            "act_pet_cat_sleep_f1", "act_pet_cat_sleep_f2", "act_pet_cat_sleep_f3", "act_pet_cat_sleep_f4",
            "act_pet_cat_play_f1", "act_pet_cat_play_f2", "act_pet_cat_play_f3", "act_pet_cat_play_f4",
            "act_pet_cat_potty_f1", "act_pet_cat_potty_f2", "act_pet_cat_potty_f3", "act_pet_cat_potty_f4",
            "food_pet_fox_cola_f1", "food_pet_fox_cola_f2", "food_pet_fox_cola_f3",
            "food_pet_fox_cola_f4", "food_pet_fox_cola_f5",
            "food_pet_fox_donut_f1", "food_pet_fox_donut_f2", "food_pet_fox_donut_f3", "food_pet_fox_donut_f4",
            "food_pet_fox_juice_f1", "food_pet_fox_juice_f2", "food_pet_fox_juice_f3", "food_pet_fox_juice_f4",
            "food_pet_fox_cocktail_f1", "food_pet_fox_cocktail_f2", "food_pet_fox_cocktail_f3",
            "food_pet_fox_cocktail_f4", "food_pet_fox_cocktail_f5",
            "act_pet_fox_poke_f1", "act_pet_fox_poke_f2", "act_pet_fox_poke_f3", "act_pet_fox_poke_f4",
            "act_pet_fox_sleep_f1", "act_pet_fox_sleep_f2", "act_pet_fox_sleep_f3", "act_pet_fox_sleep_f4",
            "act_pet_fox_play_f1", "act_pet_fox_play_f2", "act_pet_fox_play_f3", "act_pet_fox_play_f4",
            "act_pet_fox_potty_f1", "act_pet_fox_potty_f2", "act_pet_fox_potty_f3", "act_pet_fox_potty_f4",
            "food_pet_owl_cola_f1", "food_pet_owl_cola_f2", "food_pet_owl_cola_f3",
            "food_pet_owl_cola_f4", "food_pet_owl_cola_f5",
            "food_pet_owl_donut_f1", "food_pet_owl_donut_f2", "food_pet_owl_donut_f3", "food_pet_owl_donut_f4",
            "food_pet_owl_juice_f1", "food_pet_owl_juice_f2", "food_pet_owl_juice_f3", "food_pet_owl_juice_f4",
            "food_pet_owl_cocktail_f1", "food_pet_owl_cocktail_f2", "food_pet_owl_cocktail_f3",
            "food_pet_owl_cocktail_f4", "food_pet_owl_cocktail_f5",
            "act_pet_owl_poke_f1", "act_pet_owl_poke_f2", "act_pet_owl_poke_f3", "act_pet_owl_poke_f4",
            "act_pet_owl_sleep_f1", "act_pet_owl_sleep_f2", "act_pet_owl_sleep_f3", "act_pet_owl_sleep_f4",
            "act_pet_owl_play_f1", "act_pet_owl_play_f2", "act_pet_owl_play_f3", "act_pet_owl_play_f4",
            "act_pet_owl_potty_f1", "act_pet_owl_potty_f2", "act_pet_owl_potty_f3", "act_pet_owl_potty_f4"
    };

    /**
     * Keyed by the short sprite name, without a path or ".png". Entries are only ever added here,
     * never removed. Synchronized, since get runs on the render thread while load puts.
     */
    private static final Map<String, Bitmap> CACHE = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Null until one of the loaders runs: loadSplash creates it only if it is still null, and load
     * assigns it again during its full pass.
     */
    static Typeface font;
    /** Каталог загруженного контента (files/content). */
    static File dir;
    /** Прогресс полной загрузки 0..1. */
    static volatile float progress = 0f;
    /**
     * Becomes true only at the end of a successful load, after every sprite, the font, settings
     * and sound. It is volatile because loaded() reads it without taking the class lock.
     */
    private static volatile boolean full = false;

    /**
     * No instances; all state and methods are static.
     */
    private Assets() {}

    /**
     * Decodes each sprite in list order and stores it under its short name, so get can serve
     * sprites as soon as they are stored, even while the pass is still running. A sprite that
     * cannot be found or decoded aborts the pass with a RuntimeException and leaves full false;
     * sprites stored before that stay cached, and a later call starts again from the first name.
     * Downloaded overrides are used only if loadSplash has already set dir, because downloaded
     * returns null while dir is null.
     */
    static synchronized void load(Context ctx) {
        // A call after a successful pass does no decoding and just reports completion.
        if (full) {
            progress = 1f;
            return;
        }
        int done = 0;
        for (String name : SPRITES) {
            try {
                Bitmap b = decode(ctx, name);
                // decode returns null only when the packaged asset itself failed to decode, since
                // a bad override already fell back to the asset; that case is turned into an error
                // here.
                if (b == null) throw new RuntimeException("Не декодировался спрайт: " + name);
                CACHE.put(name, b);
            } catch (IOException e) {
                // A missing packaged asset reaches here as the IOException thrown by
                // AssetManager.open, and is rethrown unchecked with the sprite name attached.
                throw new RuntimeException("Не найден спрайт: " + name, e);
            }
            done++;
            // Spreads the loop over 0.06..0.98, leaving the range below for the splash floor and
            // the top step for the font, settings and sound. With N sprites, progress is 0.06 +
            // 0.92/N after the first one. Halfway through (done = N/2) it is 0.46 + 0.06 = 0.52,
            // and after the last sprite it is 0.98; it reaches 1 only at the end of the method.
            progress = done * 0.92f / SPRITES.length + 0.06f;
        }
        font = Typeface.createFromAsset(ctx.getAssets(), "fonts/GameFont.ttf");
        Settings.load(ctx);
        SoundFX.init(ctx);
        // full is written before progress, and both are volatile, so a thread that reads progress
        // as 1 here and then calls loaded() gets true.
        full = true;
        progress = 1f;
    }

    /** Минимум для заставки: настройки, её спрайты и шрифт — не тормозит запуск. */
    static synchronized void loadSplash(Context ctx) {
        Settings.load(ctx);
        // The override folder is content inside the app's files directory. This is the only place
        // dir is assigned, so load sees downloaded files only if this method has run first.
        dir = new File(ctx.getFilesDir(), "content");
        // Only these two names are decoded here; every other sprite waits for load.
        for (String name : new String[]{"logo_badge", "vk_logo"}) {
            // Skips names already cached, so calling this twice, or after load, decodes nothing
            // again.
            if (CACHE.containsKey(name)) continue;
            try {
                Bitmap b = decode(ctx, name);
                if (b == null) throw new RuntimeException("Не декодировался спрайт: " + name);
                CACHE.put(name, b);
            } catch (IOException e) {
                throw new RuntimeException("Не найден спрайт: " + name, e);
            }
        }
        // Keeps an existing font, so one already created by load is not replaced.
        if (font == null) font = Typeface.createFromAsset(ctx.getAssets(), "fonts/GameFont.ttf");
        // Once the full set is loaded, this reports completion. Otherwise it lifts progress to the
        // 0.05 floor, but never lowers a value of 0.06 or more left by an earlier partial load.
        if (full) progress = 1f;
        else if (progress < 0.05f) progress = 0.05f;
    }

    /** Весь ли набор спрайтов готов. */
    static boolean loaded() { return full; }

    /**
     * Returns the override bitmap when one decodes, otherwise the packaged asset. It returns null
     * only when the packaged asset also fails to decode.
     */
    private static Bitmap decode(Context ctx, String name) throws IOException {
        Bitmap b = null;
        // Looks up an override file by sprite name in the downloaded content folder.
        File over = downloaded(name);
        if (over != null) {
            b = BitmapFactory.decodeFile(over.getAbsolutePath());
            // An override that fails to decode is deleted, so later calls go straight to the
            // packaged asset instead of retrying it; the result of delete is not checked.
            if (b == null) over.delete();
        }
        if (b == null) {
            // Packaged sprites are read from sprites/<name>.png under assets. AssetManager.open
            // throws if the file is absent, and that exception propagates to the caller.
            InputStream in = ctx.getAssets().open("sprites/" + name + ".png");
            b = BitmapFactory.decodeStream(in);
            in.close();
        }
        return b;
    }

    /** Файл контента-override по короткому имени спрайта, или null. */
    static File downloaded(String name) {
        // With no content folder, or before loadSplash has set dir, no override is searched for
        // and the packaged asset is used.
        if (dir == null || !dir.isDirectory()) return null;
        return find(dir, name + ".png");
    }

    /**
     * Depth-first search of d and its subfolders for a file whose name equals fileName exactly,
     * returning the first match found. File.listFiles guarantees no order, so when the same name
     * exists in more than one folder, which file wins is not fixed.
     */
    private static File find(File d, String fileName) {
        File[] kids = d.listFiles();
        // listFiles returns null when the folder cannot be listed, which is treated as no match
        // here.
        if (kids == null) return null;
        for (File k : kids) {
            if (k.isDirectory()) {
                // Subfolders whose name starts with a dot are not searched at all.
                if (k.getName().startsWith(".")) continue;
                File f = find(k, fileName);
                if (f != null) return f;
            } else if (k.getName().equals(fileName)) {
                return k;
            }
        }
        return null;
    }

    /**
     * Returns null for any name not yet stored; before load reaches a sprite, only the two splash
     * sprites and those already decoded are present. It takes no class lock, so it does not wait
     * for a running load.
     */
    static Bitmap get(String name) {
        return CACHE.get(name);
    }
}
