/*
 * Catalogue of piece skins, each pairing an X asset with an O asset, a name and a price; a skin
 * with a month set costs 20% less during that month.
 */
package com.jallatra.game;

import java.util.Calendar;

/** Скин фигур: ассеты крестика (xAsset) и нолика (oAsset). */
final class PieceSkin {
    final String xAsset, oAsset, name;
    final int price;
    final int season; // 0-11 (месяц), -1 — не сезонный.

    private PieceSkin(String x, String o, String name, int price) {
        this(x, o, name, price, -1);
    }
    private PieceSkin(String x, String o, String name, int price, int season) {
        this.xAsset = x; this.oAsset = o; this.name = name; this.price = price; this.season = season;
    }

    /** Сейчас его сезон — отдаём со скидкой. */
    boolean inSeason() {
        // Calendar.MONTH is zero-based, like season, so 11 is December and 9 is October; the month
        // comes from the device's default time zone.
        return season >= 0 && (Calendar.getInstance().get(Calendar.MONTH)) == season;
    }

    /** Цена с учётом сезонной скидки (20% в «его» сезон). */
    int effPrice() {
        // Integer arithmetic truncates: 300 gives 1200/5 = 240, and 325 would give 1300/5 = 260.
        return inSeason() ? price * 4 / 5 : price;
    }

    /**
     * Callers address skins by array index, and the first entry is free. Only the entries with a
     * fifth argument are seasonal.
     */
    static final PieceSkin[] ALL = {
        new PieceSkin("x_candy", "o_candy", "Классика", 0),
        new PieceSkin("piece_macaron", "piece_eclair", "Французская", 100),
        new PieceSkin("piece_cane", "piece_mint", "Карамельная", 175),
        new PieceSkin("piece_apple", "piece_cherry", "Фруктовая", 250),
        // сезонные: -20% в свой месяц
        new PieceSkin("piece_ginger", "piece_snow", "Новогодняя", 300, 11),
        new PieceSkin("piece_rock", "piece_wheel", "Леденцовая", 300),
        new PieceSkin("piece_berry", "piece_bagel", "Ягодная", 325),
        new PieceSkin("piece_mocca", "piece_donut", "Кофейная", 350),
        new PieceSkin("piece_cloud", "piece_rainbow", "Небесная", 375),
        new PieceSkin("piece_honey", "piece_amber", "Медовая", 400),
        new PieceSkin("piece_cocox", "piece_cocoo", "Кокосовая", 425),
        new PieceSkin("piece_cherryx", "piece_cherryo", "Вишнёвая", 450),
        new PieceSkin("piece_lemonx", "piece_lemono", "Лимонная", 450),
        new PieceSkin("piece_marzx", "piece_marzo", "Марципановая", 475),
        new PieceSkin("piece_condx", "piece_condo", "Сгущённая", 500),
        new PieceSkin("piece_pumpx", "piece_pumpo", "Тыквенная", 350, 9),
    };
}
