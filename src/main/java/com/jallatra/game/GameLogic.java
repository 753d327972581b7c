package com.jallatra.game;

/** Поле 3×3: 0 — пусто, 1 — крестик (ходит первым), 2 — нолик; клетки по строкам. */
final class GameLogic {
    /** Восемь линий, клетки каждой по возрастанию: строки, столбцы, две диагонали. */
    static final int[][] LINES = {
        {0, 1, 2}, {3, 4, 5}, {6, 7, 8},
        {0, 3, 6}, {1, 4, 7}, {2, 5, 8},
        {0, 4, 8}, {2, 4, 6},
    };

    /**
     * Cells are indexed by row: cell r*3+c.
     */
    final int[] board = new int[9];
    int current = 1;

    /** Ставит знак текущего игрока и передаёт ход; false — клетка занята, вне поля или партия окончена. */
    boolean place(int idx) {
        // Cells that are already taken are refused, so a full board takes no move. The winner()
        // check ends play on the move that completes a line.
        if (idx < 0 || idx > 8 || board[idx] != 0 || winner() != 0) return false;
        board[idx] = current;
        // 3 - current swaps 1 and 2.
        current = 3 - current;
        return true;
    }

    /** 1 или 2 — чья линия собрана, 0 — ничья линия не собрана. */
    int winner() {
        int[] line = winLine();
        // A completed line holds one mark, so its first cell tells who won.
        return line == null ? 0 : board[line[0]];
    }

    boolean full() {
        for (int v : board) if (v == 0) return false;
        return true;
    }

    /** Собранная линия победителя или null. */
    int[] winLine() {
        // The first match in LINES order is returned, so if two lines are complete at once, rows
        // come before columns and diagonals.
        for (int[] l : LINES)
            if (board[l[0]] != 0 && board[l[0]] == board[l[1]] && board[l[1]] == board[l[2]]) return l;
        return null;
    }

    void reset() {
        java.util.Arrays.fill(board, 0);
        current = 1;
    }
}
