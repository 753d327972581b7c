/*
 * Catalogue of pet skins, each with a price and a prefix that builds frame resource names; for
 * example, the prefix "pet_cat" with e(3) gives "pet_cat_e3".
 */
package com.jallatra.game;

/** Скины питомца. Кадры: {prefix}_e<i> и {prefix}_c<i>. */
final class PetSkin {
    final String prefix, name;
    final int price;

    private PetSkin(String prefix, String name, int price) {
        this.prefix = prefix; this.name = name; this.price = price;
    }

    String e(int i) { return prefix + "_e" + i; }
    String c(int i) { return prefix + "_c" + i; }

    static final PetSkin[] ALL = {
        new PetSkin("mascot", "Сладкожка", 0),
        new PetSkin("pet_bunny", "Зайчик", 500),
        new PetSkin("pet_bear", "Мишка", 550),
        new PetSkin("pet_cat", "Котик", 600),
        new PetSkin("pet_fox", "Лисёнок", 650),
        new PetSkin("pet_owl", "Совёнок", 700),
    };

    /**
     * Settings.petIdx must lie in 0..5, or the array access throws.
     */
    static PetSkin cur() { return ALL[Settings.petIdx]; }
}
