package com.jallatra.game;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Докачка пакета содержимого с сервера.
 *
 * Протокол: manifest.json → version и массив files { path, size, sha256 }.
 * Файлы хранятся деревом в files/content (путь в манифесте = путь на диске).
 */
final class ContentUpdate {
    /** Сервер игровых ассетов. */
    static final String SERVER = "http://" + System.getProperty("jallatra.server", "203.0.113.1") + "/content";

    // Предельный объём одной докачки.
    private static final long SILENT_LIMIT = 30L << 20;
    /** Таймаут загрузки манифеста. */
    private static final int TIMEOUT_MS = 3000;

    /** Прогресс докачки. -1 — не идёт. */
    static volatile float progress = -1;

    private ContentUpdate() {}

    /** Синхронно: сравнивает манифест с тем, что уже на диске (по хэшу файла),
     *  и докачивает только изменившиеся файлы. Вызывать из фонового потока.
     *  progress=1 в конце ставится всегда. */
    static void sync(Context ctx) {
        // sync returns nothing, so callers follow progress: 0 at the start, 0.05–0.95 while
        // downloading, and 1 at the end.
        progress = 0f;
        try {
            SharedPreferences sp = ctx.getSharedPreferences("candy_content", Context.MODE_PRIVATE);
            long have = sp.getLong("version", 0);
            // The t= timestamp makes each request URL unique so that no cached copy of the
            // manifest is returned.
            byte[] body = Net.getBytes(SERVER + "/manifest.json?t=" + System.currentTimeMillis(), TIMEOUT_MS);
            JSONObject m = new JSONObject(new String(body, "UTF-8"));
            long ver = m.optLong("version", 0);
            JSONArray files = m.optJSONArray("files");
            // Equal or older versions are ignored, and so is a manifest with no files array or a
            // version below 1.
            if (ver < 1 || files == null || ver <= have) {
                // Ничего нового
                progress = 1f; return;
            }

            File dst = new File(ctx.getFilesDir(), "content");
            // Индекс того, что на диске сейчас: путь → sha256.
            HashMap<String, String> localHash = new HashMap<>();
            index(dst, "", localHash);
            // Что реально изменилось (по хэшу) — только эти файлы и качаем.
            HashSet<String> keep = new HashSet<>();
            java.util.ArrayList<JSONObject> need = new java.util.ArrayList<>();
            long needSize = 0;
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.getJSONObject(i);
                String path = f.getString("path");
                // Lower-cased because sha256() produces lowercase hex. A local file that failed to
                // hash gives "" and is always downloaded again.
                String sha = f.getString("sha256").toLowerCase();
                keep.add(path);
                if (!sha.equals(localHash.get(path))) {
                    need.add(f);
                    needSize += Math.max(0, f.optLong("size", 0));
                }
            }

            // Качать нечего — просто запоминаем версию; слишком большое обновление пропускаем.
            if (need.isEmpty()) {
                sp.edit().putLong("version", ver).commit();
                progress = 1f; return;
            }
            // SILENT_LIMIT is 30 << 20 = 31,457,280 bytes. The version is not stored, so the
            // update is retried on the next sync.
            if (needSize > SILENT_LIMIT) {
                android.util.Log.w("JallaTra", "content sync: обновление " + needSize
                        + " байт — пропускаем");
                progress = 1f; return;
            }

            // Сначала качаем в .stage, не трогая рабочее дерево content. Только когда всё
            // скачано и хэши сошлись — переносим файлы и убираем лишнее.
            File stage = new File(dst, ".stage");
            // Leftovers from an interrupted earlier sync are cleared first.
            deleteRecursively(stage);
            stage.mkdirs();
            long done = 0;
            final long total = needSize;
            for (int i = 0; i < need.size(); i++) {
                JSONObject f = need.get(i);
                String rel = f.getString("path");
                long size = Math.max(1, f.optLong("size", 1));
                File tmp = child(stage, rel);
                final long base = done;
                Net.getFile(SERVER + "/" + rel, tmp, size, new Net.Progress() {
                    // Example: 10 MB done out of 20 maps to 0.05 + 0.9 × 0.5 = 0.5.
                    public void onProgress(float f) { progress = 0.05f + 0.9f * (base + size * f) / total; }
                });
                // Проверка целостности скачанного файла
                String got = sha256(tmp);
                String want = f.getString("sha256").toLowerCase();
                // The exception ends the sync before any file is moved, so the working tree and
                // the stored version stay unchanged.
                if (!got.equals(want)) throw new RuntimeException("Хэш не сошёлся: " + rel);
                done += size;
                progress = 0.05f + 0.9f * (float) ((double) done / needSize);
            }
            // Всё на месте и хэши сошлись — переносим по файлу в рабочее дерево.
            for (int i = 0; i < need.size(); i++) {
                String rel = need.get(i).getString("path");
                // .stage lives inside content, so renameTo stays on one filesystem.
                File tmp = child(stage, rel);
                File real = child(dst, rel);
                real.getParentFile().mkdirs();
                if (!tmp.renameTo(real)) throw new RuntimeException("Не включить файл: " + rel);
            }
            // Лишнее (нет в манифесте) убираем только после полной успешной докачки.
            HashSet<String> onDisk = new HashSet<>();
            collect(dst, "", onDisk);
            // Names come from the disk listing, not from the manifest. Only files, not folders,
            // are removed here.
            for (String rel : onDisk) if (!keep.contains(rel)) new File(dst, rel).delete();
            deleteRecursively(stage);
            deleteEmptyDirs(dst);
            // commit() writes synchronously, which is fine because sync already runs in the
            // background.
            sp.edit().putLong("version", ver).commit();
            progress = 1f;
            android.util.Log.i("JallaTra", "content sync: обновились до версии " + ver);
        } catch (Throwable t) {
            android.util.Log.w("JallaTra", "content sync: " + t);
        } finally {
            progress = 1f; // не даём заглушке загрузки провисеть вечно при любой ошибке
        }
    }

    /** Индекс дерева: путь → sha256. Пропускает скрытые папки и .tmp-файлы. */
    private static void index(File dir, String prefix, HashMap<String, String> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            String path = prefix + k.getName();
            if (k.isDirectory()) {
                // This keeps .stage out of the index, so staged files are never taken for
                // installed ones.
                if (k.getName().startsWith(".")) continue; // .stage и прочие скрытые — не часть дерева
                index(k, path + "/", out);
            }
            else if (k.getName().endsWith(".tmp")) continue;
            else out.put(path, sha256(k));
        }
    }

    /** Файл по относительному пути из манифеста; путь обязан остаться внутри base. */
    private static File child(File base, String rel) throws java.io.IOException {
        File f = new File(base, rel);
        String root = base.getCanonicalPath() + File.separator;
        // Canonical paths resolve "..". A path like "../x" ends up outside base and is rejected.
        // An empty path equals base without the trailing separator and is rejected too.
        if (!f.getCanonicalPath().startsWith(root))
            throw new java.io.IOException("Путь вне папки содержимого: " + rel);
        return f;
    }

    private static void collect(File dir, String prefix, HashSet<String> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) if (k.isDirectory()) collect(k, prefix + k.getName() + "/", out);
            else out.add(prefix + k.getName());
    }

    static String sha256(File f) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            in.close();
            StringBuilder sb = new StringBuilder(64);
            // %02x gives lowercase hex, two characters per byte: 64 characters for SHA-256.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /** Рекурсивное удаление файла или папки. */
    private static void deleteRecursively(File f) {
        // listFiles returns null for a plain file, so the same call handles files and folders.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        f.delete();
    }

    /** Удалить пустые папки внутри dir. */
    private static void deleteEmptyDirs(File dir) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        // Children go first. delete() fails on a folder that is still not empty, so only empty
        // folders are removed.
        for (File k : kids) if (k.isDirectory()) { deleteEmptyDirs(k); k.delete(); }
    }

}
