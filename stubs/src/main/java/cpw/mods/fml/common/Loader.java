// Заглушка хоста: FML 1.6.4 — загрузчик модов: поиск в <gameDir>/mods и фазы загрузки.
package cpw.mods.fml.common;

import cpw.mods.fml.common.discovery.ASMDataTable;
import cpw.mods.fml.common.discovery.ModCandidate;
import cpw.mods.fml.common.event.FMLConstructionEvent;
import cpw.mods.fml.common.event.FMLEvent;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLInterModComms;
import cpw.mods.fml.common.event.FMLLoadCompleteEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.relauncher.CoreModManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Loader {

    private static Loader instance;

    private final List<ModContainer> mods = new ArrayList<ModContainer>();
    private final LoadController modController = new LoadController();

    public static Loader instance() {
        if (instance == null) {
            instance = new Loader();
        }
        return instance;
    }

    public List<ModContainer> getActiveModList() {
        return mods;
    }

    /** Контейнеры coremod'ов, поиск модов в <mcDir>/mods, Construction и PreInit. */
    public void loadMods(File mcDir) throws Exception {
        for (String container : CoreModManager.getLoadedContainers()) {
            mods.add((ModContainer) Class.forName(container).newInstance());
        }
        File[] files = new File(mcDir, "mods").listFiles();
        if (files != null) {
            Arrays.sort(files);
            ASMDataTable table = new ASMDataTable();
            for (File file : files) {
                mods.addAll(new ModCandidate(file).explore(table));
            }
        }
        FMLLog.info("Найдено модов: %d", mods.size());
        // Neither a dependency sort nor a duplicate mod-id check runs before these events, unlike
        // FML, which orders mods by their declared dependencies and reports duplicate ids.
        send(new FMLConstructionEvent());
        send(new FMLPreInitializationEvent());
    }

    /** Init, IMC, PostInit и LoadComplete. */
    public void initializeMods() {
        send(new FMLInitializationEvent());
        send(new FMLInterModComms.IMCEvent());
        send(new FMLPostInitializationEvent());
        send(new FMLLoadCompleteEvent());
    }

    private void send(FMLEvent event) {
        for (ModContainer mod : mods) {
            modController.sendEventToModContainer(event, mod);
        }
    }
}
