// Заглушка хоста: Minecraft 1.6.4 + OptiFine — атлас: по спрайту на каждый png под assets/minecraft/<basePath>/ в паках.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.AbstractResourcePack;
import net.minecraft.client.resources.ResourceManager;
import net.minecraft.client.resources.ResourcePack;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.ForgeHooksClient;

public class TextureMap extends AbstractTexture {

    public static final ResourceLocation field_110575_b = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation field_110576_c = new ResourceLocation("textures/atlas/items.png");

    public final int field_94255_a;
    public final String field_94254_c;
    private final Map field_110574_e = new HashMap();
    private final Map field_94252_e = new HashMap();
    private final List field_94258_i = new ArrayList();
    private final TextureAtlasSprite field_94249_f = new TextureAtlasSprite("missingno");
    // OptiFine
    private int iconGridSize = -1;

    public TextureMap(int textureType, String basePath) {
        field_94255_a = textureType;
        field_94254_c = basePath;
    }

    @Override
    public void func_110551_a(ResourceManager manager) throws IOException {
        int[] missing = new int[256];
        for (int i = 0; i < missing.length; i++) {
            missing[i] = ((i / 16 < 8) == (i % 16 < 8)) ? 0xFFF800F8 : 0xFF000000;
        }
        field_94249_f.setFrame(missing, 16, 16);
        func_110571_b(manager);
    }

    /** Обычная синхронная сборка атласа. */
    public void func_110571_b(ResourceManager manager) {
        func_110573_f();
        field_94252_e.clear();
        field_94258_i.clear();
        ForgeHooksClient.onTextureStitchedPre(this);
        int max = Minecraft.func_71369_N();
        Stitcher stitcher = new Stitcher(max, max, true);
        for (Object value : field_110574_e.values()) {
            TextureAtlasSprite sprite = (TextureAtlasSprite) value;
            ResourceLocation name = new ResourceLocation(sprite.func_94215_i());
            ResourceLocation location = new ResourceLocation(name.func_110624_b(),
                    String.format("%s/%s%s", field_94254_c, name.func_110623_a(), ".png"));
            try {
                sprite.load(manager, location);
                stitcher.func_110934_a(sprite);
            } catch (IOException e) {
                Minecraft.func_71410_x().func_98033_al().func_98236_b("Using missing texture, unable to load: " + location);
                sprite.func_94217_a(field_94249_f);
            }
        }
        stitcher.func_110934_a(field_94249_f);
        stitcher.func_94305_f();
        TextureUtil.func_110991_a(func_110552_b(), stitcher.func_110935_a(), stitcher.func_110936_b());
        for (Object slot : stitcher.func_94309_g()) {
            TextureAtlasSprite sprite = (TextureAtlasSprite) slot;
            field_94252_e.put(sprite.func_94215_i(), sprite);
            sprite.uploadFrameTexture();
            sprite.func_130103_l();
        }
        ForgeHooksClient.onTextureStitchedPost(this);
    }

    /** Регистрирует спрайт на каждый png под assets/minecraft/<basePath>/ в текущих паках. */
    public void func_110573_f() {
        // Sprites come from every png under assets/minecraft/ plus the base path in each
        // AbstractResourcePack, and other pack types are skipped; the game registers them by
        // asking its blocks or items, picked by the texture type, to register their icons.
        field_110574_e.clear();
        String prefix = "assets/minecraft/" + field_94254_c;
        SimpleReloadableResourceManager manager = (SimpleReloadableResourceManager) Minecraft.func_71410_x().func_110442_L();
        for (ResourcePack pack : manager.getPacks()) {
            if (pack instanceof AbstractResourcePack) {
                for (String name : ((AbstractResourcePack) pack).listNames(prefix)) {
                    if (name.endsWith(".png")) {
                        func_94245_a(name.substring(prefix.length() + 1, name.length() - 4));
                    }
                }
            }
        }
    }

    public TextureAtlasSprite func_94245_a(String name) {
        TextureAtlasSprite sprite = (TextureAtlasSprite) field_110574_e.get(name);
        if (sprite == null) {
            sprite = new TextureAtlasSprite(name);
            field_110574_e.put(name, sprite);
        }
        return sprite;
    }

    public TextureAtlasSprite func_110572_b(String name) {
        TextureAtlasSprite sprite = (TextureAtlasSprite) field_94252_e.get(name);
        return sprite == null ? field_94249_f : sprite;
    }

    // OptiFine

    /** Стандартный размер тайла: у заглушки всегда 16 px. */
    public int getStandardTileSize(Collection icons) {
        return 16;
    }

    public boolean isAbsoluteLocation(ResourceLocation location) {
        return location.func_110623_a().startsWith("mcpatcher/");
    }

    /** Сетка иконок OptiFine нужна только его рендеру; в заглушке его нет. */
    public void updateIconGrid(int width, int height) {
    }
}
