package com.jallatra.game;

import java.util.ArrayList;
import java.util.Random;

// Computer opponent with three levels:
//   EASY   — little strategy: mostly plays randomly, sometimes grabs an immediate win/block
//   MEDIUM — always wins if it can, always blocks an immediate win, then prefers centre and corners
//   HARD   — full minimax search
class AiPlayer {
    static final String[] NAMES = { "Новичок", "Любитель", "Профи" };
    static final int EASY = 0, MEDIUM = 1, HARD = 2;

    final int level;
    final Random rnd = new Random();

    AiPlayer(int level) { this.level = level; }

    int chooseMove(GameLogic g) {
        // candidate cells
        ArrayList<Integer> free = new ArrayList<>();
        // Cells are indices 0..8 in row-major order; 0 marks an empty cell and players are 1 and
        // 2, so 3 - p gives the opponent.
        for (int i = 0; i < 9; i++) if (g.board[i] == 0) free.add(i);
        // A full board yields -1, and callers must treat that as "no move" before indexing the
        // board.
        if (free.isEmpty()) return -1;

        if (level == EASY) {
            // 30% of the time: take an immediate win or block, else random
            if (rnd.nextInt(100) < 30) {
                int win = findLine(g, g.current); if (win >= 0) return win;
                // The win check comes before the block, so a winning move is never given up just
                // to stop the opponent.
                int blk = findLine(g, 3 - g.current); if (blk >= 0) return blk;
            }
            return free.get(rnd.nextInt(free.size()));
        }
        if (level == MEDIUM) {
            int win = findLine(g, g.current); if (win >= 0) return win;                 // always win now
            int blk = findLine(g, 3 - g.current); if (blk >= 0) return blk;             // always block
            // The centre lies on four of the eight lines, more than any other cell.
            if (g.board[4] == 0) return 4;                                              // centre first
            ArrayList<Integer> c = new ArrayList<>();
            int[] corners = {0, 2, 6, 8};
            for (int i : corners) if (g.board[i] == 0) c.add(i);
            if (!c.isEmpty()) return c.get(rnd.nextInt(c.size()));
            return free.get(rnd.nextInt(free.size()));
        }
        // HARD — minimax over the full game tree
        return bestMinimax(g);
    }

    // a cell that completes a line for player p if he took it
    private int findLine(GameLogic g, int p) {
        for (int[] line : GameLogic.LINES) {
            int cnt = 0, empty = -1;
            for (int c : line) {
                if (g.board[c] == p) cnt++;
                else if (g.board[c] == 0) empty = c;
            }
            // Requires two of p's marks plus an empty third cell, so a line already holding an
            // opponent mark is skipped. LINES order decides which of several threats is returned.
            if (cnt == 2 && empty >= 0) return empty;
        }
        return -1;
    }

    // minimax: player 1 maximizes, player 2 minimizes; +score for a win of 1, -score for a win of 2, prefers quick wins
    private int bestMinimax(GameLogic g) {
        boolean maxPlayer = g.current == 1;
        // Starting from the extreme int values makes the first legal move always replace the
        // initial best, so bestMove is never -1 while a free cell exists.
        int best = maxPlayer ? Integer.MIN_VALUE : Integer.MAX_VALUE, bestMove = -1;
        for (int i = 0; i < 9; i++) {
            if (g.board[i] != 0) continue;
            g.board[i] = g.current;                             // try the move
            int val = minimax(g, 3 - g.current, 0);
            g.board[i] = 0;                                     // undo
            // The strict comparison keeps the lowest-index cell among equal scores, so HARD play
            // is deterministic.
            if (maxPlayer ? val > best : val < best) { best = val; bestMove = i; }
        }
        return bestMove;
    }

    private int minimax(GameLogic g, int turn, int depth) {
        int w = g.winner();
        // The depth offset favours faster wins and slower losses: a win at depth 0 scores 10,
        // while one at depth 2 scores 8.
        if (w != 0) return w == 1 ? 10 - depth : depth - 10;
        // The winner is checked before fullness, so a move that fills the last cell and wins still
        // scores as a win rather than a draw.
        if (g.full()) return 0;
        if (turn == 1) {
            int best = Integer.MIN_VALUE;
            for (int i = 0; i < 9; i++) if (g.board[i] == 0) {
                // The board is modified in place and restored after each recursive call. The
                // search relies on that undo to leave the board unchanged.
                g.board[i] = 1;
                best = Math.max(best, minimax(g, 2, depth + 1));
                g.board[i] = 0;
            }
            return best;
        } else {
            int best = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) if (g.board[i] == 0) {
                g.board[i] = 2;
                best = Math.min(best, minimax(g, 1, depth + 1));
                g.board[i] = 0;
            }
            return best;
        }
    }
}
