// Заглушка хоста: Minecraft 1.6.4 — пак-zip.
package net.minecraft.client.resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileResourcePack extends AbstractResourcePack {

    private ZipFile resourcePackZipFile;

    public FileResourcePack(File file) {
        super(file);
    }

    public ZipFile func_110599_c() throws IOException {
        if (resourcePackZipFile == null) {
            resourcePackZipFile = new ZipFile(field_110597_b);
        }
        return resourcePackZipFile;
    }

    @Override
    protected InputStream func_110591_a(String name) throws IOException {
        ZipEntry entry = func_110599_c().getEntry(name);
        if (entry == null) {
            throw new FileNotFoundException(name);
        }
        return func_110599_c().getInputStream(entry);
    }

    @Override
    protected boolean func_110593_b(String name) {
        try {
            return func_110599_c().getEntry(name) != null;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public List<String> listNames(String prefix) {
        List<String> names = new ArrayList<String>();
        try {
            Enumeration<? extends ZipEntry> entries = func_110599_c().entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && entry.getName().startsWith(prefix + "/")) {
                    names.add(entry.getName());
                }
            }
        } catch (IOException ignored) {
        }
        return names;
    }

    @Override
    public Set func_110587_b() {
        Set<String> domains = new HashSet<String>();
        try {
            Enumeration<? extends ZipEntry> entries = func_110599_c().entries();
            while (entries.hasMoreElements()) {
                String[] parts = entries.nextElement().getName().split("/");
                if (parts.length >= 3 && parts[0].equals("assets") && parts[1].equals(parts[1].toLowerCase())) {
                    domains.add(parts[1]);
                }
            }
        } catch (IOException ignored) {
        }
        return domains;
    }
}
