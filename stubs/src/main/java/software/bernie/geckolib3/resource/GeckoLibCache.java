// Заглушка хоста: GeckoLib 3 — кэш моделей и анимаций, перечитываемый при перезагрузке ресурсов.
package software.bernie.geckolib3.resource;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.resources.FileResourcePack;
import net.minecraft.client.resources.FolderResourcePack;
import net.minecraft.client.resources.ResourceManager;
import net.minecraft.client.resources.ResourceManagerReloadListener;
import net.minecraft.client.resources.ResourcePack;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.util.ResourceLocation;
import software.bernie.geckolib3.core.molang.MolangParser;
import software.bernie.geckolib3.file.AnimationFileLoader;
import software.bernie.geckolib3.file.GeoModelLoader;

public class GeckoLibCache implements ResourceManagerReloadListener {

    private static GeckoLibCache instance;

    private final AnimationFileLoader animationLoader = new AnimationFileLoader();
    private final GeoModelLoader modelLoader = new GeoModelLoader();
    public final MolangParser parser = new MolangParser();
    /**
     * Both maps hold raw JSON trees from the stub loaders, while GeckoLib keeps parsed animation
     * files and geo models here.
     */
    private Map<ResourceLocation, JsonObject> animations = new HashMap<ResourceLocation, JsonObject>();
    private Map<ResourceLocation, JsonObject> geoModels = new HashMap<ResourceLocation, JsonObject>();

    public static GeckoLibCache getInstance() {
        if (instance == null) {
            instance = new GeckoLibCache();
        }
        return instance;
    }

    public Map<ResourceLocation, JsonObject> getAnimations() {
        return animations;
    }

    public Map<ResourceLocation, JsonObject> getGeoModels() {
        return geoModels;
    }

    @Override
    public void func_110549_a(ResourceManager manager) {
        Map<ResourceLocation, JsonObject> anims = new HashMap<ResourceLocation, JsonObject>();
        Map<ResourceLocation, JsonObject> models = new HashMap<ResourceLocation, JsonObject>();
        for (ResourcePack pack : ((SimpleReloadableResourceManager) manager).getPacks()) {
            for (ResourceLocation location : list(pack, "animations")) {
                anims.put(location, animationLoader.loadAllAnimations(parser, location, manager));
            }
            for (ResourceLocation location : list(pack, "geo")) {
                models.put(location, modelLoader.loadModel(manager, location));
            }
        }
        animations = anims;
        geoModels = models;
    }

    /** .json пака под assets/<домен>/<folder>/: zip — через enumerateZipFile, папка — обходом. */
    private static List<ResourceLocation> list(ResourcePack pack, String folder) {
        List<ResourceLocation> out = new ArrayList<ResourceLocation>();
        Predicate<String> json = name -> name.endsWith(".json");
        if (pack instanceof FileResourcePack) {
            try {
                enumerateZipFile((FileResourcePack) pack, folder, ((FileResourcePack) pack).func_110599_c(), json, out);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else if (pack instanceof FolderResourcePack) {
            for (Object domain : pack.func_110587_b()) {
                String prefix = "assets/" + domain + "/";
                for (String name : ((FolderResourcePack) pack).listNames(prefix + folder)) {
                    if (json.test(name)) {
                        out.add(new ResourceLocation((String) domain, name.substring(prefix.length())));
                    }
                }
            }
        }
        return out;
    }

    private static void enumerateZipFile(FileResourcePack pack, String folder, ZipFile zip,
            Predicate<String> predicate, List<ResourceLocation> out) {
        Set<?> domains = pack.func_110587_b();
        for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
            String[] parts = entry.getName().split("/", 4);
            if (parts.length == 4 && parts[0].equals("assets") && domains.contains(parts[1])
                    && parts[2].equals(folder) && predicate.test(entry.getName())) {
                out.add(new ResourceLocation(parts[1], folder + "/" + parts[3]));
            }
        }
    }
}
