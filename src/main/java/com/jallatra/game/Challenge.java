/*
 * Picks one of ten daily tasks from the day number and, when a game against the AI ends, checks
 * whether it met that task's level, result and condition. The parallel arrays LVL, COND, NEED_DRAW
 * and TEXTS are read at the same index. ensure resets the done flag when the day changes, and
 * check awards coins at most once per day.
 */
package com.jallatra.game;

/** Задание дня: выбирается по номеру дня. */
final class Challenge {
    /**
     * Condition kinds stored in COND; C_ANY accepts any game that has the required result.
     */
    static final int C_ANY = 0, C_CORNER = 1, C_EDGE = 2, C_CENTER = 3, C_DIAG = 4, C_FAST = 5;

    // 0 = Новичок, 1 = Любитель, 2 = Профи
    static final int[] LVL = { 0,0,0, 1,1,1,1, 2,2,2 };
    /**
     * COND, LVL, NEED_DRAW and TEXTS must all have the same length and order, because index()
     * addresses all four at once.
     */
    static final int[] COND = { C_CORNER, C_EDGE, C_FAST, C_CENTER, C_DIAG, C_CORNER, C_FAST,
                                C_ANY, C_CORNER, C_ANY };
    static final boolean[] NEED_DRAW = { false,false,false,false,false,false,false,true,false,false };

    static final String[] TEXTS = {
        "победите Новичка, начав с угла",
        "победите Новичка, начав с бока",
        "победите Новичка, потратив лишь 5 фишек",
        "победите Любителя, начав с центра",
        "победите Любителя по диагонали",
        "победите Любителя, начав с угла",
        "победите Любителя, потратив лишь 5 фишек",
        "сыграйте вничью с Профи",
        "победите Профи, начав с угла",
        "победите Профи",
    };

    private Challenge() {}

    /**
     * When the stored day differs from today, the done flag is reset and saved, so each day's task
     * can be completed again.
     */
    static void ensure() {
        int d = Settings.dayNumber(0);
        if (Settings.challengeDay != d) { Settings.challengeDay = d; Settings.challengeDone = false; Settings.saveChallenge(); }
    }

    /**
     * Multiplying by 31 and adding 11 spreads consecutive days over the list; for example day 2
     * gives 73 % 10 = 3, which is the "start from the centre" task.
     */
    static int index() { return Math.abs(Settings.dayNumber(0) * 31 + 11) % TEXTS.length; }
    static String text() { return TEXTS[index()]; }
    /**
     * Gives 100 coins for the level AiPlayer.HARD, 50 for MEDIUM and 20 otherwise.
     */
    static int reward() { int l = LVL[index()]; return l == AiPlayer.HARD ? 100 : l == AiPlayer.MEDIUM ? 50 : 20; }

    /** Проверка результата законченной партии; начисляет монеты. */
    static void check(GameView v) {
        ensure();
        // Counts only games against the AI, and only once per day.
        if (Settings.challengeDone || v.mode != GameView.MODE_AI) return;
        int i = index();
        if (v.aiLevel != LVL[i]) return;
        // Result code 3 counts as a draw; a task that does not need a draw also requires result
        // code 1.
        boolean draw = (v.endResult == 3);
        if (NEED_DRAW[i] != draw) return;
        if (!draw && v.endResult != 1) return;
        switch (COND[i]) {
            // Cells are indexed 0 to 8: corners are 0, 2, 6 and 8, the sides are 1, 3, 5 and 7,
            // and 4 is the centre.
            case C_CORNER: if (!(v.firstMoveIdx==0||v.firstMoveIdx==2||v.firstMoveIdx==6||v.firstMoveIdx==8)) return; break;
            case C_EDGE: if (!(v.firstMoveIdx==1||v.firstMoveIdx==3||v.firstMoveIdx==5||v.firstMoveIdx==7)) return; break;
            case C_CENTER: if (v.firstMoveIdx != 4) return; break;
            case C_DIAG: if (!(v.winLine!=null && isDiag(v.winLine))) return; break;
            case C_FAST: {
                // Counts every occupied cell on the final board, for both sides; more than 5 fails
                // the task.
                int used=0; for (int k=0;k<9;k++) if (v.logic.board[k]!=0) used++;
                if (used > 5) return;
            } break;
            default: break;
        }
        Settings.challengeDone = true;
        Settings.saveChallenge();
        Settings.addCoins(reward());
        // Recorded on the view so the finished game can show the bonus it just earned.
        v.challengeBonus = reward();
    }

    private static boolean isDiag(int[] line) {
        // Only the two diagonals qualify, recognised by their end cells 0 to 8 or 2 to 6.
        return (line[0]==0 && line[2]==8) || (line[0]==2 && line[2]==6);
    }
}
