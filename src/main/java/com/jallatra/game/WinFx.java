/*
 * Lists the selectable victory effects, each pairing a preview asset key, a display name, a price
 * and one of the T_ animation codes.
 */
package com.jallatra.game;

/**
 * Эффекты победы: превью, название, цена и тип анимации.
 */
final class WinFx {
    final String preview;
    final String name;
    final int price;
    final int type;

    /**
     * Animation codes stored in type; each entry in ALL uses a different one.
     */
    static final int T_CLASSIC = 0, T_BUBBLES = 1, T_CANNON = 2, T_HEARTS = 3, T_RAINBOW = 4, T_GARLAND = 5;

    /**
     * Index order is the catalogue order; the first entry costs 0.
     */
    static final WinFx[] ALL = {
        new WinFx("victory_burst", "Фруктовый взрыв", 0, T_CLASSIC),
        new WinFx("fx_bubble",     "Мыльные пузыри",    400, T_BUBBLES),
        new WinFx("fx_stream1",    "Конфетти-пушки",     450, T_CANNON),
        new WinFx("fx_heart2",     "Сердечки",      475, T_HEARTS),
        new WinFx("fx_rainbow",    "Радуга",        525, T_RAINBOW),
        new WinFx("fx_bulb",       "Гирлянда",      625, T_GARLAND)
    };

    private WinFx(String preview, String name, int price, int type) {
        this.preview = preview;
        this.name = name;
        this.price = price;
        this.type = type;
    }
}
