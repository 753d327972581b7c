/*
 * Keeps the achievement catalogue and grants achievements from game, shop, pet and championship
 * state. Each id constant is a bit position in Settings.achMask and an index into the parallel
 * NAMES, DESCS and REWARDS tables. The check methods read counters and ownership flags from
 * Settings, Champ and a finished GameView, and call unlock for each threshold that is met. unlock
 * sets the bit, saves the mask, passes the coin reward to Settings.addCoins and appends the id to
 * pending. Because unlock does nothing for an id that is already set, the check methods can run
 * again and again without paying a reward twice.
 */
package com.jallatra.game;

import java.util.ArrayList;

final class Achievements {
    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private Achievements() {}

    /**
     * Each id is both an array index and a bit position in the long achMask. A new id needs an
     * entry at the same index in NAMES, DESCS and REWARDS, and must stay below 64.
     */
    static final int FIRST_WIN = 0;
    static final int WINS_10 = 1, WINS_50 = 2;
    static final int GAMES_10 = 3, GAMES_100 = 4;
    static final int COINS_100 = 5, COINS_1000 = 6;
    static final int LOCAL_10 = 7;
    static final int BEAT_EASY = 8, BEAT_MEDIUM = 9, BEAT_HARD = 10, HARD_5 = 11;
    static final int FAST_WIN = 12, DIAG_WIN = 13, DRAW_PRO = 14, CENTER_WIN = 15;
    static final int BT_10 = 16, BT_GUEST = 17;
    static final int STREAK_3 = 18, STREAK_7 = 19;
    static final int BOARD_FIRST = 20, BOARD_ALL = 21;
    static final int PIECE_FIRST = 22, PIECE_ALL = 23;
    static final int FRAME_FIRST = 24, FRAME_ALL = 25;
    /**
     * Ids are ordered by number, not by series. This is why these later win, game and coin
     * thresholds sit here. Renumbering an existing id would make saved mask bits refer to a
     * different achievement.
     */
    static final int GAMES_250 = 26, WINS_100 = 27, COINS_5000 = 28;
    static final int SNACK_FIRST = 29, SNACK_ALL = 30;
    static final int BG_FIRST = 31, BG_ALL = 32;
    static final int HAT_FIRST = 33, HAT_ALL = 34;
    static final int COLLECT_20 = 35, COLLECT_ALL = 36;
    static final int CHAMP_DONE = 37, CHAMP_4 = 38;
    static final int PET_FIRST = 39, PET_ALL = 40;
    static final int FX_FIRST = 41, FX_ALL = 42;
    /**
     * FEED_ALL4 and FEED_ALLPETS are decided in checkPet from the per-pet bit groups of
     * Settings.fedMaskAll, not from a counter.
     */
    static final int FEED_10 = 43, FEED_ALL4 = 44, FEED_ALLPETS = 45;
    static final int POKE_10 = 46, POTTY_5 = 47, SLEEP_5 = 48, TABLET_10 = 49;

    /**
     * Display titles indexed by achievement id. unlockedCount uses this array's length as the
     * number of achievements, so it must cover every id.
     */
    static final String[] NAMES = {
        "\u041f\u0435\u0440\u0432\u0430\u044f \u043f\u043e\u0431\u0435\u0434\u0430",
        "\u0414\u0435\u0441\u044f\u0442\u044c \u043f\u043e\u0431\u0435\u0434",
        "\u041f\u043e\u043b\u0441\u043e\u0442\u043d\u0438 \u043f\u043e\u0431\u0435\u0434",
        "\u0420\u0430\u0437\u043c\u0438\u043d\u043a\u0430", "\u0421\u043e\u0442\u043a\u0430",
        "\u041f\u0435\u0440\u0432\u0430\u044f \u043a\u043e\u043f\u0438\u043b\u043a\u0430",
        "\u0421\u043b\u0430\u0434\u043a\u0438\u0439 \u043c\u0430\u0433\u043d\u0430\u0442",
        "\u0414\u0443\u0448\u0430 \u043a\u043e\u043c\u043f\u0430\u043d\u0438\u0438",
        "\u041d\u043e\u0432\u0438\u0447\u043e\u043a \u043f\u043e\u0432\u0435\u0440\u0436\u0435\u043d",
        "\u041b\u044e\u0431\u0438\u0442\u0435\u043b\u044c \u043f\u043e\u0432\u0435\u0440\u0436\u0435\u043d",
        "\u041f\u0440\u043e\u0444\u0438 \u043f\u043e\u0432\u0435\u0440\u0436\u0435\u043d",
        "\u041f\u044f\u0442\u044c \u0440\u0430\u0437 \u00ab\u041f\u0440\u043e\u0444\u0438\u00bb",
        "\u041c\u043e\u043b\u043d\u0438\u044f", "\u0414\u0438\u0430\u0433\u043e\u043d\u0430\u043b\u044c!",
        "\u0420\u0430\u0432\u043d\u044b\u0439 \u0431\u043e\u0439",
        "\u0421\u0435\u0440\u0434\u0446\u0435 \u0434\u043e\u0441\u043a\u0438",
        "\u041d\u0430 \u0441\u0432\u044f\u0437\u0438",
        "\u0413\u043e\u0441\u0442\u044c \u043f\u043e\u0431\u0435\u0434\u0438\u043b",
        "\u0422\u0440\u0438 \u0434\u043d\u044f \u043f\u043e\u0434\u0440\u044f\u0434",
        "\u041d\u0435\u0434\u0435\u043b\u044f \u0441\u043b\u0430\u0434\u043a\u043e\u0435\u0436\u043a\u0438",
        "\u041d\u043e\u0432\u0430\u044f \u0434\u043e\u0441\u043a\u0430",
        "\u041a\u043e\u043b\u043b\u0435\u043a\u0446\u0438\u043e\u043d\u0435\u0440 \u0434\u043e\u0441\u043e\u043a",
        "\u041d\u043e\u0432\u044b\u0435 \u0443\u0433\u043e\u0449\u0435\u043d\u0438\u044f",
        "\u041f\u043e\u043b\u043d\u044b\u0439 \u0433\u0430\u0440\u0434\u0435\u0440\u043e\u0431",
        "\u0420\u0430\u043c\u043e\u0447\u043a\u0430",
        "\u0420\u0430\u043c\u043e\u0447\u043d\u044b\u0439 \u043d\u0430\u0431\u043e\u0440",
        "\u041c\u0430\u0440\u0430\u0444\u043e\u043d\u0435\u0446",
        "\u0421\u043e\u0442\u043d\u044f \u043f\u043e\u0431\u0435\u0434",
        "\u041a\u043e\u043d\u0444\u0435\u0442\u043d\u044b\u0439 \u043a\u043e\u0440\u043e\u043b\u044c",
        "\u0421\u0432\u043e\u0438 \u0432\u043a\u0443\u0441\u043d\u044f\u0448\u043a\u0438",
        "\u041f\u043e\u043b\u043d\u044b\u0439 \u0431\u0443\u0444\u0435\u0442",
        "\u0421\u043c\u0435\u043d\u0430 \u0434\u0435\u043a\u043e\u0440\u0430\u0446\u0438\u0439",
        "\u0423\u044e\u0442\u043d\u0435\u043d\u044c\u043a\u043e", "\u0421\u0442\u0438\u043b\u0438\u0441\u0442",
        "\u0413\u043e\u043b\u043e\u0432\u043e\u043a\u0440\u0443\u0436\u0435\u043d\u0438\u0435",
        "\u0425\u043e\u043c\u044f\u043a",
        "\u0412\u0438\u0442\u0440\u0438\u043d\u0430 \u043c\u0435\u0447\u0442\u044b",
        "\u041f\u0435\u0440\u0432\u044b\u0439 \u0447\u0435\u043c\u043f\u0438\u043e\u043d",
        "\u041f\u043e\u043b\u043d\u044b\u0439 \u0434\u043e\u043c",
        "\u041d\u043e\u0432\u044b\u0439 \u0434\u0440\u0443\u0433", "\u0417\u043e\u043e\u043f\u0430\u0440\u043a",
        "\u042d\u0444\u0444\u0435\u043a\u0442\u043d\u043e!",
        "\u041f\u0438\u0440\u043e\u0442\u0435\u0445\u043d\u0438\u043a",
        "\u041a\u043e\u0440\u043c\u0438\u043b\u0435\u0446",
        "\u0414\u0435\u0433\u0443\u0441\u0442\u0430\u0442\u043e\u0440",
        "\u0420\u0435\u0441\u0442\u043e\u0440\u0430\u0442\u043e\u0440",
        "\u0422\u044b\u043a-\u0442\u0435\u0441\u0442\u0435\u0440", "\u0427\u0438\u0441\u0442\u044e\u043b\u044f",
        "\u0421\u043e\u043d\u044f",
        "\u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442-\u043c\u0430\u0440\u0430\u0444\u043e\u043d"
    };

    /**
     * Descriptions in the same id order as NAMES. Index i here and in NAMES describe the same
     * achievement.
     */
    static final String[] DESCS = {
        "\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435 \u0445\u043e\u0442\u044f \u0431\u044b \u043e\u0434\u0438\u043d \u0440\u0430\u0437",
        "\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435 10 \u0440\u0430\u0437",
        "\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435 50 \u0440\u0430\u0437",
        "\u0441\u044b\u0433\u0440\u0430\u0439\u0442\u0435 10 \u043f\u0430\u0440\u0442\u0438\u0439",
        "\u0441\u044b\u0433\u0440\u0430\u0439\u0442\u0435 100 \u043f\u0430\u0440\u0442\u0438\u0439",
        "\u0437\u0430\u0440\u0430\u0431\u043e\u0442\u0430\u0439\u0442\u0435 100 \u043c\u043e\u043d\u0435\u0442\u043e\u043a",
        "\u0437\u0430\u0440\u0430\u0431\u043e\u0442\u0430\u0439\u0442\u0435 1000 \u043c\u043e\u043d\u0435\u0442\u043e\u043a",
        "\u0441\u044b\u0433\u0440\u0430\u0439\u0442\u0435 10 \u043f\u0430\u0440\u0442\u0438\u0439 \u00ab\u0412\u0434\u0432\u043e\u0451\u043c\u00bb",
        "\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435 \u041d\u043e\u0432\u0438\u0447\u043a\u0430",
        "\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435 \u041b\u044e\u0431\u0438\u0442\u0435\u043b\u044f",
        "\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435 \u041f\u0440\u043e\u0444\u0438",
        "\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435 \u041f\u0440\u043e\u0444\u0438 5 \u0440\u0430\u0437",
        "\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435, \u043a\u043e\u0433\u0434\u0430 \u0443 \u0441\u043e\u043f\u0435\u0440\u043d\u0438\u043a\u0430 \u0432\u0441\u0435\u0433\u043e 2 \u0444\u0438\u0448\u043a\u0438",
        "\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435 \u043f\u043e \u0434\u0438\u0430\u0433\u043e\u043d\u0430\u043b\u0438",
        "\u0441\u044b\u0433\u0440\u0430\u0439\u0442\u0435 \u0432\u043d\u0438\u0447\u044c\u044e \u0441 \u041f\u0440\u043e\u0444\u0438",
        "\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435, \u043d\u0430\u0447\u0430\u0432 \u0441 \u0446\u0435\u043d\u0442\u0440\u0430",
        "\u0441\u044b\u0433\u0440\u0430\u0439\u0442\u0435 10 \u043f\u0430\u0440\u0442\u0438\u0439 \u043f\u043e Bluetooth",
        "\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435 \u0433\u043e\u0441\u0442\u0435\u043c \u043f\u043e Bluetooth",
        "\u0437\u0430\u0445\u043e\u0434\u0438\u0442\u0435 3 \u0434\u043d\u044f \u043f\u043e\u0434\u0440\u044f\u0434",
        "\u0437\u0430\u0445\u043e\u0434\u0438\u0442\u0435 7 \u0434\u043d\u0435\u0439 \u043f\u043e\u0434\u0440\u044f\u0434",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u0434\u043e\u0441\u043a\u0443",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u0432\u0441\u0435 \u0434\u043e\u0441\u043a\u0438",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u043f\u0430\u0440\u0443 \u0444\u0438\u0448\u0435\u043a",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u0432\u0441\u0435 \u043f\u0430\u0440\u044b \u0444\u0438\u0448\u0435\u043a",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u0440\u0430\u043c\u043a\u0443",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u0432\u0441\u0435 \u0440\u0430\u043c\u043a\u0438",
        "\u0441\u044b\u0433\u0440\u0430\u0439\u0442\u0435 250 \u043f\u0430\u0440\u0442\u0438\u0439",
        "\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435 100 \u0440\u0430\u0437",
        "\u0437\u0430\u0440\u0430\u0431\u043e\u0442\u0430\u0439\u0442\u0435 5000 \u043c\u043e\u043d\u0435\u0442\u043e\u043a",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u0442\u0435\u043c\u0443 \u0432\u043a\u0443\u0441\u043d\u044f\u0448\u0435\u043a",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u0432\u0441\u0435 \u0442\u0435\u043c\u044b \u0432\u043a\u0443\u0441\u043d\u044f\u0448\u0435\u043a",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u043b\u044e\u0431\u043e\u0439 \u0444\u043e\u043d",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u0432\u0441\u0435 \u0444\u043e\u043d\u044b",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u0448\u0430\u043f\u043a\u0443",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u0432\u0441\u0435 \u0448\u0430\u043f\u043a\u0438",
        "\u0432\u043b\u0430\u0434\u0435\u0439\u0442\u0435 20 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u0430\u043c\u0438 \u043c\u0430\u0433\u0430\u0437\u0438\u043d\u0430",
        "\u0441\u043e\u0431\u0435\u0440\u0438\u0442\u0435 \u0432\u0435\u0441\u044c \u043c\u0430\u0433\u0430\u0437\u0438\u043d",
        "\u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u0435 \u0434\u043e\u043c\u0430\u0448\u043d\u0438\u0439 \u0447\u0435\u043c\u043f\u0438\u043e\u043d\u0430\u0442",
        "\u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u0435 \u0447\u0435\u043c\u043f\u0438\u043e\u043d\u0430\u0442 \u043d\u0430 \u0447\u0435\u0442\u0432\u0435\u0440\u044b\u0445",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u043d\u043e\u0432\u043e\u0433\u043e \u043f\u0438\u0442\u043e\u043c\u0446\u0430",
        "\u0441\u043e\u0431\u0435\u0440\u0438\u0442\u0435 \u0432\u0441\u0435\u0445 \u043f\u0438\u0442\u043e\u043c\u0446\u0435\u0432",
        "\u043a\u0443\u043f\u0438\u0442\u0435 \u044d\u0444\u0444\u0435\u043a\u0442 \u043f\u043e\u0431\u0435\u0434\u044b",
        "\u0441\u043e\u0431\u0435\u0440\u0438\u0442\u0435 \u0432\u0441\u0435 \u044d\u0444\u0444\u0435\u043a\u0442\u044b \u043f\u043e\u0431\u0435\u0434\u044b",
        "\u043d\u0430\u043a\u043e\u0440\u043c\u0438\u0442\u0435 \u043f\u0438\u0442\u043e\u043c\u0446\u0430 10 \u0440\u0430\u0437",
        "\u0434\u0430\u0439\u0442\u0435 \u043e\u0434\u043d\u043e\u043c\u0443 \u043f\u0438\u0442\u043e\u043c\u0446\u0443 \u0432\u0441\u0435 4 \u0431\u043b\u044e\u0434\u0430",
        "\u043d\u0430\u043a\u043e\u0440\u043c\u0438\u0442\u0435 \u043a\u0430\u0436\u0434\u043e\u0433\u043e \u043f\u0438\u0442\u043e\u043c\u0446\u0430",
        "\u0442\u044b\u043a\u043d\u0438\u0442\u0435 \u0432 \u043f\u0438\u0442\u043e\u043c\u0446\u0430 10 \u0440\u0430\u0437",
        "\u0441\u0432\u043e\u0434\u0438\u0442\u0435 \u043f\u0438\u0442\u043e\u043c\u0446\u0430 \u043d\u0430 \u0433\u043e\u0440\u0448\u043e\u043a 5 \u0440\u0430\u0437",
        "\u0443\u043b\u043e\u0436\u0438\u0442\u0435 \u043f\u0438\u0442\u043e\u043c\u0446\u0430 \u0441\u043f\u0430\u0442\u044c 5 \u0440\u0430\u0437",
        "\u043f\u043e\u0439\u043c\u0430\u0439\u0442\u0435 \u043f\u0438\u0442\u043e\u043c\u0446\u0430 \u0437\u0430 \u0437\u0430\u043b\u0438\u043f\u0430\u043d\u0438\u0435\u043c 10 \u0440\u0430\u0437"
    };

    // монеты за каждое достижение, по индексу
    static final int[] REWARDS = {
        10, 25, 50, 10, 50, 10, 100, 15, 10, 25, 50, 75,
        25, 15, 30, 15, 25, 30, 20, 75, 15, 100,
        15, 100, 15, 100, 100, 150, 200, 15, 150, 15,
        150, 15, 150, 100, 300, 50, 75, 25, 200, 25,
        150, 250, 500, 500, 30, 50, 50, 75
    };

    /**
     * The 1L makes the shift 64-bit. With an int 1, Java masks the shift count to five bits. For
     * example, id 33 would become 1 << 1 and test FIRST_WIN's neighbour bit instead of its own.
     */
    static boolean unlocked(int id) { return (Settings.achMask & (1L << id)) != 0; }

    /** Достижения питомца. fedMaskAll: по 4 бита блюд на каждого из 6 питомцев. */
    static void checkPet() {
        // Counters are compared with >=, so the check still passes once a total has moved past the
        // threshold. It does not need to be called exactly when the threshold is reached.
        if (Settings.fedTotal >= 10) unlock(FEED_10);
        boolean allFoods = false;
        // Pet f owns bits 4f to 4f+3, one per dish. For example, fedMaskAll 0x0F0 gives pet 1 the
        // nibble 0xF, so FEED_ALL4 unlocks even though every other pet is unfed.
        for (int f = 0; f < 6; f++) {
            if (((Settings.fedMaskAll >> (f * 4)) & 0xF) == 0xF) { allFoods = true; break; }
        }
        if (allFoods) unlock(FEED_ALL4);
        // Starts true and is cleared by the first pet whose nibble is zero, so each of the six
        // pets needs at least one dish. With 0x0F0, pet 0 is zero and the loop stops at once.
        boolean allPets = true;
        for (int f = 0; f < 6; f++) {
            if (((Settings.fedMaskAll >> (f * 4)) & 0xF) == 0) { allPets = false; break; }
        }
        if (allPets) unlock(FEED_ALLPETS);
        // These pet counters are each read only here, so the matching achievements unlock only
        // when checkPet runs.
        if (Settings.pokes >= 10) unlock(POKE_10);
        if (Settings.potties >= 5) unlock(POTTY_5);
        if (Settings.sleeps >= 5) unlock(SLEEP_5);
        if (Settings.tablets >= 10) unlock(TABLET_10);
    }

    /** Достижения чемпионата: завершён; на четверых при составе от 4 игроков. */
    static void checkChamp() {
        // Returns before any unlock, so CHAMP_4 can only be granted for a finished championship.
        if (!Champ.finished()) return;
        // Granted for any finished championship, whatever the player count.
        unlock(CHAMP_DONE);
        if (Champ.countPlayers() >= 4) unlock(CHAMP_4);
    }

    /** Достижения магазина: по каждой категории — первая покупка / все предметы. */
    static void checkShop() {
        // Each category counts owned items by index over its skin array. The first-purchase
        // achievements need a count of at least two, so owning just one item of a category does
        // not unlock them.
        int b = 0; for (int i = 0; i < BoardSkin.ALL.length; i++) if (Settings.owned(i)) b++;
        if (b >= 2) unlock(BOARD_FIRST);
        // The count is compared with the array length. Adding an item to a category raises what
        // the all-items achievement needs, but an already set bit stays set.
        if (b == BoardSkin.ALL.length) unlock(BOARD_ALL);
        int p = 0; for (int i = 0; i < PieceSkin.ALL.length; i++) if (Settings.ownedPiece(i)) p++;
        if (p >= 2) unlock(PIECE_FIRST);
        if (p == PieceSkin.ALL.length) unlock(PIECE_ALL);
        int fr = 0; for (int i = 0; i < FrameSkin.ALL.length; i++) if (Settings.ownedFrame(i)) fr++;
        if (fr >= 2) unlock(FRAME_FIRST);
        if (fr == FrameSkin.ALL.length) unlock(FRAME_ALL);
        // Snacks and backgrounds are both counted before either is tested. The order here does not
        // change the result, since each unlock depends only on its own count.
        int sn = 0; for (int i = 0; i < WallSnack.ALL.length; i++) if (Settings.ownedSnack(i)) sn++;
        int bg = 0; for (int i = 0; i < BackgroundSkin.ALL.length; i++) if (Settings.ownedBg(i)) bg++;
        if (sn >= 2) unlock(SNACK_FIRST);
        if (sn == WallSnack.ALL.length) unlock(SNACK_ALL);
        if (bg >= 2) unlock(BG_FIRST);
        if (bg == BackgroundSkin.ALL.length) unlock(BG_ALL);
        int h = 0; for (int i = 0; i < HatSkin.ALL.length; i++) if (Settings.ownedHat(i)) h++;
        if (h >= 2) unlock(HAT_FIRST);
        if (h == HatSkin.ALL.length) unlock(HAT_ALL);
        int pe = 0; for (int i = 0; i < PetSkin.ALL.length; i++) if (Settings.ownedPet(i)) pe++;
        if (pe >= 2) unlock(PET_FIRST);
        if (pe == PetSkin.ALL.length) unlock(PET_ALL);
        int fx = 0; for (int i = 0; i < WinFx.ALL.length; i++) if (Settings.ownedFx(i)) fx++;
        if (fx >= 2) unlock(FX_FIRST);
        if (fx == WinFx.ALL.length) unlock(FX_ALL);
        // The eight category counts are summed. For example, 5 boards, 3 piece pairs and 2 each of
        // the other six categories give 20, which unlocks COLLECT_20.
        int collected = b + p + fr + sn + bg + h + pe + fx;
        if (collected >= 20) unlock(COLLECT_20);
        // The collect-all achievement unlocks once every item of every category is owned.
        if (collected >= BoardSkin.ALL.length + PieceSkin.ALL.length + FrameSkin.ALL.length
                + WallSnack.ALL.length + BackgroundSkin.ALL.length + HatSkin.ALL.length
                + PetSkin.ALL.length + WinFx.ALL.length) unlock(COLLECT_ALL);
        // The coin thresholds are tested after every shop unlock above has passed its reward to
        // Settings.addCoins.
        if (Settings.coinsTotal >= 100) unlock(COINS_100);
        if (Settings.coinsTotal >= 1000) unlock(COINS_1000);
    }

    /** Разовая выдача награды. true, если это первое получение. */
    static boolean unlock(int id) {
        // The early return makes a repeated call cost nothing: no second save, no second reward
        // and no duplicate pending entry.
        if (unlocked(id)) return false;
        // The bit is set before saving so that the stored mask already includes this id.
        Settings.achMask |= 1L << id;
        Settings.saveAch();
        // REWARDS needs an entry for every id passed here. Otherwise the access throws after the
        // bit has already been set and saved.
        Settings.addCoins(REWARDS[id]);
        // Ids are appended in unlock order. Nothing in this class removes them.
        pending.add(id);
        return true;
    }

    /**
     * Counts set bits only for ids below NAMES.length, so any mask bit beyond the catalogue is
     * ignored.
     */
    static int unlockedCount() {
        int c = 0;
        for (int i = 0; i < NAMES.length; i++) if (unlocked(i)) c++;
        return c;
    }

    /** Диагональ: {0,4,8}=\\ или {2,4,6}=/ */
    private static boolean isDiag(int[] l) {
        // Only the two end cells are compared, with winLine taken as three indices of a 3x3 board.
        // {0,4,8} gives 0 and 8, and {2,4,6} gives 2 and 6, so both return true. The row {0,1,2}
        // has l[2] = 2, and the column {2,5,8} has l[0] = 2 with l[2] = 8, so both return false.
        return (l[0] == 0 && l[2] == 8) || (l[0] == 2 && l[2] == 6);
    }

    /** Проверка достижений по итогам партии. */
    static void checkGame(GameView g) {
        // A draw (endResult 3) is never a win. In MODE_LOCAL any other result counts, in MODE_AI
        // only result 1 counts, and in MODE_BT the result must equal the player's own piece.
        boolean playerWon = g.endResult != 3
            && ((g.mode == GameView.MODE_AI && g.endResult == 1)
             || g.mode == GameView.MODE_LOCAL
             || (g.mode == GameView.MODE_BT && g.endResult == g.myPiece));
        // Counters are read as they stand at call time; this method never updates them. The totals
        // therefore reflect whatever Settings held when checkGame was called.
        int total = Settings.wins + Settings.losses + Settings.draws;
        // playerWon gates only FIRST_WIN. The later win thresholds read Settings.wins directly.
        if (playerWon) unlock(FIRST_WIN);
        if (Settings.wins >= 10) unlock(WINS_10);
        if (Settings.wins >= 50) unlock(WINS_50);
        if (total >= 10) unlock(GAMES_10);
        if (total >= 100) unlock(GAMES_100);
        // localGames is read whatever the mode of the finished game, so LOCAL_10 can unlock after
        // a game in any mode.
        if (Settings.localGames >= 10) unlock(LOCAL_10);

        // Pattern achievements need result 1 in MODE_AI and MODE_LOCAL. This block does not run for
        // MODE_BT.
        if ((g.mode == GameView.MODE_AI || g.mode == GameView.MODE_LOCAL) && g.endResult == 1) {
            // Only MODE_AI reaches the level checks. In MODE_LOCAL the block goes straight to the
            // pattern checks.
            if (g.mode == GameView.MODE_AI) {
                if (g.aiLevel == AiPlayer.EASY) unlock(BEAT_EASY);
                if (g.aiLevel == AiPlayer.MEDIUM) unlock(BEAT_MEDIUM);
                if (g.aiLevel == AiPlayer.HARD) {
                    unlock(BEAT_HARD);
                    // Nested under the HARD branch, so HARD_5 is tested only right after a win
                    // against HARD, even if Settings.hardWins already reached 5 earlier.
                    if (Settings.hardWins >= 5) unlock(HARD_5);
                }
            }
            int moves = 0;
            // Counts the non-empty cells of the 9-cell board, that is, marks placed by both sides.
            // A win on the fifth mark leaves 3 of the winner's marks and 2 of the other side's, so
            // moves is 5 and FAST_WIN unlocks. A win on the sixth mark gives 6, so it does not.
            for (int i = 0; i < 9; i++) if (g.logic.board[i] != 0) moves++;
            if (moves <= 5) unlock(FAST_WIN);
            // The null test comes first, so isDiag never indexes a missing line.
            if (g.winLine != null && isDiag(g.winLine)) unlock(DIAG_WIN);
            // firstMoveCenter is taken from the GameView as set during play. It is only honoured
            // here, after a result-1 game in MODE_AI or MODE_LOCAL.
            if (g.firstMoveCenter) unlock(CENTER_WIN);
        }
        // A draw only counts against the HARD level in MODE_AI.
        if (g.mode == GameView.MODE_AI && g.endResult == 3 && g.aiLevel == AiPlayer.HARD)
            unlock(DRAW_PRO);

        // Bluetooth achievements are checked only for a MODE_BT game, even though btGames is a
        // running counter.
        if (g.mode == GameView.MODE_BT) {
            if (Settings.btGames >= 10) unlock(BT_10);
            // Requires result 2 and myPiece 2 together. This is the one BT case where the result
            // equals the player's own piece and that piece is 2.
            if (g.endResult == 2 && g.myPiece == 2) unlock(BT_GUEST);
        }

        // bonusStreak is read as stored. Like the other counters, it is tested after every game in
        // any mode.
        if (Settings.bonusStreak >= 3) unlock(STREAK_3);
        if (Settings.bonusStreak >= 7) unlock(STREAK_7);
        if (total >= 250) unlock(GAMES_250);
        if (Settings.wins >= 100) unlock(WINS_100);
        if (Settings.coinsTotal >= 5000) unlock(COINS_5000);

        // The same coin thresholds as in checkShop are tested last here. They run after every
        // other unlock in this call has passed its reward to Settings.addCoins.
        if (Settings.coinsTotal >= 100) unlock(COINS_100);
        if (Settings.coinsTotal >= 1000) unlock(COINS_1000);
    }

    /** Очередь новых достижений для показа. */
    static final ArrayList<Integer> pending = new ArrayList<>();
}
