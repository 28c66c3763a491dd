// Заглушка хоста: Minecraft 1.6.4 — пак-папка.
package net.minecraft.client.resources;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderResourcePack extends AbstractResourcePack {

    public FolderResourcePack(File folder) {
        super(folder);
    }

    @Override
    protected InputStream func_110591_a(String name) throws IOException {
        return new BufferedInputStream(new FileInputStream(new File(field_110597_b, name)));
    }

    @Override
    protected boolean func_110593_b(String name) {
        return new File(field_110597_b, name).isFile();
    }

    @Override
    public Set func_110587_b() {
        Set<String> domains = new HashSet<String>();
        File[] dirs = new File(field_110597_b, "assets").listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    // Folder names are added without the lowercase check that Minecraft's folder
                    // pack applies, so a mixed-case domain folder counts here but is skipped and
                    // logged there.
                    domains.add(dir.getName());
                }
            }
        }
        return domains;
    }

    @Override
    public List<String> listNames(String prefix) {
        List<String> names = new ArrayList<String>();
        walk(new File(field_110597_b, prefix), prefix, names);
        return names;
    }

    private static void walk(File file, String name, List<String> names) {
        File[] children = file.listFiles();
        if (children == null) {
            if (file.isFile()) {
                names.add(name);
            }
            return;
        }
        for (File child : children) {
            walk(child, name + "/" + child.getName(), names);
        }
    }
}
