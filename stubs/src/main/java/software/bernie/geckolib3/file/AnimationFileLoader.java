// Заглушка хоста: GeckoLib 3 — загрузка файла анимаций (дерево JSON через Gson).
package software.bernie.geckolib3.file;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.minecraft.client.resources.ResourceManager;
import net.minecraft.util.ResourceLocation;
import software.bernie.geckolib3.core.molang.MolangParser;

public class AnimationFileLoader {

    /**
     * The parser is ignored and the raw JSON tree is returned, while GeckoLib builds a parsed
     * animation file from it.
     */
    public JsonObject loadAllAnimations(MolangParser parser, ResourceLocation location, ResourceManager manager) {
        return json(manager, location);
    }

    static JsonObject json(ResourceManager manager, ResourceLocation location) {
        try (InputStream in = manager.func_110536_a(location).func_110527_b()) {
            return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException("Не прочитан " + location, e);
        }
    }
}
