// Заглушка хоста: GeckoLib 3 — загрузка модели .geo.json (дерево JSON через Gson).
package software.bernie.geckolib3.file;

import com.google.gson.JsonObject;

import net.minecraft.client.resources.ResourceManager;
import net.minecraft.util.ResourceLocation;

public class GeoModelLoader {

    public JsonObject loadModel(ResourceManager manager, ResourceLocation location) {
        return AnimationFileLoader.json(manager, location);
    }
}
