package com.jallatra.game;

import java.util.Calendar;

// ════════════════════════════════════════════════════════════════════════════════════
//  BACKGROUND SKINS (8) — a full-screen background instead of the default. season >= 0
//  — the month in which the background is sold at a discount.
// ════════════════════════════════════════════════════════════════════════════════════
final class BackgroundSkin {
    private BackgroundSkin(String a, String n, int p) { this(a, n, p, -1); }
    private BackgroundSkin(String a, String n, int p, int s) { asset = a; name = n; price = p; season = s; }
    /**
     * The season value follows Calendar.MONTH numbering, which starts at 0, so 6 means July.
     */
    final String asset, name; final int price, season;   // season=-1 — всесезонный, иначе номер месяца (Calendar.MONTH)

    // идёт ли сейчас сезон этого фона
    boolean inSeason() {
        if (season < 0) return false;
        // The check reads the device's current month in the default time zone, so the discount
        // follows the local clock.
        return Calendar.getInstance().get(Calendar.MONTH) == season;
    }
    // цена с учётом сезонной скидки −20% (только в свой сезон)
    int effPrice() { return inSeason() ? price * 4 / 5 : price; }

    static final BackgroundSkin[] ALL = {
            new BackgroundSkin("bg",              "Сладкие дудлы",       0),
            new BackgroundSkin("bg_night",        "Ночной шоколад",      300),
            new BackgroundSkin("bg_mint",         "Мятная мечта",        400),
            new BackgroundSkin("bg_sunset",       "Закатная карамель",   500),
            new BackgroundSkin("bg_fire",         "Ночь у камина",       350),
            new BackgroundSkin("bg_space",        "Сладкий космос",      400),
            new BackgroundSkin("bg_rainbow",      "Радужная",            450),
            new BackgroundSkin("bg_meadow",       "Летний луг",          500, 6),   // июль (сезонный)
    };
}
