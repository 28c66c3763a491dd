package com.github.norlarel.classtransformer;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Индекс папок-паков: на каждый корень — множество относительных путей его файлов ("/"),
 * собранное обходом при первом запросе. Ответ на FolderResourcePack.hasResourceName без
 * обращения к диску на каждый ресурс.
 */
public final class ResourceIndex {

    private static final Map<File, Set<String>> FOLDERS = new ConcurrentHashMap<File, Set<String>>();

    private ResourceIndex() {
    }

    /** Есть ли в папке-паке {@code root} файл {@code name} ("assets/..."). */
    public static boolean hasFile(File root, String name) {
        Set<String> files = FOLDERS.get(root);
        if (files == null) {
            files = new HashSet<String>();
            collect(root, "", files);
            FOLDERS.put(root, files);
        }
        return files.contains(name);
    }

    /** Забыть все папки: следующая перезагрузка увидит их заново. */
    public static void invalidateFolders() {
        FOLDERS.clear();
    }

    private static void collect(File dir, String prefix, Set<String> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, prefix + child.getName() + "/", out);
            } else {
                out.add(prefix + child.getName());
            }
        }
    }
}
