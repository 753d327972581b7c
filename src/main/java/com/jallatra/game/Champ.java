package com.jallatra.game;

import java.lang.reflect.Array;

/**
 * Состояние чемпионата: какие игроки участвуют (4 слота), их имена
 * и аватары, список матчей «каждый с каждым» и результаты.
 *
 * Всё хранится в Settings.champData и переживает перезапуск.
 *
 * Результат матча: 0 = ничья, 1 = победил первый из пары (меньший индекс),
 * 2 = победил второй.
 *
 * Очки: победа 3, ничья 1, поражение 0.
 */
class Champ {
    // Имена иконок аватаров
    static final String[] AVATARS =
        {"x_candy", "piece_macaron", "piece_cane", "piece_apple", "piece_ginger"};

    // Состояние
    static boolean active = false;        // чемпионат начат (тур создан)
    static boolean[] slotOn = {true, true, false, false};  // какие слоты участвуют
    static String[] names = {"Игрок 1", "Игрок 2", "Игрок 3", "Игрок 4"}; // имена слотов
    static int[] avatars = {0, 1, 2, 3}; // индекс аватара в AVATARS

    // Сетка: пары участников и результаты
    static int[][] pairs;     // [i][2] = индексы участников
    static int[] results;     // 0/1/2 — результат, -1 — ещё не играно

    // Все стандартные имена по умолчанию (на случай сброса)
    static final String[] DEF_NAMES = {"Игрок 1", "Игрок 2", "Игрок 3", "Игрок 4"};

    // Загружена ли уже строка из настроек (грузим только первый раз за запуск)
    static boolean loaded = false;

    /**
     * The flag is set before parsing, so a bad string is read only once per run and is not
     * retried.
     */
    static void ensure() {
        if (loaded) return;
        loaded = true;
        String s = Settings.champData;
        if (s == null || s.isEmpty()) return;
        try {
            // Формат: слоты|имена|аватары|active|pairs|results
            String[] parts = s.split("\\|");
            // Layout is "1,1,0,0|names;…|0,1,2,3|1|0-1,0-1|2,-1". Parts 4 and 5 exist only when
            // part 3 is "1".
            String[] slot = parts[0].split(",");
            // The -1 limit keeps trailing empty names, so nm always has four entries even if the
            // last names are "".
            String[] nm = parts[1].split(";", -1);
            String[] av = parts[2].split(",");
            for (int i = 0; i < 4; i++) {
                slotOn[i] = slot[i].equals("1");
                names[i] = nm[i];
                avatars[i] = Integer.parseInt(av[i]);
            }
            active = parts[3].equals("1");
            if (active) {
                String[] pstr = parts[4].split(",");
                String[] rstr = parts[5].split(",");
                pairs = new int[pstr.length][2];
                results = new int[pstr.length];
                for (int i = 0; i < pstr.length; i++) {
                    String[] pp = pstr[i].split("-");
                    pairs[i][0] = Integer.parseInt(pp[0]);
                    pairs[i][1] = Integer.parseInt(pp[1]);
                    results[i] = Integer.parseInt(rstr[i]);
                }
            }
        } catch (Exception e) {
            // битая строка — остаётся то, что успели прочитать
        }
    }

    /** Начать чемпионат с активными слотами (2–4 участника). */
    static void start() {
        // Participants are packed to indices 0..n-1 in slot order. After start, participant index
        // and slot index are the same thing.
        int[] ids = new int[4];        // порядковые номера участников
        String[] nm = new String[4];   // их имена
        int[] av = new int[4];         // их аватары
        int n = 0;
        for (int i = 0; i < 4; i++) if (slotOn[i]) {
            ids[n] = n; nm[n] = names[i]; av[n] = avatars[i]; n++;
        }
        if (n < 2) return;
        // Неактивные слоты заполняем стандартными значениями
        for (int i = n; i < 4; i++) { nm[i] = DEF_NAMES[i]; av[i] = i; }
        names = nm;
        avatars = av;
        // Для двух участников — три круга, иначе один
        int rounds = (n == 2) ? 3 : 1;
        int matches = 0;
        for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++) matches++;
        pairs = new int[matches * rounds][2];
        results = new int[matches * rounds];
        int m = 0;
        for (int r = 0; r < rounds; r++) {
            for (int i = 0; i < n; i++)
                for (int j = i + 1; j < n; j++) {
                    pairs[m][0] = i; pairs[m][1] = j;
                    results[m] = -1; m++;
                }
        }
        active = true;
        // The enabled slots are rewritten to match the packed order: with n=3 this becomes
        // true,true,true,false.
        for (int i = 0; i < 4; i++) slotOn[i] = i < n;
        save();
    }

    /** Индекс следующего матча на очереди, -1 если все сыграны. */
    static int nextMatch() {
        // Needs results to be set, which only happens after start() or after loading an active
        // championship.
        for (int i = 0; i < results.length; i++) if (results[i] == -1) return i;
        return -1;
    }

    /** Сохранить результат матча и сразу обновить достижения по чемпионату. */
    static void record(int matchIdx, int result) {
        if (matchIdx < 0 || matchIdx >= results.length) return;
        results[matchIdx] = result;
        // The save happens before the achievements check, so the stored state already includes
        // this result.
        save();
        Achievements.checkChamp();
    }

    /** Очистить результат матча. */
    static void clearMatch(int matchIdx) {
        if (matchIdx < 0 || matchIdx >= results.length) return;
        // Clearing a match that has not been played changes nothing and skips the save.
        if (results[matchIdx] == -1) return;
        results[matchIdx] = -1;
        save();
    }

    /** Лидер чемпионата: индекс слота или -1, если ещё никто не сыграл. */
    static int leader() {
        int best = -1;
        int bestPts = -1, bestWins = -1;
        // Only indices 0..countPlayers()-1 are checked, because those are the only participants.
        for (int i = 0; i < 4 && countPlayers() > 0 && i < countPlayers(); i++) {
            int[] sc = score(i);
            int played = sc[1] + sc[2] + sc[3]; // сумма побед+ничьих+поражений
            if (played == 0) continue;
            // Сравниваем по очкам, при равенстве — по числу побед
            if (sc[0] > bestPts || (sc[0] == bestPts && sc[1] > bestWins)) {
                best = i; bestPts = sc[0]; bestWins = sc[1];
            }
        }
        return best;
    }

    /** Сколько участников в чемпионате или 0 если не создан. */
    static int countPlayers() {
        if (!active || pairs.length == 0) return 0;
        // In a round robin every participant appears in some pair, so the maximum index plus 1 is
        // n. For example, pairs up to index 2 give 3.
        return maxPlayer() + 1; // участников = 1 + максимальный индекс в парах
    }

    private static int maxPlayer() {
        int m = 0;
        for (int[] pp : pairs) {
            m = Math.max(m, Math.max(pp[0], pp[1]));
        }
        return m;
    }

    /** Возвращает {очки, победы, ничьи, поражения} одного участника. */
    static int[] score(int player) {
        int pts = 0, w = 0, d = 0, l = 0;
        if (!active || pairs == null) return new int[]{pts, w, d, l};
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i][0] != player && pairs[i][1] != player) continue;
            int r = results[i];
            if (r == -1) continue; // не сыграно — не считаем
            // The player may be at either end of the pair. Example: pair (0,2) with r=2 counts as
            // a win for player 2, because firstWon=false equals isFirst=false.
            boolean isFirst = pairs[i][0] == player;
            if (r == 0) {
                // Ничья: игрок получает 1 очко
                d++; pts += 1;
            } else {
                // 1 = победил первый, иначе победил второй
                boolean firstWon = r == 1;
                if (firstWon == isFirst) { w++; pts += 3; }
                else { l++; }
            }
        }
        return new int[]{pts, w, d, l};
    }

    /** Чемпионат завершён, когда не осталось несыгранных матчей. */
    static boolean finished() {
        return active && nextMatch() == -1;
    }

    /** Сбросить чемпионат в исходное состояние. */
    static void reset() {
        // Slots, names and avatars are kept, so the next start() reuses them.
        active = false;
        pairs = null;
        results = null;
        save();
    }

    /** Описание матча: имена двух участников. */
    static String matchTitle(int midx) {
        return names[pairs[midx][0]] + " — " + names[pairs[midx][1]];
    }

    /** Записать текущее состояние в Settings.champData и сохранить. */
    static void save() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append(slotOn[i] ? '1' : '0')
            .append(i < 3 ? ',' : '|');
        // ';' and '|' are the field separators, so they are turned into spaces in names. Otherwise
        // ensure() would split the name.
        for (int i = 0; i < 4; i++) sb.append(names[i] == null ? DEF_NAMES[i] : names[i]
                .replace(';', ' ').replace('|', ' '))
            .append(i < 3 ? ';' : '|');
        for (int i = 0; i < 4; i++) sb.append(avatars[i])
            .append(i < 3 ? ',' : '|');
        // When inactive, the string ends with "0|". split drops the trailing empty field and
        // ensure() reads only parts 0–3.
        sb.append(active ? '1' : '0').append('|');
        if (active && pairs != null) {
            for (int i = 0; i < pairs.length; i++) sb.append(pairs[i][0]).append('-')
                .append(pairs[i][1]).append(i < pairs.length - 1 ? ',' : '|');
            // results has no trailing separator, while the pairs list ends with '|' before it.
            for (int i = 0; i < results.length; i++) sb.append(results[i])
                .append(i < results.length - 1 ? "," : "");
        }
        Settings.champData = sb.toString();
        Settings.saveChamp();
    }
}
