// Заглушка хоста: FML 1.6.4 — файл-кандидат в моды.
package cpw.mods.fml.common.discovery;

import cpw.mods.fml.common.DummyModContainer;
import cpw.mods.fml.common.ModContainer;
import cpw.mods.fml.common.ModMetadata;
import cpw.mods.fml.relauncher.CoreModManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ModCandidate {

    private final File classPathRoot;

    public ModCandidate(File classPathRoot) {
        this.classPathRoot = classPathRoot;
    }

    public File getModContainer() {
        return classPathRoot;
    }

    /** Заглушка не ищет классы @Mod: jar без FMLCorePlugin — один мод с именем файла. */
    public List<ModContainer> explore(ASMDataTable table) throws Exception {
        List<ModContainer> found = new ArrayList<ModContainer>();
        // The table argument is never filled, unlike FML, which records the annotations of each
        // scanned class in it.
        if (classPathRoot.getName().endsWith(".jar") && CoreModManager.pluginOf(classPathRoot) == null) {
            ModMetadata md = new ModMetadata();
            md.modId = md.name = classPathRoot.getName();
            found.add(new DummyModContainer(md));
        }
        return found;
    }
}
