// Заглушка хоста: Minecraft 1.6.4 — ресурс из пака; .mcmeta разбирается через Gson.
package net.minecraft.client.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;

import net.minecraft.client.resources.data.MetadataSection;
import net.minecraft.client.resources.data.TextureMetadataSection;

public class SimpleResource implements Resource {

    private final InputStream resourceInputStream;
    private final InputStream mcmetaInputStream;
    private JsonObject mcmetaJson;

    public SimpleResource(InputStream resource, InputStream mcmeta) {
        resourceInputStream = resource;
        mcmetaInputStream = mcmeta;
    }

    @Override
    public InputStream func_110527_b() {
        return resourceInputStream;
    }

    @Override
    public boolean func_110528_c() {
        return mcmetaInputStream != null;
    }

    @Override
    public MetadataSection func_110526_a(String section) {
        if (mcmetaInputStream == null) {
            return null;
        }
        if (mcmetaJson == null) {
            mcmetaJson = new JsonParser().parse(new InputStreamReader(mcmetaInputStream)).getAsJsonObject();
        }
        JsonObject json = mcmetaJson.getAsJsonObject(section);
        // Only the texture section is built, with just blur and clamp, so sections such as
        // animation give null here; the game deserialises any registered section through its
        // metadata serializer.
        if (json == null || !"texture".equals(section)) {
            return null;
        }
        return new TextureMetadataSection(json.has("blur") && json.get("blur").getAsBoolean(),
                json.has("clamp") && json.get("clamp").getAsBoolean());
    }
}
