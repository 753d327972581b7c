/*
 * Defines the catalogue of board skins, each naming its board, rope and knot assets together with
 * a display name, base price, dark colour and optional season month. ALL lists every skin, and
 * effPrice gives the price currently in force, lowered during the skin's own month.
 */
package com.jallatra.game;

import java.util.Calendar;

final class BoardSkin {
    final String asset;
    final String rope;
    final String knot;
    final String name;
    /** Базовая цена. */
    final int price;
    /** Тёмный цвет скина. */
    final int dark;
    /** Сезонный скин: месяц 0-11 или -1. */
    final int season;

    private BoardSkin(String asset, String rope, String knot, String name, int price, int dark, int season) {
        this.asset = asset; this.rope = rope; this.knot = knot; this.name = name; this.price = price; this.dark = dark; this.season = season;
    }

    /**
     * Calendar.MONTH is zero-based, so season 9 matches October and 11 matches December; season -1
     * never matches.
     */
    boolean inSeason() { return season >= 0 && Calendar.getInstance().get(Calendar.MONTH) == season; }

    /** В свой сезон скин дешевле на 20%. */
    int effPrice() { return inSeason() ? price * 4 / 5 : price; }

    /**
     * The array order is the catalogue order; the first entry costs 0 and never goes on sale.
     */
    static final BoardSkin[] ALL = {
        new BoardSkin("board",    "rope_0", "knot_0", "Верёвочная",   0, 0xFF6B4A2F, -1),
        new BoardSkin("board_1",  "rope_1", "knot_1", "Шоколадная",  75, 0xFF5A3A22, -1),
        new BoardSkin("board_2",  "rope_2", "knot_2", "Леденцовая", 150, 0xFFB25A75, -1),
        new BoardSkin("board_3",  "rope_3", "knot_3", "Печеньевая", 225, 0xFF7A5A38, -1),
        new BoardSkin("board_4",  "rope_4", "knot_4", "Золотая",    350, 0xFF9A7A16, -1),
        new BoardSkin("board_5",  "rope_5", "knot_5", "Тыквенная",  350, 0xFF9A5A12,  9),
        new BoardSkin("board_6",  "rope_6", "knot_6", "Новогодняя", 350, 0xFF2A6A4A, 11),
        new BoardSkin("board_7",  "rope_7", "knot_7", "Летняя",     400, 0xFF2A7A5A,  6),
        new BoardSkin("board_8",  "rope_8", "knot_8", "Зефирная",   375, 0xFFC89AA8, -1),
        new BoardSkin("board_9",  "rope_9", "knot_9", "Вафельная",  400, 0xFF9A6A2A, -1),
        new BoardSkin("board_10", "rope_10","knot_10","Мармеладная",425, 0xFFB84A1A, -1),
        new BoardSkin("board_11", "rope_11","knot_11","Ореховая",   450, 0xFF6A4218, -1),
        new BoardSkin("board_12", "rope_12","knot_12","Фисташковая",450, 0xFF7A9A4A, -1),
        new BoardSkin("board_13", "rope_13","knot_13","Медовая",    475, 0xFFB08A2A, -1),
        new BoardSkin("board_14", "rope_14","knot_14","Вишнёвая",   475, 0xFF8A2A3A, -1),
        new BoardSkin("board_15", "rope_15","knot_15","Лимонная",   500, 0xFFC8A828, -1),
        new BoardSkin("board_16", "rope_16","knot_16","Кокосовая",  500, 0xFF8A6A4A, -1),
        new BoardSkin("board_17", "rope_17","knot_17","Тирамису",   525, 0xFF5A4030, -1),
    };
}
