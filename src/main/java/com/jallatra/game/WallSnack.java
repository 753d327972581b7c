package com.jallatra.game;

/** Пара вкусняшек, которые плавают в живых обоях (вместо крестика и нолика). */
final class WallSnack {
    /**
     * xAsset takes the cross's place and oAsset the nought's.
     */
    final String xAsset, oAsset, name;
    /**
     * Index 0 costs 0, so it is free.
     */
    final int price;

    private WallSnack(String x, String o, String name, int price) {
        this.xAsset = x; this.oAsset = o; this.name = name; this.price = price;
    }

    /** Индекс 0 — классические конфетки; с 5-го — новые. */
    static final WallSnack[] ALL = {
        new WallSnack("x_candy", "o_candy", "Классика", 0),
        new WallSnack("piece_macaron", "piece_eclair", "Французские", 120),
        new WallSnack("piece_cane", "piece_mint", "Карамельки", 150),
        new WallSnack("piece_apple", "piece_cherry", "Фрукты", 180),
        new WallSnack("star_lolly", "moon_cookie", "Звёзды и луны", 220),
        new WallSnack("heart_candy", "heart_gum", "Сердечки", 260),
        new WallSnack("drop_candy", "lolly_stick", "Леденцы", 300),
    };
}
